/* Stand-in of the host platform, for running the module here. */
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

import host.Host;

/**
 * The record a form edits; a set value marks it changed and tells the plug-ins, unless it is set
 * between beginInit and endInit.
 */
public class FormDataModel implements IDataModel {
    private final FormView view;
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private boolean init;

    public FormDataModel(FormView view) {
        this.view = view;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDynamicObjectType();
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    public void setValue(String key, Object value) {
        IDataEntityProperty property = dataEntity.getDynamicObjectType().getProperties().get(key);
        Object oldValue = dataEntity.get(key);
        Object newValue = Host.current().store().convert(property, value, 0);
        dataEntity.set(key, newValue);
        if (init) {
            return;
        }
        dataChanged = true;
        dataEntity.getDataEntityState().setBizChanged(property);
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData(oldValue, newValue));
        view.plugins().forEach(plugin -> plugin.propertyChanged(args));
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
        if (!changed) {
            dataEntity.getDataEntityState().clearBizChanged();
        }
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return (DynamicObjectCollection) dataEntity.get(entryKey);
    }

    public void beginInit() {
        init = true;
    }

    public void endInit() {
        init = false;
    }
}
