/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    public LongProp() {
    }

    public LongProp(boolean refId) {
    }
}
