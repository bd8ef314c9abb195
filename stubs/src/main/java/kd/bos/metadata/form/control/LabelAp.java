/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    public void setRadius(String radius) {
        set("radius", radius);
    }

    public void setTextAlign(String textAlign) {
        set("textAlign", textAlign);
    }

    protected String type() {
        return "label";
    }

    protected Control newControl() {
        return new Label();
    }

    public void setFontWeight(String fontWeight) {
        set("fontWeight", fontWeight);
    }

    public void setLineHeight(String lineHeight) {
        set("lineHeight", lineHeight);
    }

    public void setLabelStyle(String labelStyle) {
        set("labelStyle", labelStyle);
    }

    public void setfontClass(String fontClass) {
        set("fontClass", fontClass);
    }

    public void setControlLoading(boolean controlLoading) {
        set("controlLoading", controlLoading);
    }
}
