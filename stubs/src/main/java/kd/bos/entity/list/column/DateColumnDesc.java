/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.list.column;

/** A list column of a date field. */
public class DateColumnDesc {
    private final String key;

    public DateColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
