/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.operate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;

/** An operation of a form: its key, the operation type that the form binds to it, its parameters and option. */
public class FormOperate {
    private final String operateKey;
    private final String type;
    private final OperateOption option = new OperateOption();
    private Map<String, Object> parameter = new LinkedHashMap<>();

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

    public OperateOption getOption() {
        return option;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }

    public void setParameter(Map<String, Object> parameter) {
        this.parameter = parameter;
    }
}
