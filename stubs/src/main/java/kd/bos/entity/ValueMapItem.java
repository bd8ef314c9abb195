/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a combo field or column: the stored value and its name. */
public class ValueMapItem {
    private LocaleString name;
    private String value;

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ValueMapItem() {
    }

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

    /** The stand-in's items carry no image. */
    public String getImageKey() {
        return null;
    }
}
