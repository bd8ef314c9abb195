/* Stand-in of the host platform, for running the module here. */
package kd.bos.form;

public enum MessageBoxResult {
    None(0), OK(1), Yes(6), No(7), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
