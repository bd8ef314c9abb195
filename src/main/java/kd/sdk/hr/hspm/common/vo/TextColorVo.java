/*
 * Immutable bundle for colouring a label: the style to change, the label, the foreground and
 * background colours, and the corner radius. All are kept as strings or objects, just as they were
 * passed in.
 */
package kd.sdk.hr.hspm.common.vo;

import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;

/**
 * 标签的颜色样式：样式、标签、前景色、背景色与圆角
 */
public class TextColorVo {

    private final Style style;

    private final LabelAp labelAp;

    private final String forColor;

    private final String backColor;

    private final String radius;

    public TextColorVo(Style style, LabelAp labelAp, String forColor, String backColor, String radius) {
        this.style = style;
        this.labelAp = labelAp;
        this.forColor = forColor;
        this.backColor = backColor;
        this.radius = radius;
    }

    public Style getStyle() {
        return style;
    }

    public LabelAp getLabelAp() {
        return labelAp;
    }

    public String getForColor() {
        return forColor;
    }

    public String getBackColor() {
        return backColor;
    }

    public String getRadius() {
        return radius;
    }
}
