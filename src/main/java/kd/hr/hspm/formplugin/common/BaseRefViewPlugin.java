/*
 * Puts the bound form into view status after data binding, unless it has no parent view or parent
 * show parameter, or its parent is the form designer, the template tree list or a list. In view
 * status both the show parameter status and, for BaseView instances, the bill status are set to
 * VIEW.
 */
package kd.hr.hspm.formplugin.common;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.base.BaseView;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 通用基础表单插件：父页面不是表单设计器、模板树列表或列表时，将当前页面置为查看状态
 */
public class BaseRefViewPlugin extends HRDynamicFormBasePlugin {

    private static final String IDE_FORMDESIGNER = "ide_formdesigner";
    private static final String BOS_TEMPLATETREELIST = "bos_templatetreelist";
    private static final String BOS_LIST = "bos_list";

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 检查是否有父视图并且父视图有显示参数
        if (getView().getParentView() == null || getView().getParentView().getFormShowParameter() == null) {
            return;
        }

        String formId = getView().getParentView().getFormShowParameter().getFormId();
        // Any other parent form id, including null, reaches the view branch, because each constant
        // is the receiver of equals.
        if (!IDE_FORMDESIGNER.equals(formId) && !BOS_TEMPLATETREELIST.equals(formId) && !BOS_LIST.equals(formId)) {
            // 设置显示参数的状态为VIEW
            getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            // 检查当前视图是否是BaseView类型
            if (getView() instanceof BaseView) {
                BaseView baseView = (BaseView) getView();
                // 设置单据状态为VIEW
                baseView.setBillStatus(BillOperationStatus.VIEW);
            }
        }
    }
}
