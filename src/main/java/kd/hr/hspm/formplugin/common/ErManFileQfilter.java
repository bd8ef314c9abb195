/*
 * Static permission helpers for the roster query form hspm_erfilequery. Each helper passes the
 * current user id, a fixed id string and the PERMITEM_ID permission item. The field-dimension
 * result, the data-rule filter and the admin-org result are fetched by name from hrcs services
 * through HRMServiceHelper.invokeBizService, so method names and argument order must match those
 * services. The org filter and the view check call PermissionServiceHelper directly, and callers
 * combine the returned QFilters themselves.
 */
package kd.hr.hspm.formplugin.common;

import java.util.Collections;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;

@Deprecated
public class ErManFileQfilter {

	private static final String FORM_ID = "hspm_erfilequery";

	private static final String PERMITEM_ID = "47150e89000000ac";

	/**
	 * 获取人员信息输出字段权限控制范围
	 * 
	 * @param entityName     主界面实体编码
	 * @param permEntityName 权限实体编码
	 * @return 维度值结果
	 */
	public static DimValueResult getFieldMapQFilter(String entityName, String permEntityName) {
		// Argument order is user, fixed id, caller's entity, permission item, permission entity.
		// The result is cast, so a service returning another type throws ClassCastException here.
		return (DimValueResult) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSBizDataPermissionService", "getEntityDimValue",
				new Object[] { RequestContext.get().getCurrUserId(), "1WXBPN7+OHJZ", entityName, PERMITEM_ID, permEntityName });
	}

	/**
	 * 人员信息花名册权限控制，人员范围权限和维度权限
	 * return qFilter
	 */
	public static QFilter getPermQFilter() {
		// FORM_ID is passed as the entity and an empty map as the last argument. If null comes
		// back, the caller has no rule filter to add.
		return (QFilter) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSDataPermissionService", "getDataRule",
				new Object[] { RequestContext.get().getCurrUserId(), "1WXBPN7+OHJZ", FORM_ID, PERMITEM_ID, Collections.emptyMap() });
	}

	/**
	 * 人员信息花名册管理组织范围权限控制
	 * return qFilter
	 */
	public static QFilter getOrgPermQfilter() {
		QFilter qFilter = null;
		HasPermOrgResult authorizedOrg = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "1WXBPN7+OHJZ", FORM_ID, PERMITEM_ID);
		// 设置管理组织权限范围
		if (!(Objects.nonNull(authorizedOrg)) || authorizedOrg.hasAllOrgPerm()) {
			return qFilter;
		}
		// Otherwise the org field is limited to the org ids the permission service reports as
		// permitted.
		qFilter = new QFilter("org", QCP.in, authorizedOrg.getHasPermOrgs());
		return qFilter;
	}

	public static boolean hasPermission() {
		return PermissionServiceHelper.hasViewPermission(RequestContext.get().getCurrUserId(), "1WXBPN7+OHJZ", FORM_ID);
	}

	public static AuthorizedOrgResult getAdminOrgAuth(String entityName, String permEntityName) {
		// Takes the same arguments as getFieldMapQFilter, plus a trailing true that is passed
		// through to getAuthorizedAdminOrgsF7.
		return (AuthorizedOrgResult) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgsF7",
				new Object[] { RequestContext.get().getCurrUserId(), "1WXBPN7+OHJZ", entityName, PERMITEM_ID, permEntityName, true });
	}
}
