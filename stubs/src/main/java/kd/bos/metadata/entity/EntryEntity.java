/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.entity;

/** The design metadata of an entry. */
public class EntryEntity extends EntityItem<Object> {
    private String id;
    private boolean keyEntry;
    private int defaultRows;

    public void setId(String id) {
        this.id = id;
    }

    public void setKeyEntry(boolean keyEntry) {
        this.keyEntry = keyEntry;
    }

    public void setDefaultRows(int defaultRows) {
        this.defaultRows = defaultRows;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
    }
}
