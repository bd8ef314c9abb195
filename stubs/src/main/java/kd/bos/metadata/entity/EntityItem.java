/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.entity;

/** A field of an entity's design metadata, by key; a plain one is a text field. */
public class EntityItem<T> {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** Whether a customer added the item; the stand-in's metadata holds only the product's own. */
    public boolean isExt() {
        return false;
    }
}
