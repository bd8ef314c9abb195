/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.FieldAp;

/** A field's control built property by property. */
public class HRFieldAp {
    public static class Builder {
        private final FieldAp field = new FieldAp();

        public Builder(String key) {
            field.setId(key);
            field.setKey(key);
        }

        public Builder setName(String name) {
            field.setName(new LocaleString(name));
            return this;
        }

        public Builder setWidth(String width) {
            field.setWidth(new LocaleString(width));
            return this;
        }

        public Builder setHeight(String height) {
            field.setHeight(new LocaleString(height));
            return this;
        }

        public Builder setBackColor(String backColor) {
            field.setBackColor(backColor);
            return this;
        }

        public Builder setShowTitle(boolean showTitle) {
            field.setShowTitle(showTitle);
            return this;
        }

        public FieldAp build() {
            return field;
        }
    }
}
