/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

/** The rows a grid shows. */
public class EntryData {
    private final DynamicObject[] dataEntitys;

    public EntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    public int getEndIndex() {
        return dataEntitys.length;
    }
}
