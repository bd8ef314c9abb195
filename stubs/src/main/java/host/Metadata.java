/* Stand-in of the host platform, for running the module here. */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LocaleTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;

/**
 * Entity and form metadata, read from /metadata/ID.json on the class path. A file holds "fields"
 * (name: type, or {"type": .., "entity": ..} for a reference, {"type": "decimal", "scale": ..}, {"type": "combo", "items": {value: name}}, "picture",
 * {"type": "entry", "fields": {..}}, each may have a "default" and a caption "name"), "controls" (key: type, or
 * {"type": "entrygrid", "columns": {key: field}} for a grid whose columns show a field's property),
 * "operations" (operate key: operation type), and may "include" other files. A form's entity has

 * the form's id. A field spec may give the field's display "name" and its "default"; an "entry"
 * holds "fields" of its own. Types also: localetext (multi-language text), datetime, mulbasedata
 * ({"entity"}). An entity with a "table" keeps its rows in that entity's table. A query entity adds
 * "joins" (alias: display name) and "select" (field alias: display name).
 */
public final class Metadata {
    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();

    private Metadata() {
    }

    public static JSONObject file(String id) {
        JSONObject file = FILES.get(id);
        if (file == null) {
            file = read(id);
            FILES.put(id, file);
        }
        return file;
    }

    /** The entity of a form: the one its metadata names under "entity", else the form's own. */
    public static String entityOf(String formId) {
        String entity = file(formId).getString("entity");
        return entity != null ? entity : formId;
    }

    /** The entity whose rows an entity's rows are: its "table", else its own. */
    public static String tableOf(String entityId) {
        if (Metadata.class.getResource("/metadata/" + entityId + ".json") == null) {
            return entityId;
        }
        String table = file(entityId).getString("table");
        return table != null ? table : entityId;
    }

    public static MainEntityType type(String entityId) {
        JSONObject file = file(entityId);
        MainEntityType type = file.containsKey("select")
                ? new QueryEntityType(entityId, file.getJSONObject("joins"), file.getJSONObject("select")) : new MainEntityType(entityId);
        return type(type, file.getJSONObject("fields"));
    }

    /** A field of the entity, or of one of its entries; null when it has none of that name. */
    public static IDataEntityProperty field(String entityId, String name) {
        for (IDataEntityProperty property : type(entityId).getProperties()) {
            if (property.getName().equals(name)) {
                return property;
            }
            if (property instanceof EntryProp && ((EntryProp) property).getItemType().getProperties().get(name) != null) {
                return ((EntryProp) property).getItemType().getProperties().get(name);
            }
        }
        return null;
    }

    /** Whether the class path holds metadata of that id. */
    public static boolean has(String id) {
        return FILES.containsKey(id) || Metadata.class.getResource("/metadata/" + id + ".json") != null;
    }

    private static MainEntityType type(MainEntityType type, JSONObject fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            DynamicProperty property = property(type.getName(), field.getKey(), field.getValue());
            property.setOrdinal(type.getProperties().size());
            property.setParent(type);
            type.getProperties().add(property);
        }
        return type;
    }

    private static DynamicProperty property(String entityId, String name, Object declared) {
        JSONObject spec = declared instanceof JSONObject ? (JSONObject) declared : new JSONObject();
        String kind = declared instanceof String ? (String) declared : spec.getString("type");
        DynamicProperty property;
        switch (kind) {
        case "long":
            property = "id".equals(name) ? new PKFieldProp() : new LongProp();
            break;
        case "decimal":
            DecimalProp decimal = new DecimalProp();
            decimal.setScale(spec.getIntValue("scale"));
            property = decimal;
            break;
        case "text":
            property = new TextProp();
            break;
        case "localetext":
            property = new LocaleTextProp();
            break;
        case "combo":
            property = Metadata.combo(spec.getJSONObject("items"));
            break;
        case "date":
        case "datetime":
            property = new DateProp();
            break;
        case "boolean":
            property = new BooleanProp();
            break;
        case "integer":
            property = new IntegerProp();
            break;
        case "picture":
            property = new PictureProp();
            break;
        case "entry":
            EntryProp entry = new EntryProp();
            entry.setItemType(type(new MainEntityType(name), spec.getJSONObject("fields")));
            property = entry;
            break;
        case "subentry":
            EntryProp subEntry = new kd.bos.entity.property.SubEntryProp();
            subEntry.setItemType(type(new MainEntityType(name), spec.getJSONObject("fields")));
            property = subEntry;
            break;
        case "basedata":
            BasedataProp basedata = new BasedataProp();
            basedata.setBaseEntityId(spec.getString("entity"));
            property = basedata;
            break;
        case "mulbasedata":
            MulBasedataProp mulBasedata = new MulBasedataProp();
            mulBasedata.setBaseEntityId(spec.getString("entity"));
            property = mulBasedata;
            break;
        case "attachment":
            property = new kd.bos.entity.property.AttachmentProp();
            break;
        default:
            throw new IllegalStateException(entityId + "." + name + ": unknown field type " + kind);
        }
        property.setName(name);
        property.setDefaultValue(spec.get("default"));
        if (spec.containsKey("name")) {
            property.setDisplayName(new LocaleString(spec.getString("name")));
        }
        return property;
    }

    /** A combo field of the items {value: name}. */
    private static kd.bos.entity.property.ComboProp combo(JSONObject items) {
        kd.bos.entity.property.ComboProp combo = new kd.bos.entity.property.ComboProp();
        items.forEach((value, name) -> combo.getComboItems().add(new kd.bos.entity.ValueMapItem(value, new kd.bos.dataentity.entity.LocaleString((String) name))));
        return combo;
    }

    private static JSONObject read(String id) {
        try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + id + ".json")) {
            if (in == null) {
                throw new IllegalStateException("no metadata for " + id);
            }
            JSONObject own = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            JSONObject merged = new JSONObject(true);
            for (String section : new String[] { "fields", "controls", "operations" }) {
                merged.put(section, new JSONObject(true));
            }
            JSONArray includes = own.getJSONArray("include");
            for (int i = 0; includes != null && i < includes.size(); i++) {
                merge(merged, file(includes.getString(i)));
            }
            merge(merged, own);
            return merged;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void merge(JSONObject into, JSONObject from) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            if (into.get(entry.getKey()) instanceof JSONObject && entry.getValue() instanceof JSONObject) {
                into.getJSONObject(entry.getKey()).putAll((JSONObject) entry.getValue());
            } else if (!"include".equals(entry.getKey())) {
                into.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
