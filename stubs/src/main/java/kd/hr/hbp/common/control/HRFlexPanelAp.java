/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.control;

import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;

import kd.bos.metadata.form.container.FlexPanelAp;

/** A flex panel built property by property. */
public class HRFlexPanelAp extends FlexPanelAp {
    public static class Builder {
        private final HRFlexPanelAp panel = new HRFlexPanelAp();
        private final Margin margin = new Margin();

        public Builder(String key) {
            panel.setId(key);
            panel.setKey(key);
        }

        private Builder with(String property, Object value) {
            panel.set(property, value);
            return this;
        }

        public Builder setWrap(boolean wrap) {
            return with("wrap", wrap);
        }

        public Builder setDirection(String direction) {
            return with("direction", direction);
        }

        public Builder setAlignContent(String alignContent) {
            return with("alignContent", alignContent);
        }

        public Builder setAlignItems(String alignItems) {
            return with("alignItems", alignItems);
        }

        public Builder setJustifyContent(String justifyContent) {
            return with("justifyContent", justifyContent);
        }

        public Builder setWidth(String width) {
            return with("width", width);
        }

        public Builder setHeight(String height) {
            return with("height", height);
        }

        public Builder setName(String name) {
            return with("name", name);
        }

        public Builder setShrink(int shrink) {
            return with("shrink", shrink);
        }

        public Builder setGrow(int grow) {
            return with("grow", grow);
        }

        public Builder setMarginTop(String top) {
            margin.setTop(top);
            return this;
        }

        public Builder setForeColor(String foreColor) {
            return with("foreColor", foreColor);
        }

        public Builder setMarginBottom(String bottom) {
            margin.setBottom(bottom);
            return this;
        }

        public Builder setMarginLeft(String left) {
            margin.setLeft(left);
            return this;
        }

        public Builder setMarginRight(String right) {
            margin.setRight(right);
            return this;
        }

        public Builder setBackColor(String backColor) {
            return with("backColor", backColor);
        }

        /** The panel; the sides of the margin set, if any, become its style. */
        public FlexPanelAp build() {
            if (!margin.isEmpty()) {
                Style style = new Style();
                style.setMargin(margin);
                panel.setStyle(style);
            }
            return panel;
        }
    }
}
