/* Stand-in of the host platform, for running the module here. */
package kd.bos.form;

/** The inline size of a shown form. */
public class StyleCss {
    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
