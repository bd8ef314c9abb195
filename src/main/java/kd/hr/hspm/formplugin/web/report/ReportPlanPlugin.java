/*
 * Backs the edit form for a report plan. When a new plan opens, it fills in default values. Before
 * a save, it blocks a plan name that is already used within the same type. After a save, delete or
 * cancel succeeds, it passes the result to the parent view. Save writes the plan id into the
 * parent's page cache under CACHE_SELECTID, while cancel and delete remove that key. Each path
 * then refreshes the parent and sends its actions through this view, and subclasses can add
 * save-time work by overriding handleOtherSave.
 */
package kd.hr.hspm.formplugin.web.report;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hspm.business.domian.repository.ReportPlanRepository;
import kd.hr.hspm.formplugin.web.report.helper.ReportDisplayHelper;

/*
* @Description: 方案基础设置
*/
public class ReportPlanPlugin extends HRDataBaseEdit {

    /**
     * Key in the parent view's page cache: a successful save writes the saved plan's id as a
     * string here, and cancel or delete clears it.
     */
    private static final String CACHE_SELECTID = "cache_selectid";

    /**
     * Operation key for the close or return button, handled together with delete in
     * afterDoOperation.
     */
    private static final String OP_CANCEL = "donothing_cancel";



    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Defaults are applied only when the form opens in add-new status, so existing plans keep
        // their stored person and type.
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            IFormView view = this.getView();
            IDataModel dataModel = this.getModel();
            // 编辑人默认当前人
            dataModel.setValue("person", RequestContext.get().getCurrUserId());
            // 表单类型解析
            String type = (String) view.getFormShowParameter().getCustomParam("type");
            // The custom parameter only decides whether a type is set; the stored value comes from
            // ReportDisplayHelper.getType rather than the raw string.
            if (!HRStringUtils.isEmpty(type)) {
                dataModel.setValue("type", ReportDisplayHelper.getType(view));
            }
            // Resets the changed flag after the defaults are set, so those values alone do not
            // mark the form as modified.
            dataModel.setDataChanged(false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        if ("save".equals(key)) {
            final IDataModel model = this.getModel();
            OrmLocaleValue newName = (OrmLocaleValue) model.getValue("name");
            String name = newName.getLocaleValue();
            // A blank name skips the duplicate-name check, and the save continues without being
            // cancelled here.
            if (HRStringUtils.isEmpty(name)) {
                return;
            }
            Long id = (Long) model.getValue("id");
            // Checks the name within the plan's current type and passes the record's own id along;
            // a match shows a tip and cancels the save.
            if (ReportPlanRepository.isExist(model.getDataEntity().getString("type"), name, id)) {
                this.getView().showTipNotification(ResManager.loadKDString("方案名称重复，请重新输入。", "ReportPlanPlugin_0", "hr-hspm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 操作异常返回
        if (args.getOperationResult() != null && !args.getOperationResult().isSuccess()) {
            return;
        }
        String key = args.getOperateKey();
        // 点击保存按钮
        handleSave(args, key);
        // 点击删除方案
        handleDelete(args, key);
        // 点击关闭或者返回
        if (OP_CANCEL.equals(key) || "delete".equals(key)) {
            IFormView parentView = getView().getParentView();
            if (null != parentView) {
                parentView.getPageCache().remove(CACHE_SELECTID);
                parentView.updateView();
                getView().sendFormAction(parentView);
            }
        }

    }

    private void handleSave(AfterDoOperationEventArgs args, String key) {
        if ("save".equals(key)) {
            DynamicObject dy = getModel().getDataEntity();
            Long id = dy.getLong("id");
            final IFormView view = this.getView();
            IFormView parentView = view.getParentView();
            HRPageCache pageCache = new HRPageCache(parentView);
            // Writes the id under the same cache key that the cancel and delete branch removes.
            pageCache.put(CACHE_SELECTID, String.valueOf(id));
            // 点击保存保存框提示
            handleOtherSave();
            // Turns off the operation's default message so that only the success tip shown on the
            // parent view appears.
            args.getOperationResult().setShowMessage(false);
            parentView.showSuccessNotification(ResManager.loadKDString("保存成功", "ReportDisplayEntryPlugin_8", "hr-hspm-formplugin", new Object[0]));

            parentView.updateView();
            // Sends the parent view's actions through this view's response so the parent's refresh
            // and notification reach the client.
            getView().sendFormAction(parentView);
        }
    }

    private void handleDelete(AfterDoOperationEventArgs args, String key) {
        if ("delete".equals(key)) {
            // 点击删除框提示
            IFormView parentView = getView().getParentView();
            args.getOperationResult().setShowMessage(false);
            parentView.showSuccessNotification(ResManager.loadKDString("删除成功", "ReportDisplayEntryPlugin_9", "hr-hspm-formplugin", new Object[0]));
            parentView.updateView();
            getView().sendFormAction(parentView);
        }
    }

    /**
     * Empty hook that handleSave calls after the id is cached and before the success tip; a
     * subclass can override it to add save-time work.
     */
    protected void handleOtherSave() {
    }

}
