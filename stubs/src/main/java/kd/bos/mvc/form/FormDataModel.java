/* Stand-in of the host platform, for running the module here. */
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

import host.Host;

/** The record a form edits; a set value marks it changed and tells the plug-ins. */
public class FormDataModel implements AbstractFormDataModel {
    private final FormView view;
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private boolean initializing;

    public FormDataModel(FormView view) {
        this.view = view;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** Until endInit, values set are initial data: no plug-in is told of them. */
    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    /** What changed, as the platform describes it on a close prompt. */
    public String getChangeDesc() {
        return dataChanged ? "changed" : "";
    }

    /** Adds a row to the entry per value array, the values in the setter's field order. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        EntryProp entry = (EntryProp) dataEntity.getDynamicObjectType().getProperties().get(entryKey);
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        for (Object[] values : valueSetter.getRows()) {
            DynamicObject row = Host.current().store().toObject(entry.getItemType(), new java.util.LinkedHashMap<>(), 0);
            for (int i = 0; i < values.length; i++) {
                String field = valueSetter.getFields().get(i);
                row.set(field, Host.current().store().convert(entry.getItemType().getProperties().get(field), values[i], 0));
            }
            rows.add(row);
        }
        dataChanged = true;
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
        if (initializing) {
            return;
        }
        dataChanged = true;
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData(oldValue, newValue));
        view.plugins().forEach(plugin -> plugin.propertyChanged(args));
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }
}
