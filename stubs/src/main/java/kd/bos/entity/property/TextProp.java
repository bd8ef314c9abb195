/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    /** The stand-in's text fields have no length limits: 0 to 255. */
    public int getMaxLenth() {
        return 255;
    }

    public int getMinLenth() {
        return 0;
    }
}
