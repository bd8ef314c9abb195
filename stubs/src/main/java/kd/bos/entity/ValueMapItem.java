/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a combo field: the stored value and its name. */
public class ValueMapItem {
    private final String value;
    private final LocaleString name;

    public ValueMapItem(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
