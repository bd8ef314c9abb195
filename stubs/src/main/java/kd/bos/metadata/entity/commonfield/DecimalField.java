/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class DecimalField extends kd.bos.metadata.entity.commonfield.Field<Object> {
}
