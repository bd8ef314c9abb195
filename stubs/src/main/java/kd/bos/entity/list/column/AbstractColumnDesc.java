/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.list.column;

/** A column of a list: the field it shows. */
public class AbstractColumnDesc {
    private final String fieldKey;

    public AbstractColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
