/*
 * Limits the person F7 picker on this form to persons in admin orgs the current user is authorized
 * for. The plugin registers itself on the "person" field; before selection opens, a non-super
 * user's authorized org set is fetched from the hrcs permission service. An "in" filter on the
 * position relation's admin org is added unless that result grants all orgs.
 */
package kd.hr.hspm.formplugin.web.infoclassify.basic;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 人员F7字段使用的basedataedit控件
 */
@Deprecated
public class PersonF7RoleEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Form name passed to the permission service when it is asked for authorized orgs.
     */
    private static final String HR_PERSON_CONTROL_NAME = "hrpi_personf7query";

    /**
     * Sent to the permission service and reused as the field of the added filter.
     */
    private static final String HR_PERSON_FIELD_NAME = "hrpi_empposorgrel.adminorg";

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Forms without a "person" control are skipped, so no listener is registered on them.
        BasedataEdit basedataEdit = (BasedataEdit)getControl("person");
        if (basedataEdit != null) {
            // 添加人员F7选择前的过滤
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        beforeF7SelectEvent.getSource();
        // Only the "person" field is filtered; other fields with this listener pass through
        // unchanged.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // 获取当前用户ID
        long userId = RequestContext.get().getCurrUserId();

        // The business app id comes from the form's show parameter and is sent with the user id to
        // the permission service.
        String bizAppId = ShowFormHelper.getBizAppId(getView().getFormShowParameter());
        // 权限项
        String permItemId = "47150e89000000ac";

        // 人员选择
        if (StringUtils.equals(fieldKey, "person")) {
            // 非超级管理员用户
            if (!PermissionServiceHelper.isSuperUser(userId)) {
                // Remote call to the hrcs permission service with the user, app, form name,
                // permission item and org field; its result is cast to AuthorizedOrgResult.
                AuthorizedOrgResult authorizedOrgResult = (AuthorizedOrgResult)HRMServiceHelper
                    .invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgSet",
                        new Object[] {userId, bizAppId, HR_PERSON_CONTROL_NAME, permItemId, HR_PERSON_FIELD_NAME});
                if (authorizedOrgResult.isHasAllOrgPerm()) {
                    // With permission on every org, no filter is added and all persons stay
                    // selectable.
                    return;
                }
                // Otherwise selection is limited to persons whose position relation's admin org is
                // in the authorized set.
                beforeF7SelectEvent.addCustomQFilter(new QFilter(HR_PERSON_FIELD_NAME, "in", authorizedOrgResult.getHasPermOrgs()));
            }
        }
    }
}
