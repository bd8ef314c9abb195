/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A row of an entity type: its values by property name; a reference holds the referred row. */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }

    /** A dotted name ("person.id") reads through the referred rows; "NAME_id" of a base data field NAME is the referred row's pk (0 when none). */
    public Object get(String name) {
        String field = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        if (field != null && !values.containsKey(name) && type.getProperties().get(field) instanceof kd.bos.entity.property.BasedataProp) {
            return values.get(field) instanceof DynamicObject ? ((DynamicObject) values.get(field)).getPkValue() : (Object) 0L;
        }
        int dot = name.indexOf('.');
        if (dot < 0 || values.containsKey(name)) {
            return values.get(name);
        }
        Object head = values.get(name.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? 0L : new BigDecimal(value.toString()).longValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    /** A text per language; a plain text is a text in the one language; a map is a text per language. */
    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof Map) {
            LocaleString text = new LocaleString();
            ((Map<?, ?>) value).forEach((language, item) -> text.setItem(String.valueOf(language), item == null ? null : item.toString()));
            return text;
        }
        return value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value == null ? null : value.toString());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }



    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }


    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /** The values as they are held, without conversion. */
    public DataStorage getDataStorage() {
        return property -> values.get(property.getName());
    }

    public Object getPkValue() {
        return values.get(type.getPrimaryKey().getName());
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    /** The value of the property at that position of the type. */
    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }
}
