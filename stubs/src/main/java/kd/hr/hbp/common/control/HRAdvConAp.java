/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.control;

import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.AdvConAp;

/** A collapsible panel built property by property. */
public class HRAdvConAp extends AdvConAp {
    public static class Builder {
        private final HRAdvConAp panel = new HRAdvConAp();

        public Builder(String key) {
            panel.setId(key);
            panel.setKey(key);
        }

        private Builder with(String property, Object value) {
            panel.set(property, value);
            return this;
        }

        public Builder setName(String name) {
            return with("name", name);
        }

        public Builder setGrow(int grow) {
            return with("grow", grow);
        }

        public Builder setShrink(int shrink) {
            return with("shrink", shrink);
        }

        public Builder setWidth(String width) {
            return with("width", width);
        }

        public Builder setCollapsible(boolean collapsible) {
            return with("collapsible", collapsible);
        }

        public Builder setFontSize(int fontSize) {
            return with("fontSize", fontSize);
        }

        public Builder setForeColor(String foreColor) {
            return with("foreColor", foreColor);
        }

        public Builder setBorderTop(String top) {
            Border border = new Border();
            border.setTop(top);
            Style style = new Style();
            style.setBorder(border);
            panel.setStyle(style);
            return this;
        }

        public AdvConAp build() {
            return panel;
        }
    }
}
