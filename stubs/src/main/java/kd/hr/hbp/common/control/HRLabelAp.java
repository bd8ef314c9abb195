/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;

/** Builds a label's metadata a property at a time. */
public class HRLabelAp {
    public static class Builder {
        private final LabelAp label = new LabelAp();
        private final Margin margin = new Margin();
        private final Padding padding = new Padding();
        private final Border border = new Border();

        public Builder(String key) {
            label.setKey(key);
        }

        public Builder setId(String id) {
            label.setId(id);
            return this;
        }

        public Builder setClickable(boolean clickable) {
            label.setClickable(clickable);
            return this;
        }

        public Builder setMarginTop(String value) {
            margin.setTop(value);
            return this;
        }

        public Builder setName(String name) {
            label.setName(new LocaleString(name));
            return this;
        }

        public Builder setFontSize(int fontSize) {
            label.setFontSize(fontSize);
            return this;
        }

        public Builder setForeColor(String foreColor) {
            label.setForeColor(foreColor);
            return this;
        }

        public Builder setGrow(int grow) {
            label.setGrow(grow);
            return this;
        }

        public Builder setShrink(int shrink) {
            label.setShrink(shrink);
            return this;
        }

        public Builder setWidth(LocaleString width) {
            label.setWidth(width);
            return this;
        }

        public Builder setRadius(String radius) {
            label.setRadius(radius);
            return this;
        }

        public Builder setTextAlign(String textAlign) {
            label.setTextAlign(textAlign);
            return this;
        }

        public Builder setMarginRight(String value) {
            margin.setRight(value);
            return this;
        }

        public Builder setMarginLeft(String value) {
            margin.setLeft(value);
            return this;
        }

        public Builder setPaddingTop(String value) {
            padding.setTop(value);
            return this;
        }

        public Builder setPaddingBottom(String value) {
            padding.setBottom(value);
            return this;
        }

        public Builder setPaddingLeft(String value) {
            padding.setLeft(value);
            return this;
        }

        public Builder setPaddingRight(String value) {
            padding.setRight(value);
            return this;
        }

        public Builder setBorderTop(String value) {
            border.setTop(value);
            return this;
        }

        public Builder setBorderBottom(String value) {
            border.setBottom(value);
            return this;
        }

        public Builder setBorderLeft(String value) {
            border.setLeft(value);
            return this;
        }

        public Builder setBorderRight(String value) {
            border.setRight(value);
            return this;
        }

        public Builder setBackColor(String backColor) {
            label.setBackColor(backColor);
            return this;
        }

        public Builder setMarginBottom(String value) {
            margin.setBottom(value);
            return this;
        }

        public LabelAp build() {
            Style style = new Style();
            style.setMargin(margin);
            style.setPadding(padding);
            style.setBorder(border);
            label.setStyle(style);
            return label;
        }
    }
}
