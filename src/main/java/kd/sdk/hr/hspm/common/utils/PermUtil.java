/*
 * Checks a permission item for the current request user against the fixed app hspm through
 * PermissionServiceHelper; CommonUtil's two-argument hasPerm calls this.
 */
package kd.sdk.hr.hspm.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限工具
 */
public class PermUtil {

    /**
     * 人事档案应用
     */
    private static final String APP_HSPM = "hspm";

    /**
     * 当前用户是否拥有实体的权限项
     *
     * @param entityNum  实体标识
     * @param permItemId 权限项
     */
    public static boolean hasPerm(String entityNum, String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), APP_HSPM, entityNum, permItemId);
    }
}
