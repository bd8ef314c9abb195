/* Stand-in of the host platform, for running the module here. */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LocaleTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

/**
 * The in-memory database of one run: rows per entity, keyed by "id", as plain values (a reference as the id it
 * refers to), seeded from the run's data and from the preset rows in /data/ENTITY.json, with a
 * journal of what the run inserted, updated and deleted.
 */
public class Store {
    private static final int REFERENCE_DEPTH = 3;

    private final Map<String, Map<Object, Map<String, Object>>> tables = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> inserted = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> updated = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> deleted = new LinkedHashMap<>();
    private long nextId = (1L << 31) + 1;

    /** A new id: one that no row of the run holds. */
    public long genLongId() {
        while (tables.values().stream().anyMatch(table -> table.containsKey(nextId))) {
            nextId++;
        }
        return nextId++;
    }

    public void seed(String entity, List<?> rows) {
        for (Object row : rows) {
            Map<String, Object> values = new LinkedHashMap<>((Map<String, Object>) row);
            if (values.get("boid") == null && Store.class.getResource("/metadata/" + entity + ".json") != null && versioned(Metadata.type(entity))) {
                // a stored row of a versioned entity always belongs to a business object: a row given without one is its own
                values.put("boid", values.get("id"));
            }
            table(entity).put(key(values.get("id")), values);
        }
    }

    public List<Map<String, Object>> rows(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public Map<String, Object> row(String entity, Object pk) {
        return table(entity).get(key(pk));
    }

    public void insert(String entity, Map<String, Object> row) {
        write(entity, row, inserted);
    }

    private void write(String entity, Map<String, Object> row, Map<String, List<Map<String, Object>>> journal) {
        table(entity).put(key(row.get("id")), row);
        journal.computeIfAbsent(entity, k -> new ArrayList<>()).add(row);
    }

    public void delete(String entity, Object pk) {
        Map<String, Object> row = table(entity).remove(key(pk));
        if (row != null) {
            deleted.computeIfAbsent(entity, k -> new ArrayList<>()).add(row);
        }
    }

    public JSONObject journal() {
        JSONObject journal = new JSONObject(true);
        journal.put("inserted", inserted);
        journal.put("updated", updated);
        journal.put("deleted", deleted);
        return journal;
    }

    /** The entity's rows, as objects, that pass every filter. */
    public DynamicObjectCollection query(String entity, QFilter... filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Map<String, Object> row : rows(entity)) {
            DynamicObject object = toObject(entity, row, 0);
            boolean pass = true;
            for (QFilter filter : filters) {
                pass &= filter == null || filter.test(object);
            }
            if (pass) {
                result.add(object);
            }
        }
        return result;
    }

