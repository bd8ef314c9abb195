/*
 * Narrows an HR file list to current-version, active records whose position relation is primary,
 * and pins and shows a fixed set of person and position columns. It switches between two modes on
 * the "initbatch" form parameter: without it, only working, activated main-file staff are listed;
 * with it, the list is limited to that batch and five buttons are hidden. Toolbar clicks and
 * operations are mapped through the list-operate enum to protected hook methods, whose default
 * versions throw and must be overridden by subclasses. Deleting goes through a confirm dialog:
 * beforeItemClick shows it, confirmCallBack receives the answer, and doOperateForListBtnDelete
 * runs the delete and refreshes. Import opens a start page whose close callback, handled in
 * closedCallBack, refreshes the list.
 */
package kd.hr.hspm.formplugin.web.infoclassify.basic;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ListVisible;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.helper.CommonQFilterHelper;
import kd.sdk.hr.hspm.common.dto.InfoClassifyEntityKeyDTO;
import kd.sdk.hr.hspm.common.enums.InfoClassifyFormOperateEnum;
import kd.sdk.hr.hspm.common.enums.InfoClassifyListOperateEnum;
import kd.sdk.hr.hspm.common.utils.InfoClassifyOpenWindowUtil;
import kd.sdk.hr.hspm.common.utils.PermUtil;

/**
 * @Description 信息分类列表插件基类
 */
@Deprecated
public class InfoClassifyListPlugin extends InfoClassifyQueryListPlugin {

    /**
     * Callback id shared by the confirm dialog opened in beforeItemClick and the check in
     * confirmCallBack; both must use this same value or a Yes answer is never routed to the
     * delete.
     */
    private static final String LISTBTNDELETECONFIRMCALLBACKID = "ListBtnDeleteConfirmCallBack";

    //批量导出
    private static final String BUTTON_EXPORTLIST = "exportlist";

    //导入
    private static final String BUTTON_IMPORDATA = "importdata";

    /**
     * Buttons hidden by beforeBindData in init-batch mode; Arrays.asList gives a fixed-size list,
     * so it cannot be added to at runtime.
     */
    private static final List<String> INIT_INVISIBLE_BUTTONLIST = Arrays.asList("new", "delete", "close", BUTTON_EXPORTLIST, BUTTON_IMPORDATA);

    private static final Log LOGGER = LogFactory.getLog(InfoClassifyListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // Custom filters are appended to the event's own filter list and the sort field is set
        // before super.setFilter runs, so the parent sees the narrowed query; by default the list
        // is sorted by "person".
        List<QFilter> customFilterList = getCustomFilter();
        setFilterEvent.getQFilters().addAll(customFilterList);
        String orderBy = getCustomOrderBy();
        setFilterEvent.setOrderBy(orderBy);
        super.setFilter(setFilterEvent);
    }

