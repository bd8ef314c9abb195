/* Stand-in of the host platform, for running the module here. */
package kd.bos.mvc.form;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

/**
 * The record a form edits, with the rows of its entries; a set value marks it changed and tells
 * the plug-ins, unless it is set between beginInit and endInit.
 */
public class FormDataModel implements AbstractFormDataModel {
    private final FormView view;
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private boolean init;
    private final Map<String, Integer> currentRows = new HashMap<>();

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
        if (property == null && entryOf(key) != null) {
            setValue(key, value, currentRows.getOrDefault(entryOf(key).getName(), 0));
            return;
        }
        Object oldValue = dataEntity.get(key);
        Object newValue = Host.current().store().convert(property, value, 0);
        dataEntity.set(key, newValue);
        if (property instanceof kd.bos.entity.property.BasedataProp && dataEntity.getDynamicObjectType().getProperties().containsKey(key + "_id")) {
            // the field's id property follows the referred row
            dataEntity.set(key + "_id", newValue instanceof DynamicObject ? ((DynamicObject) newValue).getPkValue() : 0L);
        }
        if (init || same(oldValue, newValue)) {
            return;
        }
        dataChanged = true;
        dataEntity.getDataEntityState().setBizChanged(property);
        // a cleared field changes to null, whatever empty value the field then holds
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData(dataEntity, oldValue, value == null ? null : newValue));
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
        if (!dataEntity.getDynamicObjectType().getProperties().containsKey(entryKey) && entryOf(entryKey) != null) {
            // a sub-entry: the rows of the parent entry's current row
            DynamicObjectCollection parents = getEntryEntity(entryOf(entryKey).getName());
            int row = currentRows.getOrDefault(entryOf(entryKey).getName(), 0);
            return row < parents.size() ? parents.get(row).getDynamicObjectCollection(entryKey)
                    : new DynamicObjectCollection(entryProp(entryKey).getItemType());
        }
        return (DynamicObjectCollection) dataEntity.get(entryKey);
    }

    public void beginInit() {
        init = true;
    }

    public void endInit() {
        init = false;
    }

    /** The model holds the rows themselves: nothing to copy back. */
    public void updateEntryCache(DynamicObjectCollection entryEntity) {
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    /** Adds an empty row at the end of the entry and gives its index. */
    public int createNewEntryRow(String entryKey) {
        EntryProp entry = entryProp(entryKey);
        DynamicObject row = new DynamicObject(entry.getItemType());
        entry.getItemType().getProperties().forEach(property -> row.set(property.getName(), Host.current().store().convert(property, null, 0)));
        getEntryEntity(entryKey).add(row);
        dataChanged = true;
        currentRows.put(entryKey, getEntryEntity(entryKey).size() - 1);
        return getEntryEntity(entryKey).size() - 1;
    }

    /** Sets a field of an entry's row, which becomes the entry's current row (the one a value set without a row goes to). */
    public void setValue(String key, Object value, int row) {
        EntryProp entry = entryOf(key);
        if (entry == null) {
            throw new IllegalArgumentException("no entry field " + key);
        }
        IDataEntityProperty property = entry.getItemType().getProperties().get(key);
        DynamicObject rowEntity = getEntryRowEntity(entry.getName(), row);
        currentRows.put(entry.getName(), row);
        Object oldValue = rowEntity.get(key);
        Object newValue = Host.current().store().convert(property, value, 0);
        rowEntity.set(key, newValue);
        if (init || same(oldValue, newValue)) {
            return;
        }
        dataChanged = true;
        PropertyChangedArgs args = new PropertyChangedArgs(property, property instanceof kd.bos.entity.property.LocaleTextProp
                ? new ChangeData(rowEntity, localeRows(key, oldValue), localeRows(key, newValue)) : new ChangeData(rowEntity, oldValue, newValue));
        view.plugins().forEach(plugin -> plugin.propertyChanged(args));
    }

    /** Whether a value set is the one the field holds: the platform tells the plug-ins only of a change. */
    private static boolean same(Object oldValue, Object newValue) {
        return java.util.Objects.equals(plain(oldValue), plain(newValue));
    }

    /** A value as it is compared: a row as its pk, picked rows as theirs (entry rows as themselves), a text per language as a map, a date as its time, a number without trailing zeros. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(item -> item.containsProperty("fbasedataid") ? plain(item.get("fbasedataid")) : item)
                    .collect(java.util.stream.Collectors.toList());
        }
        if (value instanceof kd.bos.dataentity.entity.ILocaleString) {
            return ((kd.bos.dataentity.entity.ILocaleString) value).entrySet().stream().collect(HashMap::new, (map, text) -> map.put(text.getKey(), text.getValue()), HashMap::putAll);
        }
        return value instanceof java.util.Date ? (Object) ((java.util.Date) value).getTime()
                : value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).stripTrailingZeros() : value;
    }

    /** A multi-language value of an entry row as the change set hands it: a row per language (pkid, localeid, the text). */
    private static kd.bos.dataentity.entity.LocaleDynamicObjectCollection localeRows(String key, Object value) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(key);
        for (String name : new String[] {"pkid", "localeid", key}) {
            kd.bos.entity.property.TextProp column = new kd.bos.entity.property.TextProp();
            column.setName(name);
            type.getProperties().add(column);
        }
        kd.bos.dataentity.entity.LocaleDynamicObjectCollection rows = new kd.bos.dataentity.entity.LocaleDynamicObjectCollection();
        if (value instanceof kd.bos.dataentity.entity.ILocaleString) {
            for (Map.Entry<String, String> text : ((kd.bos.dataentity.entity.ILocaleString) value).entrySet()) {
                DynamicObject row = new DynamicObject(type);
                row.set("localeid", text.getKey());
                row.set(key, text.getValue());
                rows.add(row);
            }
        }
        return rows;
    }

    private EntryProp entryOf(String key) {
        for (IDataEntityProperty entry : dataEntity.getDynamicObjectType().getProperties()) {
            if (entry instanceof EntryProp && ((EntryProp) entry).getItemType().getProperties().containsKey(key)) {
                return (EntryProp) entry;
            }
            for (IDataEntityProperty sub : entry instanceof EntryProp ? ((EntryProp) entry).getItemType().getProperties() : List.<IDataEntityProperty>of()) {
                if (sub instanceof EntryProp && ((EntryProp) sub).getItemType().getProperties().containsKey(key)) {
                    return (EntryProp) sub;
                }
            }
        }
        return null;
    }

    /** The entry, or the sub-entry of the entries' rows, of the key. */
    private EntryProp entryProp(String entryKey) {
        IDataEntityProperty property = dataEntity.getDynamicObjectType().getProperties().get(entryKey);
        return property != null ? (EntryProp) property : entryOf(entryKey) == null ? null
                : (EntryProp) entryOf(entryKey).getItemType().getProperties().get(entryKey);
    }

    public Object getValue(String key, int row) {
        return getEntryRowEntity(entryOf(key).getName(), row).get(key);
    }

    /** The row of the entry that is current: the one its sub-entries show. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /** The platform keeps the model in the page's cache; here the model itself is kept. */
    public void updateCache() {
    }

    /** Adds count empty rows at the end of the entry. */
    public void batchCreateNewEntryRow(String entryKey, int count) {
        for (int i = 0; i < count; i++) {
            createNewEntryRow(entryKey);
        }
    }

    /** Inserts count empty rows before the row. */
    public void batchInsertEntryRow(String entryKey, int row, int count) {
        for (int i = 0; i < count; i++) {
            int last = createNewEntryRow(entryKey);
            getEntryEntity(entryKey).add(Math.min(row, last), getEntryEntity(entryKey).remove(last));
        }
    }

    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] { row });
    }

    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            getEntryEntity(entryKey).remove(sorted[i]);
        }
        dataChanged = true;
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
    }

    /**
     * Each row, from the first, changes places with the one above it, unless that is the top or a selected row that stayed;
     * the grid's selection moves with the rows.
     */
    public void moveEntryRowsUp(String entryKey, int[] rows) {
        List<DynamicObject> moved = Arrays.stream(rows).mapToObj(getEntryEntity(entryKey)::get).collect(java.util.stream.Collectors.toList());
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        int stayed = -1;
        for (int row : sorted) {
            if (row > stayed + 1) {
                Collections.swap(getEntryEntity(entryKey), row, row - 1);
            } else {
                stayed = row;
            }
        }
        dataChanged = true;
        reselect(entryKey, moved);
    }

    /**
     * Each row, from the last, changes places with the one below it, unless that is the bottom or a selected row that stayed;
     * the grid's selection moves with the rows.
     */
    public void moveEntryRowsDown(String entryKey, int[] rows) {
        List<DynamicObject> moved = Arrays.stream(rows).mapToObj(getEntryEntity(entryKey)::get).collect(java.util.stream.Collectors.toList());
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        int stayed = getEntryEntity(entryKey).size();
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] < stayed - 1) {
                Collections.swap(getEntryEntity(entryKey), sorted[i], sorted[i] + 1);
            } else {
                stayed = sorted[i];
            }
        }
        dataChanged = true;
        reselect(entryKey, moved);
    }

    /** The entry's grid selects the moved rows where they are now. */
    private void reselect(String entryKey, List<DynamicObject> moved) {
        if (view.getControl(entryKey) instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) view.getControl(entryKey)).selectRows(moved.stream().mapToInt(getEntryEntity(entryKey)::indexOf).toArray());
        }
    }
}
