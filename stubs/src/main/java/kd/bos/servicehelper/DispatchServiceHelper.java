/* Stand-in of the host platform, for running the module here. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;

import host.Host;

/** Calls a service of another app by name: one branch per service method the module calls, answered from the run's store. */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String method = appId + "." + serviceName + "." + methodName;
        if ("hrpi.IHRPIAttachReviseConService.getFieldsByEntityNameAndType".equals(method)) {
            return fieldsByEntityNameAndType((String) params[0], (List<?>) params[1]);
        }
        throw new KDBizException("no such service: " + method);
    }

    /** The fields bound to the entity under the types: rows of hrpi_attachrevisecon (entitynum, fieldtype, fieldkey). */
    private static List<String> fieldsByEntityNameAndType(String entityName, List<?> types) {
        List<String> fields = new ArrayList<>();
        for (Map<String, Object> row : Host.current().store().rows("hrpi_attachrevisecon")) {
            if (entityName.equals(row.get("entitynum")) && types.stream().anyMatch(type -> type.toString().equals(String.valueOf(row.get("fieldtype"))))) {
                fields.add((String) row.get("fieldkey"));
            }
        }
        return fields;
    }
}