    /**
     * 获取自定义过滤条件
     *
     * @return 数据集合
     */
    protected List<QFilter> getCustomFilter() {
        List<QFilter> customFilterList = new ArrayList<>();
        // The presence of this parameter picks the filter set: when it is empty, working state,
        // main file type, active position relation and init status 2 are added; otherwise the init
        // file type and an equality on the batch id are added.
        String initbatch = (String) this.getView().getFormShowParameter().getCustomParam("initbatch");
        // The four filters above the branch apply in both modes.
        customFilterList.add(new QFilter("iscurrentversion", "=", "1"));
        customFilterList.add(new QFilter("datastatus", "=", "1"));
        // 增加主职任职经历为主职
        customFilterList.add(new QFilter("hrpi_empposorgrel.isprimary", "=", "1"));
        // 增加有效档案
        customFilterList.add(new QFilter("hspm_ermanfile.businessstatus", "=", "1"));
        // 增加初始化批次的过滤
        if (HRObjectUtils.isEmpty(initbatch)) {
            // 增加在职在岗的过滤
            customFilterList.add(CommonQFilterHelper.getLaborrelstatusWorkingState("hrpi_empentrel.laborrelstatus"));
            // 增加档案类型 员工档案
            customFilterList.add(CommonQFilterHelper.getErfiletypeMainErfiletypeassign("hspm_ermanfile.filetype"));
            // 增加人员有效
            customFilterList.add(new QFilter("hrpi_empposorgrel.businessstatus", "=", "1"));
            // 增加初始化已激活
            customFilterList.add(new QFilter("initstatus", "=", "2"));
        } else {
            // 增加基础档案类型客户品项可配置的档案类型
            customFilterList.add(CommonQFilterHelper.getErfiletypeInitErfiletypeassign("hspm_ermanfile.filetype"));
            // The batch id arrives as a String and is parsed here, so "1001" becomes 1001L; a
            // non-numeric value makes Long.valueOf throw NumberFormatException.
            customFilterList.add(new QFilter("initbatch", "=", Long.valueOf(initbatch)));
        }
        // A new list is built on every call, so subclasses may override and extend it without
        // affecting other views.
        return customFilterList;
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Reads the same parameter as getCustomFilter, so the hidden buttons match the init-batch
        // filter mode.
        String initbatch = (String) this.getView().getFormShowParameter().getCustomParam("initbatch");

        if (!HRObjectUtils.isEmpty(initbatch)) {
            INIT_INVISIBLE_BUTTONLIST.forEach(button -> getView().setVisible(false, button));
        }
    }

    /**
     * 获取导出过滤条件
     */
    protected List<String> getExportInitQFilterStr() {
        // Export reuses the parent's filter strings; subclasses can override this to export with
        // different conditions.
        return getQFilterStr();
    }


    /**
     * Default sort field passed to setFilterEvent.setOrderBy; override to change the list order.
     */
    protected String getCustomOrderBy() {
        return "person";
    }

    /**
     * Builds the default list first, lets the subclass hook edit it in place, and only then
     * applies it; any key the hook adds must exist as a list column.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        //固定列
        List<String> fixedColumnList = initDefaultFixedColumnList();

        //子类可自定义固定列
        customerFixedColumnList(fixedColumnList);

        // 固定头列
        fixedColumnList.forEach(column -> args.getListColumn(column)
                .setFixed(true)
        );

        //可见列
        List<String> visibleColumnList = initVisibleColumnList();
        //子类可自定义可见列
        customerVisibleColumnList(visibleColumnList);

        // Every column left in the list after the hook is given the LOOKUP visibility value.
        visibleColumnList.forEach(column -> args.getListColumn(column)
                .setVisible(ListVisible.LOOKUP.getVisible())
        );

    }

    /**
     * Returns a fresh mutable ArrayList so customerFixedColumnList can add or remove entries; by
     * default the headshot, name and number columns stay pinned while scrolling.
     */
    protected List<String> initDefaultFixedColumnList() {
        List<String> fixedColumnList = new ArrayList<>();
        fixedColumnList.add("hrpi_person.headsculpture");
        fixedColumnList.add("hrpi_person.name");
        fixedColumnList.add("hrpi_person.number");
        return fixedColumnList;
    }

    /**
     * Empty hook; subclasses change the fixed columns by mutating the passed list rather than
     * returning a new one.
     */
    protected void customerFixedColumnList(List<String> fixedColumnList) {

    }

    /**
     * Mutable list of position, organization and labour relation columns, handed next to
     * customerVisibleColumnList for in-place changes.
     */
    protected List<String> initVisibleColumnList() {
        List<String> visibleColumnList = new ArrayList<>();
        visibleColumnList.add("hspm_ermanfile.affiliateadminorg.name");
        visibleColumnList.add("hspm_ermanfile.empgroup.name");
        visibleColumnList.add("hrpi_empposorgrel.apositiontype");
        visibleColumnList.add("hrpi_empposorgrel.position.name");
        // 标准职务
        visibleColumnList.add("hrpi_empposorgrel.stdposition.name");
        visibleColumnList.add("hrpi_empposorgrel.job.name");
        visibleColumnList.add("hrpi_empposorgrel.isprimary");
        visibleColumnList.add("hrpi_empentrel.laborreltype.name");
        visibleColumnList.add("hrpi_empentrel.laborrelstatus.name");
        return visibleColumnList;
    }

