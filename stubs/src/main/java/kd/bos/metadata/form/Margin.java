/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form;

public class Margin {
    private String top;

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }
}
