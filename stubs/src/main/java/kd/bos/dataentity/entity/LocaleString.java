/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.entity;

/** A text in several languages; the stand-in's current language is zh_CN. */
public class LocaleString implements ILocaleString {
    private String en;
    private String zhCN;
    private String zhTW;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.zhCN = value;
    }

    public String getLocaleValue_en() {
        return en;
    }

    public void setLocaleValue_en(String en) {
        this.en = en;
    }

    public String getLocaleValue_zh_CN() {
        return zhCN;
    }

    public void setLocaleValue_zh_CN(String zhCN) {
        this.zhCN = zhCN;
    }

    public String getLocaleValue_zh_TW() {
        return zhTW;
    }

    public void setLocaleValue_zh_TW(String zhTW) {
        this.zhTW = zhTW;
    }

    public String toString() {
        return zhCN;
    }
}
