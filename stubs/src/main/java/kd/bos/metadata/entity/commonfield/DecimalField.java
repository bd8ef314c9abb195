/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends kd.bos.metadata.entity.commonfield.Field<Object> {
}
