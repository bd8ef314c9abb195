/*
 * Mobile page shown after an information-group application is submitted, with two buttons.
 * "backhome" refreshes the parent view and closes this page. "viewrecord" checks a permission
 * unless the parent came from "hss_businessoffice". It then opens a floating, read-only mobile
 * list of "hspm_infoapproval" records filtered to the person id passed in "person". Both buttons
 * do nothing when there is no parent view.
 */
package kd.hr.hspm.formplugin.web.approval;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.sdk.hr.hspm.common.utils.CommonUtil;

/**
 * 信息组申请提交成功后跳转页
 */
public class SubmitSuccessPlugin extends AbstractMobFormPlugin {

    private static final String BACK_HOME = "backhome";
    private static final String VIEW_RECORD = "viewrecord";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        addClickListeners(BACK_HOME, VIEW_RECORD);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (BACK_HOME.equals(source.getKey())) {
            if(getView().getParentView() != null) {
                // 刷新父视图并推送指令，关闭当前视图
                getView().getParentView().updateView();
                // Sends the parent's pending refresh to the client before this view is closed.
                getView().getParentView().sendFormAction(getView().getParentView());
                getView().close();
            }
        } else if (VIEW_RECORD.equals(source.getKey())){
            if(getView().getParentView() != null) {
                // True when the parent view was itself opened from "hss_businessoffice"; that case
                // skips the permission check.
                boolean isOldHss = "hss_businessoffice"
                        .equals(getView().getParentView().getFormShowParameter().getParentFormId());
                // 非经典版需验权，经典版不校验
                if(!isOldHss && !CommonUtil.hasPerm("hspm_infoapproval", "47150e89000000ac", "hssc",
                        getView())) {
                    getView().showErrorNotification(HRBaseUtils.getNoPermMsg());
                    return;
                }
                MobileListShowParameter showParameter = new MobileListShowParameter();
                showParameter.setFormId("bos_moblist");
                showParameter.setBillFormId("hspm_infoapproval");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                showParameter.setStatus(OperationStatus.VIEW);
                // A missing "person" parameter yields a filter person = null.
                Long personid = (Long) getView().getFormShowParameter().getCustomParam("person");
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.getQFilters().add(new QFilter("person", "=", personid));
                showParameter.setListFilterParameter(listFilterParameter);
                // The list opens without its own rights check, so the hasPerm call above is the
                // only check, and it is skipped for the classic parent.
                showParameter.setHasRight(true);
                getView().showForm(showParameter);
            }
        }
    }
}
