/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;

/**
 * A control drawn at runtime, as metadata: its properties in the order they were set;
 * createControl gives them as the map the view is updated with.
 */
public class ControlAp {
    protected final Map<String, Object> properties = new LinkedHashMap<>();

    protected ControlAp(String type) {
        properties.put("type", type);
    }

    protected void put(String name, Object value) {
        properties.put(name, value);
    }

    public String getKey() {
        return (String) properties.get("key");
    }

    public void setKey(String key) {
        put("key", key);
    }

    public void setId(String id) {
        put("id", id);
    }

    public LocaleString getName() {
        return (LocaleString) properties.get("name");
    }

    public void setName(LocaleString name) {
        put("name", name);
    }

    public void setWidth(LocaleString width) {
        put("width", width);
    }

    public void setHeight(LocaleString height) {
        put("height", height);
    }

    public void setGrow(int grow) {
        put("grow", grow);
    }

    public void setShrink(int shrink) {
        put("shrink", shrink);
    }

    public void setStyle(Style style) {
        put("style", style);
    }

    public void setForeColor(String foreColor) {
        put("foreColor", foreColor);
    }

    public void setBackColor(String backColor) {
        put("backColor", backColor);
    }

    public void setRadius(String radius) {
        put("radius", radius);
    }

    public void setAlignSelf(String alignSelf) {
        put("alignSelf", alignSelf);
    }

    public void setIndex(int index) {
        put("index", index);
    }

    public void setParentId(String parentId) {
        put("parentId", parentId);
    }

    public void setCtlTips(Tips tips) {
        put("ctlTips", tips);
    }

    /** The control as the client gets it: "id" (the key unless set), then the properties. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", properties.containsKey("id") ? properties.get("id") : getKey());
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            Object value = property.getValue();
            if (value instanceof LocaleString) {
                value = value.toString();
            } else if (value instanceof Style) {
                value = ((Style) value).toMap();
            } else if (value instanceof Tips) {
                value = ((Tips) value).toMap();
            }
            control.put(property.getKey(), value);
        }
        return control;
    }
}
