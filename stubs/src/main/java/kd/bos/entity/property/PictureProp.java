/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.property;

/** A picture field: the picture's path, empty (null) when cleared. */
public class PictureProp extends FieldProp {
}
