/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;

/** A control's style: margin, padding and border. */
public class Style extends LinkedHashMap<String, Object> {
    public void setMargin(Margin margin) {
        put("margin", margin);
    }

    public void setPadding(Padding padding) {
        put("padding", padding);
    }

    public void setBorder(Border border) {
        put("border", border);
    }

    public Border getBorder() {
        return (Border) get("border");
    }

    public Margin getMargin() {
        return (Margin) get("margin");
    }

    public Padding getPadding() {
        return (Padding) get("padding");
    }

    public java.util.Map<String, Object> toMap() {
        return this;
    }
}
