/* Stand-in of the host platform, for running the module here. */
package kd.bos.ext.hr.metadata.prop;

import kd.bos.entity.property.BasedataProp;

/** A reference to a person. */
public class PersonProp extends BasedataProp {
}
