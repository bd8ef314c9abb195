/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a combo column: its caption and value. */
public class ValueMapItem {
    private LocaleString name;
    private String value;

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
