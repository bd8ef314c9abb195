/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.property;

/** A whole number, held as an Integer. */
public class IntegerProp extends FieldProp {

    public int getScale() {
        return 0;
    }

    public int getPrecision() {
        return 10;
    }
}
