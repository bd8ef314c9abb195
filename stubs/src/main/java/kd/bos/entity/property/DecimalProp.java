/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    private int scale;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
