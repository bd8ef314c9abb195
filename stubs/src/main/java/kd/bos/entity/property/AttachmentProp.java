/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.property;

/** An attachment field: files bound to the record. */
public class AttachmentProp extends FieldProp {
}
