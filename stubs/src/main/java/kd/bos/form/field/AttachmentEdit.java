/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.field;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.AttachmentProp;

import host.Host;

/**
 * The editor of an attachment field. postBack takes files as the client sends them: a file with
 * "delete" true leaves the field, any other becomes a bd_attachment row the field refers to.
 * The field's value is replaced, so the plug-ins see the change.
 */
public class AttachmentEdit extends FieldEdit {
    public void setDisplayProp(String displayProp) {
    }

    public void setEditSearchProp(String editSearchProp) {
    }

    public void postBack(List<Map<String, Object>> attachments, int row, int index) {
        DynamicObjectCollection old = (DynamicObjectCollection) getView().getModel().getValue(getKey());
        AttachmentProp prop = (AttachmentProp) getView().getModel().getDataEntityType().getProperty(getKey());
        DynamicObjectCollection value = new DynamicObjectCollection(prop.getItemType());
        if (old != null) {
            value.addAll(old);
        }
        for (Map<String, Object> attachment : attachments) {
            if (Boolean.TRUE.equals(attachment.get("delete"))) {
                value.removeIf(item -> String.valueOf(attachment.get("uid")).equals(item.getDynamicObject("fbasedataid").getString("uid")));
                continue;
            }
            DynamicObject file = Host.current().store().newObject("bd_attachment");
            file.set("id", Host.current().store().genLongId());
            for (String name : new String[] {"uid", "url", "name", "type", "size"}) {
                file.set(name, attachment.get(name) == null ? null : name.equals("size") ? Long.valueOf(String.valueOf(attachment.get(name))) : String.valueOf(attachment.get(name)));
            }
            Object description = attachment.get("description");
            file.set("description", description instanceof LocaleString ? ((LocaleString) description).getLocaleValue() : description);
            file.set("createtime", new Date());
            file.set("modifytime", new Date());
            Host.current().store().save(file);
            DynamicObject item = new DynamicObject(prop.getItemType());
            item.set("fbasedataid", file);
            value.add(item);
        }
        getView().getModel().setValue(getKey(), value);
    }
}