    /**
     * Empty hook; edits must be made to the passed list itself.
     */
    protected void customerVisibleColumnList(List<String> visibleColumnList) {

    }

    /**
     * 按钮事件
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        IListView listView = (IListView) getView();
        String itemKey = evt.getItemKey();
        // The entity mapping is resolved from the list's bill form id; its query key is what the
        // delete permission is checked against.
        InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO = InfoClassifyEntityKeyDTO.getEntityKeyEnumByListKey(listView.getBillFormId());

        InfoClassifyListOperateEnum operateKeyEnum = InfoClassifyListOperateEnum.getInfoClassifyListOperateEnumByOperateKey(itemKey);
        // Item keys that do not map to a list-operate enum value return here and are left to the
        // framework.
        if (HRObjectUtils.isEmpty(operateKeyEnum)) {
            return;
        }

        switch (operateKeyEnum) {
            case LIST_BTN_CLOSE:
                // Close shuts the view two levels above the list, then sends the pending action
                // through the list view so the client receives it.
                IFormView parentView = listView.getParentView().getParentView();
                parentView.close();
                listView.sendFormAction(parentView);
                break;
            case LIST_BTN_DELETE:
                // Delete is handled only when the user holds this permission item on the query
                // key; without it the click is not cancelled and proceeds normally.
                if(PermUtil.hasPerm(infoClassifyEntityKeyDTO.getQueryKey(), "4715e1f1000000ac")) {
                    ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                    if (selectedRows.isEmpty()) {
                        // Empty selection only shows a tip; the click is still cancelled below.
                        getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AbstractListView_0", "bos-form-mvc"));
                    } else {
                        // Ties the dialog's answer to this plugin under the delete callback id, so
                        // confirmCallBack receives it.
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(LISTBTNDELETECONFIRMCALLBACKID, this);
                        if (!selectedRows.isEmpty()) {
                            // The first placeholder is the selected-row count and the second a
                            // line separator; with 3 rows selected the text reads "...（选中条数：3），"
                            // then a line break and "。", followed by the appended question.
                            String message = MessageFormat.format(
                                    ResManager.loadKDString("删除选中的记录后将无法恢复（选中条数：{0}），{1}。", "InfoClassifyListPlugin_4", "hr-hspm-formplugin")
                                    , selectedRows.size(), System.lineSeparator());
                            String confirmMsg = ResManager.loadKDString("确定要删除该记录吗？", "InfoClassifyListPlugin_5", "hr-hspm-formplugin");
                            getView().showConfirm(message + confirmMsg, MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks);
                        }
                    }
                    // Cancelling stops the default delete in both branches; records are removed
                    // only after the user answers Yes.
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The parent first sets "byList" to true on every operation; the export case below
        // overwrites it.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        IListView listView = (IListView) getView();
        String operateKey = formOperate.getOperateKey();
        InfoClassifyEntityKeyDTO entityKeyEnum = InfoClassifyEntityKeyDTO.getEntityKeyEnumByListKey(listView.getBillFormId());
        InfoClassifyListOperateEnum operateKeyEnum = InfoClassifyListOperateEnum.getInfoClassifyListOperateEnumByOperateKey(operateKey);
        // Operation keys that have no enum value return without further handling.
        if (HRObjectUtils.isEmpty(operateKeyEnum)) {
            return;
        }

        switch (operateKeyEnum) {
            case LIST_BTN_NEW:
                // The default operation is cancelled and the hook takes over; the base hook
                // throws, so a subclass must override it for New to work.
                args.setCancel(true);
                beforeDoOperateForListBtnNew(args, entityKeyEnum);
                break;
            case LIST_BTN_HISINFO:
                // History works on the single focused row. More than one selected row is rejected,
                // and the operation cancelled, before the row id is read.
                if (listView.getSelectedRows().size() > 1) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("一次只能操作一条数据。", "InfoClassifyListPlugin_2", "hr-hspm-formplugin")
                    );
                    args.setCancel(true);
                    return;
                }
                // With zero or one selected row, the focused row's primary key is used as the
                // record id.
                Long pkId = (Long) listView.getFocusRowPkId();
                beforeDoOperateForListBtnHisinfo(args, pkId, entityKeyEnum);
                break;
            case LIST_BTN_EXPORTLIST:
            case LIST_BTN_EXPORTLIST_EXPT:
                FormOperate operate = (FormOperate) args.getSource();
                Map<String, Object> parameter = operate.getParameter();
                // Because super.beforeDoOperation already ran, this FALSE replaces the parent's
                // true for both export keys.
                parameter.put("byList", Boolean.FALSE);
                operate.setParameter(parameter);
                break;
            case LIST_BTN_IMPORT:
                // Import is cancelled and replaced by opening the import start page.
                args.setCancel(true);
                beforeDoOperateForListBtnImport(args, entityKeyEnum);
                break;

            default:
                break;
        }
    }

    /**
     * 新增
     *
     * @param args                     参数
     * @param infoClassifyEntityKeyDTO 信息分类关联
     */
    protected void beforeDoOperateForListBtnNew(BeforeDoOperationEventArgs args, InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO) {
        // Default throws a business exception; subclasses supply the real New behaviour.
        throw new KDBizException(ResManager.loadKDString("操作未定义实现类。", "InfoClassifyListPlugin_0", "hr-hspm-formplugin"));
    }

