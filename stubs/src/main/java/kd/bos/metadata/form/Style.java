/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** The margin, padding and border of a drawn control. */
public class Style {
    private Margin margin;
    private Padding padding;
    private Border border;

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Padding getPadding() {
        return padding;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    public Border getBorder() {
        return border;
    }

    public void setBorder(Border border) {
        this.border = border;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> style = new LinkedHashMap<>();
        if (margin != null) {
            style.put("margin", margin.toMap());
        }
        if (padding != null) {
            style.put("padding", padding.toMap());
        }
        if (border != null) {
            style.put("border", border.toMap());
        }
        return style;
    }
}
