/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.list.column;

/** A list column whose text the plug-ins give when the rows are packed. */
public class DynamicTextColumnDesc {
    private final String key;

    public DynamicTextColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
