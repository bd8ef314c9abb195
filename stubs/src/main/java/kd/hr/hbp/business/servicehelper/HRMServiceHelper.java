/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;

import host.Host;

/** Calls a service of another HR app by name: one branch per service method the module calls, answered from the run. */
public class HRMServiceHelper {
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        String method = appId + "." + serviceName + "." + methodName;
        if ("hrcs.IHRCSBizDataPermissionService.getAuthorizedAdminOrgSet".equals(method)) {
            return authorizedAdminOrgSet((Long) params[0], (String) params[2], (String) params[3]);
        }
        if ("hrcs.IHRCSBizDataPermissionService.getUserAdminOrgsF7WithSub".equals(method)) {
            return userAdminOrgsWithSub((Long) params[0], (String) params[2], (String) params[3]);
        }
        if ("hrcs.IHRCSDataPermissionService.getDataRuleForBdProp".equals(method)) {
            // the run's data holds no data rules: no rule narrows a base data field
            return null;
        }
        if (host.PersonServices.serves(method)) {
            return host.PersonServices.invoke(method, params);
        }
        throw new KDBizException("no such service: " + method);
    }

    /** The admin orgs of the user's grants of the item on the entity: all, when one grant says "all". */
    private static AuthorizedOrgResult authorizedAdminOrgSet(long userId, String entityNum, String permItemId) {
        List<Long> orgs = Host.current().grantedOrgs(userId, entityNum, permItemId);
        return new AuthorizedOrgResult(orgs == null, orgs == null ? new ArrayList<>() : orgs);
    }

    /** As authorizedAdminOrgSet, each org with its sub-orgs, found by its structure long number. */
    private static AuthorizedOrgResultWithSub userAdminOrgsWithSub(long userId, String entityNum, String permItemId) {
        List<Long> orgs = Host.current().grantedOrgs(userId, entityNum, permItemId);
        List<OrgSubInfo> withSub = new ArrayList<>();
        for (Long org : orgs == null ? List.<Long>of() : orgs) {
            Map<String, Object> row = Host.current().store().row("haos_adminorghr", org);
            withSub.add(new OrgSubInfo(org, true, row == null ? null : (String) row.get("structlongnumber")));
        }
        return new AuthorizedOrgResultWithSub(orgs == null, withSub);
    }

    /** A service of an HR app by name, as invokeHRMPService answers it. */
    public static Object invokeHRService(String appId, String serviceName, String methodName, Object[] params) {
        return invokeHRMPService(appId, serviceName, methodName, params);
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName) {
        return invokeHRMPService(appId, serviceName, methodName, new Object[0]);
    }

    /** A service of an app of another cloud: answered as invokeHRMPService answers the app's services. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return invokeHRMPService(appId, serviceName, methodName, params);
    }
}
