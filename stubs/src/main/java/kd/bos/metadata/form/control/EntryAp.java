/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.form.container.ContainerAp;

/** An entry grid drawn at runtime, with its columns as items. */
public class EntryAp extends ContainerAp {
    private EntryEntity entry;

    public EntryEntity getEntry() {
        return entry;
    }

    public void setEntry(EntryEntity entry) {
        this.entry = entry;
    }

    protected String type() {
        return "entry";
    }
}
