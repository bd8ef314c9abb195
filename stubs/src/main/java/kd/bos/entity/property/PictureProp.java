/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.property;

/** A picture, held as the path of its file. */
public class PictureProp extends FieldProp {
}
