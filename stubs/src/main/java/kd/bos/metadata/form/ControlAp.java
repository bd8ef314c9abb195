/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.control.Control;

/** The metadata of a control drawn at runtime: its key and the properties set on it. */
public class ControlAp<T> {
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private String key;
    private String id;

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
    public void set(String name, Object value) {
        // A LocaleString value is flattened to its toString text in this stub, so a name or width
        // keeps one language, where the platform's control metadata holds the LocaleString.
        properties.put(name, value instanceof LocaleString ? value.toString() : value);
    }

    public void setName(LocaleString name) {
        set("name", name);
    }

    public void setWidth(LocaleString width) {
        set("width", width);
    }

    public void setHeight(LocaleString height) {
        set("height", height);
    }

    public void setForeColor(String foreColor) {
        set("foreColor", foreColor);
    }

    public void setBackColor(String backColor) {
        set("backColor", backColor);
    }

    public void setFontSize(int fontSize) {
        set("fontSize", fontSize);
    }

    public void setStyle(Style style) {
        set("style", style);
    }

    public Style getStyle() {
        return (Style) properties.get("style");
    }

    public void setClickable(boolean clickable) {
        set("clickable", clickable);
    }

    public void setOperationKey(String operationKey) {
        set("operationKey", operationKey);
    }

    public void setHidden(boolean hidden) {
        set("hidden", hidden);
    }

    public void setGrow(int grow) {
        set("grow", grow);
    }

    public void setShrink(int shrink) {
        set("shrink", shrink);
    }

    /** What the client draws: the key and the properties set. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("type", type());
        control.put("key", key);
        control.putAll(properties);
        return control;
    }

    /** The server-side control of this metadata. */
    public Control buildRuntimeControl() {
        Control control = newControl();
        control.setKey(key);
        control.setOperationKey((String) properties.get("operationKey"));
        return control;
    }

    /** The kind of control the client draws. */
    protected String type() {
        return "control";
    }

    protected Control newControl() {
        return new Control();
    }

    protected void put(String name, Object value) {
        set(name, value);
    }

    public LocaleString getName() {
        Object name = properties.get("name");
        // The name comes back as a new LocaleString built from the stored text, not the object
        // passed to setName, so other languages set on that object are not returned here.
        return name == null ? null : new LocaleString(name.toString());
    }

    public void setRadius(String radius) {
        set("radius", radius);
    }

    public void setAlignSelf(String alignSelf) {
        set("alignSelf", alignSelf);
    }

    public void setIndex(int index) {
        set("index", index);
    }

    public void setParentId(String parentId) {
        set("parentId", parentId);
    }

    public void setCtlTips(Tips tips) {
        set("ctlTips", tips.toMap());
    }

    public void setLock(String lock) {
        set("lock", lock);
    }

    public void setCustomeStyles(String customeStyles) {
        set("customeStyles", customeStyles);
    }

    public void setCollapsible(boolean collapsible) {
        set("collapsible", collapsible);
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
        set("autoTextWrap", autoTextWrap);
    }

    public void setZIndex(int zIndex) {
        set("zIndex", zIndex);
    }

    /** The statuses (init, new, edit, submit, audit...) in which the control shows. */
    public void setVisible(String visible) {
        set("visible", visible);
    }
}
