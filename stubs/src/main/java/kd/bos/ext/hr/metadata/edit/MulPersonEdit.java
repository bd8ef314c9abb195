/* Stand-in of the host platform, for running the module here. */
package kd.bos.ext.hr.metadata.edit;

import kd.bos.form.field.MulBasedataEdit;

/** The edit control of a field of several persons. */
public class MulPersonEdit extends MulBasedataEdit {
}
