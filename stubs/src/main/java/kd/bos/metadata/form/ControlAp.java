/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/**
 * The metadata of a control drawn at runtime: its key and the properties set on it. createControl
 * gives what the client draws, buildRuntimeControl the server's control.
 */
public class ControlAp {
    private String id;
    private String key;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** Sets a property the client draws. */
    public void set(String property, Object value) {
        properties.put(property, value);
    }

    public void setName(LocaleString name) {
        set("name", name == null ? null : name.getLocaleValue());
    }

    public void setForeColor(String foreColor) {
        set("foreColor", foreColor);
    }

    public void setBackColor(String backColor) {
        set("backColor", backColor);
    }

    public void setWidth(LocaleString width) {
        set("width", width.getLocaleValue());
    }

    public void setStyle(Style style) {
        set("style", style);
    }

    protected String type() {
        return "control";
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("type", type());
        control.put("key", key);
        control.putAll(properties);
        return control;
    }

    public Control buildRuntimeControl() {
        Control control = new Control();
        control.setKey(key);
        return control;
    }
}
