/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.datamodel.events;

public class ChangeData {
    private final Object oldValue;
    private final Object newValue;

    public ChangeData(Object oldValue, Object newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    private kd.bos.dataentity.entity.DynamicObject dataEntity;

    public ChangeData(kd.bos.dataentity.entity.DynamicObject dataEntity, Object oldValue, Object newValue) {
        this(oldValue, newValue);
        this.dataEntity = dataEntity;
    }

    /** The row whose value changed. */
    public kd.bos.dataentity.entity.DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
