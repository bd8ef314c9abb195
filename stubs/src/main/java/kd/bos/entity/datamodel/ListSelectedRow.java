/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    private String name;

    /** The name of the row's record. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
