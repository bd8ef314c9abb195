/* Stand-in of the host platform, for running the module here. */
package kd.bos.ext.hr.metadata.edit;

import kd.bos.form.field.BasedataEdit;

/** The edit control of a person field: a base data picker of persons. */
public class PersonEdit extends BasedataEdit {
}
