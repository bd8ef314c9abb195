/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control;

public class Button extends Control {
    private String operationKey;

    public String getOperationKey() {
        return operationKey;
    }
}
