/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form;

public class Border {
    private String left;

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }
}
