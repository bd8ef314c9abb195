/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a combo field: its value and caption. */
public class ComboItem {
    private String value;
    private LocaleString caption;
    private int seq;
    private String imageKey;

    public ComboItem(String value, LocaleString caption) {
        this.value = value;
        this.caption = caption;
    }

    public ComboItem() {
    }

    public ComboItem(Integer seq, LocaleString caption, Object value) {
        this(value == null ? null : String.valueOf(value), caption);
        this.seq = seq == null ? 0 : seq;
    }

    public ComboItem(LocaleString caption, String value) {
        this(value, caption);
    }

    public String getValue() {
        return value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getImageKey() {
        return imageKey;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }
}
