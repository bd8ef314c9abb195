/*
 * List plugin for report plans that opens the plan configuration form as a modal dialog. The add
 * panel, label and icon open it with op_type "new", and a click on a row's name link opens it with
 * "modify" and the focused row's id. The list's "type" parameter is passed on, defaulting to the
 * EMP report type when empty. The list refreshes after the dialog closes.
 */
package kd.hr.hspm.formplugin.web.report;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sdk.hr.hspm.common.enums.ReportTypeEnum;

public class ReportPlanF7Plugin extends HRDataBaseList {
    /**
     * 页面操作类型
     */
    private static final String OP_TYPE = "op_type";
    /*------------新增panel定义--------------------*/
    private static final String ADD_PANEL = "add_panel";
    private static final String ADD_LABEL = "add_label";
    private static final String ADD_VECTOR = "add_vector";



    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners(ADD_PANEL, ADD_LABEL, ADD_VECTOR);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (ADD_PANEL.equals(key) || ADD_LABEL.equals(key) || ADD_VECTOR.equals(key)) {
            showFormView("new");
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 编辑
        if ("name".equals(args.getFieldName())) {
            // Cancelling the default link handling leaves the modal configuration form as the only
            // thing that opens.
            args.setCancel(true);
            showFormView("modify");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The list is refreshed on every close callback, whatever its action id, so new and edited
        // plans show up.
        this.getView().invokeOperation("refresh");
    }


    private void showFormView(String opType) {
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        // An empty type falls back to the EMP report type, so the configuration form always gets
        // one.
        if (HRStringUtils.isEmpty(type)) {
            type = ReportTypeEnum.EMP.getType();
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hspm_reportplanconfig");
        showParameter.setCustomParam("type", type);
        showParameter.setCustomParam(OP_TYPE, opType);
        // Only the "modify" path passes the focused row's id; the configuration form uses it as
        // the first selection.
        if (!"new".equals(opType)) {
            showParameter.setCustomParam("id", HRJSONUtils.getLongValOfCustomParam(getFocusRowPkId()));
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "cloce_callback_f7"));
        this.getView().showForm(showParameter);
    }
}
