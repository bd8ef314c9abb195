/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

/** Variables an operation carries to the services that run it. */
public class OperateOption {
    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
