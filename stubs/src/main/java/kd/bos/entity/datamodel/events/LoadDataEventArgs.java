/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

/** Loading the record a form opens with: a plug-in may replace the loaded row. */
public class LoadDataEventArgs {
    private final Object pkId;
    private DynamicObject dataEntity;

    public LoadDataEventArgs(Object pkId, DynamicObject dataEntity) {
        this.pkId = pkId;
        this.dataEntity = dataEntity;
    }

    public Object getPkId() {
        return pkId;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }
}
