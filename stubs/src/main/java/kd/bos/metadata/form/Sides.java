/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;

/** The four sides of a margin, padding or border, each a CSS-like text. */
class Sides extends LinkedHashMap<String, String> {
    public void setTop(String value) {
        put("top", value);
    }

    public void setBottom(String value) {
        put("bottom", value);
    }

    public void setLeft(String value) {
        put("left", value);
    }

    public void setRight(String value) {
        put("right", value);
    }

    public java.util.Map<String, String> toMap() {
        return this;
    }
}
