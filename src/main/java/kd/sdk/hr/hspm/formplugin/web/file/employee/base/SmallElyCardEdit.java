/*
 * PC small-card base that builds on the mobile card's querying, drawing and deletion. It adds the
 * group name as the form caption and, optionally, as the card title, a per-label style hook, a
 * record lock around deletion, and a modal detail dialog. preOpenForm stores tabList, and
 * showDetail later reads it, so the form must have been opened through preOpenForm before details
 * are shown.
 */
package kd.sdk.hr.hspm.formplugin.web.file.employee.base;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hspm.formplugin.web.mobile.schedule.base.AbstractMobCardEdit;
import kd.sdk.hr.hspm.business.helper.CardDrawElyMobHelper;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;

/**
 * PC 员工档案小卡片基类：沿用卡片的查询、待生效值覆盖、绘制与删除，
 * 加上分组名做标题、每个标签的样式钩子、删除时的互斥锁和 PC 详情弹窗。
 */
public class SmallElyCardEdit extends AbstractMobCardEdit {

    /**
     * PC 的页面参数：标题取分组名
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs eventArgs) {
        // tabList is kept and reused later by showDetail when the dialog parameters are built.
        tabList = ParamAnalysisUtil.getParams(eventArgs.getFormShowParameter());
        if (tabList != null && tabList.get("groupname") != null) {
            eventArgs.getFormShowParameter().setCaption(tabList.get("groupname").toString());
        }
    }

    /**
     * 默认最新的在前
     */
    @Override
    protected String getOrderBys(String tableName) {
        return "createtime desc";
    }

    protected boolean hasEditOperate() {
        // Returns false by default, so the cards cannot be clicked into detail unless a subclass
        // turns this on.
        return false;
    }

    /**
     * 可修改时点击卡片进入详情
     */
    @Override
    protected boolean enableEnterDetail() {
        return hasEditOperate();
    }

    /**
     * 为真时卡片以分组名为标题
     */
    protected boolean isgroupNameTitle() {
        return false;
    }

    /**
     * 修改标签样式，卡片上每个标签都会经过
     */
    protected void changeLabelStyle(LabelAp labelAp) {
    }

    @Override
    protected void changeLabel(LabelAp labelAp) {
        // Sends the superclass's label hook into changeLabelStyle, so one override styles every
        // label.
        changeLabelStyle(labelAp);
    }

    /**
     * 页签配置（页面参数 params）
     */
    public Map<String, Object> getMultiViewConfig(IFormView view) {
        return ParamAnalysisUtil.getParams(view.getFormShowParameter());
    }

    @Override
    protected FlexPanelAp drawCard(Map<String, Object> group, List<Map<String, String>> dataList, int index, boolean margin) {
        FlexPanelAp cardAp = super.drawCard(group, dataList, index, margin);
        if (isgroupNameTitle()) {
            // 卡片 -> 可点击区域 -> 卡片内容，分组名放在内容的第一行
            FlexPanelAp cardContentAp = (FlexPanelAp) ((FlexPanelAp) cardAp.getItems().get(0)).getItems().get(0);
            LabelAp titleAp = new HRLabelAp.Builder("grouptitle" + CardDrawElyMobHelper.getDataId(dataList.get(index)))
                    .setName(String.valueOf(group.get("gname"))).setFontSize(16).setForeColor("#212121").build();
            changeLabelStyle(titleAp);
            // Inserted at position 0 so the group name comes before every field of the card.
            cardContentAp.getItems().add(0, titleAp);
        }
        return cardAp;
    }

    /**
     * 删除前锁定该记录，删除结束（或取消、拒绝）时释放
     */
    @Override
    public void click(EventObject evt) {
        // Only labels whose key starts with "del" take the lock. Other clicks go straight to the
        // superclass.
        if (evt.getSource() instanceof Label && ((Label) evt.getSource()).getKey().startsWith("del")) {
            String[] delKey = getDelKey(((Label) evt.getSource()).getKey());
            StringBuilder errMsg = new StringBuilder();
            // The third part of the delete key is used as the record id for the lock. If the lock
            // cannot be taken, the error is shown and the delete never starts.
            if (!MutexHelper.require(getView(), getView().getFormShowParameter().getFormId(), delKey[2], "do_edit", true, errMsg)) {
                getView().showErrorNotification(errMsg.toString());
                return;
            }
        }
        super.click(evt);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        // The lock is released for any callback whose id starts with "del", whether the user
        // confirmed or cancelled.
        if (key != null && key.startsWith("del")) {
            MutexHelper.release(getView());
        }
    }

    /**
     * PC 详情弹窗：当前页签分组的弹窗表单，页签配置只带该分组，带 pkid 与 cus_status
     */
    @Override
    protected void showDetail(String pkId, OperationStatus status) {
        List<Map<String, Object>> groups = ParamAnalysisUtil.getGroups(tabList);
        String curTabKey = getPageCache().get("curTabKey");
        // With no current tab, the first group is used. Otherwise the group whose gname matches
        // it, ignoring case, is used, and the first group is the fallback when none matches, so
        // groups must not be empty.
        Map<String, Object> group = groups.stream()
                .filter(val -> curTabKey == null || curTabKey.equalsIgnoreCase((String) val.get("gname")))
                .findFirst().orElse(groups.get(0));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(ParamAnalysisUtil.getDialogPageNumber(ParamAnalysisUtil.getFields(group)));
        // Copies the parent form's custom parameters, and the lines below then override params,
        // pkid and cus_status.
        showParameter.setCustomParams(getView().getFormShowParameter().getCustomParams());
        // Works on a copy of tabList, so narrowing the groups to the chosen one does not change
        // this form's configuration.
        Map<String, Object> params = new HashMap<>(tabList);
        params.put("groups", Collections.singletonList(group));
        showParameter.setCustomParam("params", SerializationUtils.toJsonString(params));
        showParameter.setCustomParam("pkid", pkId);
        // Any status other than ADDNEW, VIEW included, opens the dialog as cus_edit.
        showParameter.setCustomParam("cus_status", OperationStatus.ADDNEW == status ? "cus_addnew" : "cus_edit");
        showParameter.setCaption(String.valueOf(tabList.get("groupname")));
        showParameter.setStatus(status);
        getView().showForm(showParameter);
    }
}
