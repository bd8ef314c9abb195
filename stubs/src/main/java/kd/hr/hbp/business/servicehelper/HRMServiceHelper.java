/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

import host.Host;

/** Calls a service of another HR app by name: one branch per service method the module calls, answered from the run. */
public class HRMServiceHelper {
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        String method = appId + "." + serviceName + "." + methodName;
        if ("hrcs.IHRCSBizDataPermissionService.getAuthorizedAdminOrgSet".equals(method)) {
            return authorizedAdminOrgSet((Long) params[0], (String) params[2], (String) params[3]);
        }
        if (host.PersonServices.serves(method)) {
            return host.PersonServices.invoke(method, params);
        }
        throw new KDBizException("no such service: " + method);
    }

    /** The admin orgs of the user's grants of the item on the entity: all, when one grant says "all". */
    private static AuthorizedOrgResult authorizedAdminOrgSet(long userId, String entityNum, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (Object granted : userId == Host.current().userId() ? Host.current().permissions() : List.of()) {
            JSONObject perm = (JSONObject) granted;
            if (entityNum.equals(perm.getString("entity")) && permItemId.equals(perm.getString("item"))) {
                if ("all".equals(perm.get("orgs"))) {
                    return new AuthorizedOrgResult(true, new ArrayList<>());
                }
                perm.getJSONArray("orgs").forEach(org -> orgs.add(((Number) org).longValue()));
            }
        }
        return new AuthorizedOrgResult(false, orgs);
    }
}
