/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.control;

import kd.bos.metadata.form.control.LabelAp;

/** A label built property by property. */
public class HRLabelAp extends LabelAp {
    public static class Builder {
        private final HRLabelAp label = new HRLabelAp();

        public Builder(String key) {
            label.setKey(key);
        }

        private Builder with(String property, Object value) {
            label.set(property, value);
            return this;
        }

        public Builder setId(String id) {
            label.setId(id);
            return this;
        }

        public Builder setName(String name) {
            return with("name", name);
        }

        public Builder setFontSize(int fontSize) {
            return with("fontSize", fontSize);
        }

        public Builder setClickable(boolean clickable) {
            return with("clickable", clickable);
        }

        public Builder setForeColor(String foreColor) {
            return with("foreColor", foreColor);
        }

        public Builder setPaddingLeft(String paddingLeft) {
            return with("paddingLeft", paddingLeft);
        }

        public Builder setMarginTop(String marginTop) {
            return with("marginTop", marginTop);
        }

        public LabelAp build() {
            return label;
        }
    }
}