    /**
     * 信息编辑按钮操作
     *
     * @param args       参数
     * @param infoClassifyEntityKeyDTO 信息分类关联
     */
    protected void beforeDoOperateForListBtnHisinfo(BeforeDoOperationEventArgs args, Long pkId, InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO) {
        // Default throws; subclasses open the history or edit page for the given record id.
        throw new KDBizException(ResManager.loadKDString("操作未定义实现类。", "InfoClassifyListPlugin_0", "hr-hspm-formplugin"));
    }

    /**
     * 导入按钮操作
     *
     * @param args             参数
     * @param importOperateEnum 信息分类关联
     */
    protected void beforeDoOperateForListBtnImport(BeforeDoOperationEventArgs args, InfoClassifyEntityKeyDTO importOperateEnum) {
        // Opens the start page with the import plugin taken from the entity mapping, registering
        // the import-data action id as the close callback so closedCallBack refreshes the list
        // afterwards.
        FormShowParameter formShowParameter = InfoClassifyOpenWindowUtil.openWindowForHisNonLineImportStartPage(((ListView) this.getView()), importOperateEnum.getImportPlugin());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, InfoClassifyFormOperateEnum.FORM_BTN_IMPORTDATA.getOperateKey()));
        getView().showForm(formShowParameter);
    }

    /**
     * 列表第一列超链接
     *
     * @param args 参数
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is always cancelled; when the form has no registered entity
        // mapping the click only logs an error and does nothing.
        args.setCancel(true);
        IListView listView = (IListView) getView();
        InfoClassifyEntityKeyDTO entityKeyEnum = InfoClassifyEntityKeyDTO.getEntityKeyEnumByListKey(listView.getBillFormId());
        if (entityKeyEnum == null) {
            LOGGER.error("click hspm_infoclassifycnf is empty,please register");
            return;
        }
        Long pkId = (Long) listView.getFocusRowPkId();
        // Delegates to the three-argument overload with the focused row's id and the mapping.
        billListHyperLinkClick(args, pkId, entityKeyEnum);
    }

    protected void billListHyperLinkClick(HyperLinkClickArgs args, Long pkId, InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO) {
        // Default throws; subclasses decide what the hyperlink opens.
        throw new KDBizException(ResManager.loadKDString("操作未定义实现类。", "InfoClassifyListPlugin_0", "hr-hspm-formplugin"));
    }

    /**
     * 处理二次确认框回调
     *
     * @param messageBoxClosedEvent 二次确认回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        IListView listView = (IListView) getView();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        InfoClassifyEntityKeyDTO entityKeyEnum = InfoClassifyEntityKeyDTO.getEntityKeyEnumByListKey(listView.getBillFormId());

        // Only the delete callback is handled here: Yes runs the delete, any other answer does
        // nothing, and other callback ids go to the parent.
        if (HRStringUtils.equals(callBackId, LISTBTNDELETECONFIRMCALLBACKID)) {
            int result = messageBoxClosedEvent.getResult().getValue();
            if (result == MessageBoxResult.Yes.getValue()) {
                afterConfirmCallBackForListBtnDelete(entityKeyEnum);
            }
            return;
        }

        super.confirmCallBack(messageBoxClosedEvent);
    }

    /**
     * 删除按钮二次确认回调
     *
     * @param infoClassifyEntityKeyDTO 实体关联
     */
    protected void afterConfirmCallBackForListBtnDelete(InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO) {
        // Extension point between the confirm answer and the delete itself; override to add checks
        // before delegating.
        doOperateForListBtnDelete(infoClassifyEntityKeyDTO);
    }

    /**
     * 删除操作
     *
     * @param infoClassifyEntityKeyDTO 实体关联
     */
    protected void doOperateForListBtnDelete(InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO) {
        IListView listView = (IListView) getView();
        // The delete runs through the list's operation, and the list is refreshed whatever the
        // result; the success message is shown only when the operation succeeded.
        OperationResult operationResult = listView.invokeOperation(InfoClassifyListOperateEnum.LIST_BTN_DELETE.getKey());
        getView().invokeOperation(InfoClassifyListOperateEnum.LIST_BTN_REFRESH.getOperateKey());
        if (operationResult.isSuccess()) {
            deleteAfterDoOperate();
        }
    }

    /**
     * 删除后的操作
     */
    protected void deleteAfterDoOperate() {
        // Default follow-up is a success toast; subclasses may override to add more work after a
        // delete.
        getView().showSuccessNotification(ResManager.loadKDString("删除成功", "InfoClassifyListPlugin_1", "hr-hspm-formplugin"));
    }

    /**
     * 关闭回调函数
     *
     * @param event 参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Callbacks with no action id, or an id unknown to the form-operate enum, are ignored.
        if (HRStringUtils.isEmpty(actionId)) {
            return;
        }
        InfoClassifyFormOperateEnum formOperateEnum = InfoClassifyFormOperateEnum.getInfoClassifyListOperateEnumByOperateKey(actionId);
        if (formOperateEnum == null) {
            return;
        }

        switch (formOperateEnum) {
            case FORM_BTN_SAVE:
            case FORM_BTN_UPDATE:
                // Save and update only report success when the child form returned a non-empty
                // Long id; closing it without a result changes nothing.
                Long returnData = (Long) event.getReturnData();
                if (!HRObjectUtils.isEmpty(returnData)) {
                    saveOrUpdateClosedCallBack(event);
                }
                break;
            case FORM_BTN_IMPORTDATA:
                // Closing the import page always refreshes the list, whatever the import outcome.
                getView().invokeOperation(InfoClassifyListOperateEnum.LIST_BTN_REFRESH.getOperateKey());
                break;
            default:
                break;
        }
    }

    private void saveOrUpdateClosedCallBack(ClosedCallBackEvent event) {
        // Shows the save message, then refreshes so the saved record appears in the list.
        getView().showSuccessNotification(ResManager.loadKDString("保存成功", "InfoClassifyListPlugin_3", "hr-hspm-formplugin"));
        getView().invokeOperation(InfoClassifyListOperateEnum.LIST_BTN_REFRESH.getOperateKey());
    }

}
