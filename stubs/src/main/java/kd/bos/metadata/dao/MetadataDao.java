/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.dao;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.form.FormMetadata;

import host.Metadata;

/** Reads metadata by id; in the stand-in a form's id is its number. */
public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static String getNumberById(String id) {
        return id;
    }

    /**
     * The category is ignored in this stub, which always returns FormMetadata, even for
     * MetaCategory.Entity, where the platform returns the entity's own metadata.
     */
    public static Object readMeta(String id, MetaCategory category) {
        return new FormMetadata(Metadata.entityOf(id));
    }

    /** An entity's fields as design items of their declared types; a text or unknown type is a plain item. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        EntityMetadata metadata = new EntityMetadata();
        for (Map.Entry<String, Object> field : Metadata.file(id).getJSONObject("fields").entrySet()) {
            JSONObject spec = field.getValue() instanceof JSONObject ? (JSONObject) field.getValue() : new JSONObject();
            String type = field.getValue() instanceof String ? (String) field.getValue() : spec.getString("type");
            EntityItem<?> item;
            if ("boolean".equals(type)) {
                item = new CheckBoxField();
            } else if ("long".equals(type)) {
                item = new IntegerField();
            } else if ("decimal".equals(type)) {
                item = new DecimalField();
            } else if ("date".equals(type)) {
                item = new DateField();
            } else if ("datetime".equals(type)) {
                item = new DateTimeField();
            } else if ("basedata".equals(type)) {
                item = new BasedataField();
                ((BasedataField) item).setBaseEntityId(spec.getString("entity"));
            } else {
                item = new EntityItem<>();
            }
            item.setKey(field.getKey());
            metadata.getItems().add(item);
        }
        return metadata;
    }
}
