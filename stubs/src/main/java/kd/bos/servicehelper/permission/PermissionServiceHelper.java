/* Stand-in of the host platform, for running the module here. */
package kd.bos.servicehelper.permission;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.permission.api.HasPermOrgResult;

import host.Host;

/** Permissions of the run's user, as the run file grants them. */
public class PermissionServiceHelper {
    public static boolean isSuperUser(long userId) {
        return userId == Host.current().userId() && Host.current().superUser();
    }

    /** Whether the user holds the permission item on the entity (of the app). */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return isSuperUser(userId) || userId == Host.current().userId() && Host.current().permissions().stream()
                .map(JSONObject.class::cast)
                .anyMatch(perm -> entityNum.equals(perm.getString("entity")) && permItemId.equals(perm.getString("item")));
    }

    /** The orgs in which the user holds the permission item on the entity: all for a super user or an "all" grant. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = isSuperUser(userId) ? null : Host.current().grantedOrgs(userId, entityNum, permItemId);
        return new HasPermOrgResult(orgs == null, orgs == null ? List.of() : orgs);
    }

    /** Whether the user may view the entity: the view permission item "47150e89000000ac". */
    public static boolean hasViewPermission(long userId, String appId, String entityNum) {
        return checkPermission(userId, appId, entityNum, "47150e89000000ac");
    }
}
