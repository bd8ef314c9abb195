/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.datamodel.events;

/** The platform asks the plug-ins for a new form's data; one may hand it in. */
public class BizDataEventArgs {
    private Object dataEntity;

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }
}
