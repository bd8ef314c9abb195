/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.qing;

/** The types of a chart data column, each with its number. */
public enum QingFieldType {
    String(1), Int(2), Number(3), Date(4), DateTime(5), Boolean(6);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() {
        return number;
    }

    public static QingFieldType fromNumber(int number) {
        for (QingFieldType type : values()) {
            if (type.number == number) {
                return type;
            }
        }
        throw new IllegalArgumentException("no chart field type " + number);
    }
}
