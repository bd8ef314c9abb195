/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        state().put("text", text);
    }
}
