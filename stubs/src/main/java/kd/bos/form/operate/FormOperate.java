/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.operate;

/** An operation of a form: its key and the operation type that the form binds to it. */
public class FormOperate {
    private final String operateKey;
    private final String type;

    public FormOperate(String operateKey, String type) {
        this.operateKey = operateKey;
        this.type = type;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }
}
