/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/** A label drawn at runtime; a clickable one is bound to an operation key. */
public class LabelAp extends ControlAp {
    public LabelAp() {
        super("label");
    }

    public void setFontSize(int fontSize) {
        put("fontSize", fontSize);
    }

    public void setFontWeight(String fontWeight) {
        put("fontWeight", fontWeight);
    }

    public void setTextAlign(String textAlign) {
        put("textAlign", textAlign);
    }

    public void setClickable(boolean clickable) {
        put("clickable", clickable);
    }

    public void setOperationKey(String operationKey) {
        put("operationKey", operationKey);
    }

    public void setLineHeight(String lineHeight) {
        put("lineHeight", lineHeight);
    }

    public void setLabelStyle(String labelStyle) {
        put("labelStyle", labelStyle);
    }
}