    /** Sorts query rows by an order-by text: "field", "field desc", comma separated; a reference by its id, a text as text. */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<DynamicObject> order = (left, right) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> byField = (left, right) -> compare(plain(left.get(words[0])), plain(right.get(words[0])));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField);
        }
        rows.sort(order);
    }

    /** A text field's values as text, as a database orders them; other values as QFilter compares them. */
    private static int compare(Object left, Object right) {
        return left instanceof String && right instanceof String ? ((String) left).compareTo((String) right) : QFilter.compare(left, right);
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public DynamicObject load(String entity, Object pk) {
        Map<String, Object> row = row(entity, pk);
        return row == null ? null : toObject(entity, row, 0);
    }

    /**
     * Writes the object: a new id and an insert when its id is empty or unknown, else an update. A new row of a versioned
     * entity (boid, iscurrentversion, datastatus) that no status was given is the current version of its business object
     * (boid its id when none). A new entry row gets an id.
     */
    public void save(DynamicObject object) {
        String entity = object.getDynamicObjectType().getName();
        Object pk = object.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk) || "".equals(pk)) {
            object.set("id", genLongId());
        }
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp && !(property instanceof kd.bos.entity.property.AttachmentProp)) {
                // a new entry row gets its id as the bill is saved; attachments are kept in their own table
                object.getDynamicObjectCollection(property.getName()).stream().filter(item -> item.getLong("id") == 0L)
                        .forEach(item -> item.set("id", genLongId()));
            }
        }
        Map<String, Object> stored = row(entity, object.getPkValue());
        if (stored == null && versioned(object.getDynamicObjectType()) && Objects.toString(object.get("datastatus"), "").isEmpty()) {
            if (object.getLong("boid") == 0L) {
                object.set("boid", object.getPkValue());
            }
            object.set("iscurrentversion", Boolean.TRUE);
            object.set("datastatus", "1");
        }
        Map<String, Object> row = toRow(object);
        if (stored == null) {
            insert(entity, row);
        } else if (!row.equals(toRow(toObject(entity, stored, 0)))) {
            write(entity, row, updated);
        }
    }

    /** Whether the entity keeps versions of its business objects: it has boid, iscurrentversion and datastatus. */
    private static boolean versioned(DynamicObjectType type) {
        return Arrays.stream(new String[] {"boid", "iscurrentversion", "datastatus"}).allMatch(type.getProperties()::containsKey);
    }

    public DynamicObject newObject(String entity) {
        return toObject(entity, new LinkedHashMap<>(), 0);
    }

    public DynamicObject toObject(String entity, Map<String, Object> row, int depth) {
        return toObject(Metadata.type(entity), row, depth);
    }

    public DynamicObject toObject(DynamicObjectType type, Map<String, Object> row, int depth) {
        DynamicObject object = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            object.set(property.getName(), convert(property, row.get(property.getName()), depth));
        }
        return object;
    }

    public Map<String, Object> toRow(DynamicObject object) {
        return toRow(object, false);
    }

    /** As toRow; with runtime, also the fields the form adds at runtime (the model as a form shows it). */
    public Map<String, Object> toRow(DynamicObject object, boolean runtime) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if (property instanceof kd.bos.entity.property.AttachmentProp || !runtime
                    && property instanceof kd.bos.entity.property.FieldProp && ((kd.bos.entity.property.FieldProp) property).isDbIgnore()) {
                // attachments are kept in their own table; a field the form adds at runtime is no column
                continue;
            }
            Object value = object.get(property.getName());
            if (value instanceof DynamicObjectCollection || value instanceof ILocaleString) {
                value = plainValue(property, value);
            }
            row.put(property.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return row;
    }

    /** A text in the current language as the text; an entry as its rows' values, a multi base data value as its ids. */
    private Object plainValue(IDataEntityProperty property, Object value) {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        List<Object> rows = new ArrayList<>();
        for (DynamicObject item : (DynamicObjectCollection) value) {
            rows.add(property instanceof EntryProp ? toRow(item) : item.getPkValue());
        }
        return rows;
    }

    /** A value as the property holds it: a number, text, date (a stored one as the database gives it, a timestamp) or flag, or the referred row. */
    public Object convert(IDataEntityProperty property, Object raw, int depth) {
        if (raw == null && property instanceof DynamicProperty) {
            raw = ((DynamicProperty) property).getDefaultValue();
        }
        if (property instanceof LocaleTextProp && raw instanceof Map) {
            OrmLocaleValue value = new OrmLocaleValue(null);
            ((Map<?, ?>) raw).forEach((language, text) -> value.setItem(String.valueOf(language), text == null ? null : String.valueOf(text)));
            return value;
        }
        if (property instanceof LocaleTextProp) {
            return raw instanceof ILocaleString ? raw : new OrmLocaleValue(raw == null ? "" : raw.toString());
        }
        if (property instanceof MulBasedataProp || property instanceof EntryProp) {
            return convertCollection(property, raw, depth);
        }
        if (property instanceof LongProp) {
            return raw == null || "".equals(raw) ? 0L : new BigDecimal(raw.toString()).longValue();
        }
        if (property instanceof IntegerProp) {
            return raw == null || "".equals(raw) ? 0 : new BigDecimal(raw.toString()).intValue();
        }
        if (property instanceof DecimalProp) {
            return raw == null || "".equals(raw) ? BigDecimal.ZERO : new BigDecimal(raw.toString());
        }
        if (property instanceof TextProp) {
            return raw == null ? "" : raw.toString();
        }
        if (property instanceof BooleanProp) {
            return raw != null && ("1".equals(raw.toString()) || "true".equals(raw.toString()));
        }
        if (property instanceof DateProp) {
            return toDate(raw);
        }
        if (property instanceof BasedataProp && !(raw instanceof DynamicObject)) {
            String baseEntity = ((BasedataProp) property).getBaseEntityId();
            Map<String, Object> referred = raw == null ? null : row(baseEntity, raw);
            return referred == null || depth >= REFERENCE_DEPTH ? null : toObject(baseEntity, referred, depth + 1);
        }
        return raw;
    }

    /** An entry's rows from their values; a multi base data value's rows from the referred rows or their ids (an unknown id drops out), each holding the referred row under fbasedataid. */
    private DynamicObjectCollection convertCollection(IDataEntityProperty property, Object raw, int depth) {
        DynamicObjectCollection collection = property instanceof EntryProp
                ? new DynamicObjectCollection(((EntryProp) property).getItemType()) : new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection();
        Collection<?> items = raw instanceof Object[] ? Arrays.asList((Object[]) raw) : raw == null ? List.of() : (Collection<?>) raw;
        for (Object item : items) {
            if (item instanceof DynamicObject && (property instanceof EntryProp || ((DynamicObject) item).containsProperty("fbasedataid"))) {
                collection.add((DynamicObject) item);
            } else if (item instanceof DynamicObject) {
                collection.add(picked((MulBasedataProp) property, (DynamicObject) item));
            } else if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getItemType();
                DynamicObject row = new DynamicObject(itemType);
                itemType.getProperties().forEach(field -> row.set(field.getName(), convert(field, ((Map<?, ?>) item).get(field.getName()), depth)));
                collection.add(row);
            } else {
                String baseEntity = ((MulBasedataProp) property).getBaseEntityId();
                Map<String, Object> referred = row(baseEntity, item);
                if (referred != null && depth < REFERENCE_DEPTH) {
                    collection.add(picked((MulBasedataProp) property, toObject(baseEntity, referred, depth + 1)));
                }
            }
        }
        return collection;
    }

    /** A row of a multi base data value: its id, and the referred row under fbasedataid. */
    private static DynamicObject picked(MulBasedataProp property, DynamicObject referred) {
        DynamicObjectType type = new DynamicObjectType(property.getName());
        LongProp id = new LongProp();
        id.setName("id");
        type.getProperties().add(id);
        BasedataProp fbasedataid = new BasedataProp();
        fbasedataid.setName("fbasedataid");
        fbasedataid.setBaseEntityId(property.getBaseEntityId());
        type.getProperties().add(fbasedataid);
        DynamicObject row = new DynamicObject(type);
        row.set("id", referred.getPkValue());
        row.set("fbasedataid", referred);
        return row;
    }

    private static Date toDate(Object raw) {
        if (raw == null || raw instanceof Date) {
            return (Date) raw;
        }
        if (raw instanceof Number) {
            return new java.sql.Timestamp(((Number) raw).longValue());
        }
        String text = raw.toString();
        try {
            return new java.sql.Timestamp(new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text).getTime());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    private Map<Object, Map<String, Object>> table(String entity) {
        entity = Metadata.tableOf(entity);
        Map<Object, Map<String, Object>> table = tables.get(entity);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(entity, table);
            try (InputStream in = Store.class.getResourceAsStream("/data/" + entity + ".json")) {
                if (in != null) {
                    seed(entity, JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return table;
    }

    private static Object key(Object pk) {
        if (pk instanceof Number || pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.valueOf(pk.toString());
        }
        return Objects.toString(pk, null);
    }
}
