/*
 * Draws person-profile records as cards inside a form and handles the edit, add, delete and
 * attachment clicks on them. beforeBindData takes the mapped entity's short key and builds a
 * "contentap" flex panel. loadCardAp then adds one card per record map in dataList: an optional
 * time-axis header, head/text/content label rows, operation labels and an attachment row. The
 * finished panel is pushed into the view. Layout switches live in timeMap (filled by
 * defineSpecial, read through getDefineSpecial), and the field groups live in cardViewVo (filled
 * by setChildFieldVo). Generated controls are routed by key substrings: checkPerm runs before a
 * click, handleClickEvent takes a mutex and opens dialogs, and confirmCallBack deletes the record
 * and releases the mutex.
 */
package kd.hr.hspm.formplugin.web.schedule.absbase;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.business.service.MultiViewTemplateService;
import kd.sdk.hr.hspm.business.service.PageRegConfigService;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;
import kd.sdk.hr.hspm.common.utils.PersonModelUtil;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.hr.hspm.common.constants.PersonModelClassificationEnum;
import kd.hr.hspm.common.constants.attach.AttachConstants;
import kd.hr.hspm.common.constants.attachenum.BaseRefEnum;
import kd.sdk.hr.hspm.common.vo.AfterCreatVo;
import kd.sdk.hr.hspm.common.vo.BeforeCreatVo;
import kd.sdk.hr.hspm.common.vo.CardViewCompareVo;
import kd.sdk.hr.hspm.common.vo.CardViewVo;
import kd.sdk.hr.hspm.common.vo.ContentApVo;
import kd.sdk.hr.hspm.common.vo.DefineSpecialVo;
import kd.sdk.hr.hspm.common.vo.FieldTransVo;
import kd.sdk.hr.hspm.common.vo.PreBindDataVo;
import kd.sdk.hr.hspm.common.vo.QueryDbVo;
import kd.sdk.hr.hspm.common.vo.TextColorVo;
import kd.sdk.hr.hspm.common.ext.file.CardBindDataDTO;
import kd.hr.hspm.common.constants.cardvo.TimeApVo;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.PropertyHelper;
import kd.hr.hspm.formplugin.web.schedule.utils.ApCreateUtils;

/**
 * 模块化表单卡片抽离公共类
 */
@Deprecated
public class AbstractCardDrawEdit extends AbstractFormPlugin implements AttachConstants {

    private static final Log logger = LogFactory.getLog(AbstractCardDrawEdit.class);
    /**
     * Field groups that drive drawing: time, head, text, content and attach lists, each entry a
     * map with number, type, displayname, pnumber and formid as copied by setFields;
     * setChildFieldVo replaces the whole object.
     */
    private CardViewVo cardViewVo = new CardViewVo();
    /**
     * One map per queried record as produced by convertDynamicObjectToMap; the "id" entry supplies
     * the primary key used in control keys, and setDataList appends to this list rather than
     * replacing it.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();
    /**
     * Layout switches and button lists read through getDefineSpecial; boolean entries such as
     * "timeflex", "resetap" and "attach" are unboxed directly by the drawing code, so they must be
     * present (defineSpecial sets them) before beforeBindData runs.
     */
    private Map<String, Object> timeMap = new HashMap<>();

    /**
     * Order matters: the prefix step hides the add button in preview, childPlanAp yields the panel
     * suffix, loadCardAp is called with outIndex 0 and maxsize 0 so it always reaches its final
     * push step, and the suffix step caches the drawn ids that checkPerm later reads for deletes.
     */
    @Override
    public void beforeBindData(EventObject args) {
        //1.1 获取参数进行解析
        prefixHandlerBeforeBindData(args);

        //1.2 根据参数绘制表体
        String contentApStr = childPlanAp();
        // The key must match a container on the form that setApToView replaces; for a mapping id
        // such as "hrpi_pereduexp" the panel key becomes "contentap" followed by the part after
        // the last separator.
        FlexPanelAp contentAp = ApCreateUtils.createFlexAp("contentap" + contentApStr, "contentap" + contentApStr);
        //1.3 拼装卡片集合
        loadCardAp(dataList, contentAp, contentApStr, 0, 0);
        //1.4 后置处理
        suffixHandlerBeforeBindData(args, dataList);

        //1.5 零时状态类型不允许做操作
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // A business status of "-1" hides the whole operation panel; createOperationAp checks the
        // same parameter and draws no per-card buttons in that state.
        String businessStatus = (String) formShowParameter.getCustomParam("businessstatus");
        if (HRStringUtils.equals(businessStatus, "-1")) {
            getView().setVisible(false, new String[]{"oppanelap"});
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Only the static add button is registered here; generated card labels and containers get
        // this plugin as click listener when onGetControl builds them.
        addClickListeners(new String[]{"button_add"});
    }

    /**
     * Dynamically drawn controls have no runtime object until requested, so one is built here from
     * the key. The "content" test comes first, so any key containing it becomes a Container even
     * if it also contains "attach" or "image".
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        if (key.contains("content")) {
            Container container = new Container();
            container.setKey(key);
            container.setView(getView());
            container.addClickListener(this);
            args.setControl(container);
        } else if (key.contains("shamedit_") || key.contains("shamexpire_") || key.contains("shamdel_") || key.contains("image") || key.contains("shamview_contract_") || key.contains("attach")) {
            Label label = new Label();
            label.setKey(key);
            if (key.contains("shamedit_")) {
                label.setOperationKey("do_edit");
            } else if (key.contains("shamexpire_")) {
                label.setOperationKey("do_expire");
            } else if (key.contains("shamdel_")) {
                label.setOperationKey("do_del");
            } else if (key.contains("shamview_contract_")) {
                label.setOperationKey("do_viewcontract");
            }
            label.setView(getView());
            label.addClickListener(this);
            args.setControl(label);
        }
    }

    /**
     * Runs before click, so a permission or delete check can cancel the event before
     * handleClickEvent opens a dialog or asks for confirmation.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        if (evt.getSource() instanceof Label) {
            checkPerm(evt, ((Label) evt.getSource()).getKey());
        } else if (evt.getSource() instanceof Button) {
            checkPerm(evt, ((Button) evt.getSource()).getKey());
        }
    }

    /**
     * Maps a key substring to a permission item id and hands both the id and the event to
     * CommonUtil.permShowClickError. Keys matching none of the five substrings skip the permission
     * call entirely.
     */
    private void checkPerm(BeforeClickEvent evt, String operateKey) {
        boolean validatePerm = false;
        String permItemId = null;
        if (operateKey.contains("shamedit_")) {
            validatePerm = true;
            permItemId = "4715a0df000000ac";// 编辑
        } else if (operateKey.contains("shamdel_")) {
            validatePerm = true;
            permItemId = "4715e1f1000000ac";
        } else if (operateKey.contains("button_add")) {
            validatePerm = true;
            permItemId = "47156aff000000ac";
        } else if (operateKey.contains("button_adjust")) {
            validatePerm = true;
            permItemId = "2JJAYR7AWAX=";
        } else if (operateKey.contains("shamview_contract_")) {
            validatePerm = true;
            permItemId = "2PAWSCYV2YAE";
        }

        if (validatePerm) {
            CommonUtil.permShowClickError(getView(), permItemId, evt, "1");
        }
        // For delete labels the record id is the last "_" token; for example
        // "hspm_empsuprel_dv_shamdel_42" gives 42, which Long.parseLong turns into a long and
        // throws on if the tail is not numeric.
        if (operateKey.contains("shamdel_")) {
            //校验是否删除
            String pkIdStr = operateKey.split("_")[operateKey.split("_").length - 1];
            long id = Long.parseLong(pkIdStr);
            // Checks the id against the "cardpkidset" page-cache entry written by
            // suffixHandlerBeforeBindData; a true result cancels the click, so no confirmation box
            // opens.
            boolean permData = AttacheHandlerService.getInstance().checkPkId(getView(), id, "cardpkidset");
            if (permData) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Label) {
            Label label = (Label) evt.getSource();
            handleClickEvent(label.getKey(), label.getOperationKey());
        } else if (evt.getSource() instanceof Button) {
            Button button = (Button) evt.getSource();
            handleClickEvent(button.getKey(), button.getOperationKey());
        }
    }

    /**
     * Edit, expire and delete first take a network mutex on the form id and record id. All three
     * use the same lock name "do_edit", so editing and deleting the same record exclude each
     * other. The delete path releases the lock in confirmCallBack.
     */
    private void handleClickEvent(String key, String operationKey) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        StringBuilder errMsg = new StringBuilder();
        if ("do_edit".equals(operationKey) || "do_expire".equals(operationKey) || "do_del".equals(operationKey)) {
            // The record id is everything after the last underscore, for example "987" from
            // "hspm_empsuprel_dv_shamedit_987".
            int index = key.lastIndexOf('_');
            String pkId = key.substring(index + 1);
            boolean isSuccess = MutexHelper.require(getView(), formShowParameter.getFormId(), pkId, "do_edit", true, errMsg);
            // When another user or page already holds the lock, errMsg carries the reason and the
            // dialog is not opened.
            if (!isSuccess) {
                getView().showErrorNotification(errMsg.toString());
                return;
            }
        }
        // Dispatch is by substring, in this order: edit/expire, delete, add/adjust, attachment. A
        // key is handled by the first branch it matches.
        if (key.contains("shamedit_") || key.contains("shamexpire_")) {
            //打开编辑界面
            handlerEdit(formShowParameter, key);
        } else if (key.contains("shamdel_")) {
            //提示是否删除
            handlerDel(key);
        } else if (key.contains("button_add") || key.equals("button_adjust")) {
            //打开新增界面
            showModuleAddFrom(formShowParameter, key);
        } else if (key.contains("attach")) {
            showAttachmentForm(key);
        }
    }

    /**
     * Reads the page's custom parameters and hides the add button in preview mode; beforeBindData
     * ignores the returned PreBindDataVo, so it only matters to code that overrides or calls this
     * method.
     */
    protected PreBindDataVo prefixHandlerBeforeBindData(EventObject args) {
        FormView view = (FormView) args.getSource();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String, Object> paramMap = AttacheHandlerService.getInstance().getPageCustomParam(formShowParameter, getView().getEntityId());
        String preView = (String) formShowParameter.getCustomParam("preview");
        if (HRStringUtils.isNotEmpty(preView)) {
            getView().setVisible(Boolean.FALSE, new String[]{"button_add"});
        }
        return new PreBindDataVo(paramMap, view, formShowParameter);
    }

    /**
     * Stores the set of drawn record ids as JSON under "cardpkidset" for the delete check. When
     * the list is empty nothing is written, so any earlier cache value stays; errors are logged
     * and swallowed.
     */
    protected void suffixHandlerBeforeBindData(EventObject args, List<Map<String, Object>> dataList) {
        try {
            Set<Object> pkIds = dataList.stream().map(map -> map.get("id")).collect(Collectors.toSet());
            if (pkIds.size() > 0) {
                getView().getPageCache().put("cardpkidset", SerializationUtils.toJsonString(pkIds));
            }
        } catch (Exception esc) {
            logger.error("suffixHandlerBeforeBindData", esc);
        }
    }

    /**
     * Hook for the edit and expire labels; by default opens the configured dialog in edit status.
     */
    protected void handlerEdit(FormShowParameter formShowParameter, String labelName) {
        showModuleFrom(formShowParameter, labelName);
    }

    /**
     * The label key becomes the confirmation callback id, which confirmCallBack splits again to
     * recover the entity and the record id.
     */
    protected void handlerDel(String labelName) {
        getView().showConfirm(ResManager.loadKDString("删除选中的记录后将无法恢复,确定删除？",
                "AbstractCardDrawEdit_0", "hr-hspm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(labelName, this));
    }

    /**
     * Opens the edit dialog built from template type "3"; a null template means nothing is shown.
     */
    private void showModuleFrom(FormShowParameter oldForm, String labelName) {
        FormShowParameter form = MultiViewTemplateService.getInstance().showFormType("3");
        if (form == null) {
            return;
        }

        String pkIdStr = labelName.split("_")[labelName.split("_").length - 1];
        // The dialog's form id is resolved from the "dialogpagenumber" setting rather than from
        // this view's entity id.
        String formId = AttacheHandlerService.getInstance().getRealFormId(getView(), "dialogpagenumber", true);
        logger.info(MessageFormat.format("inputEditPkId===={0}====" + "{1}", formId, labelName));
        MultiViewTemplateService.getInstance().commonForm(form, formId, null, ShowType.Modal);
        // The close callback id is the clicked label key, so a close handler can tell which card
        // the dialog came from.
        form.setCloseCallBack(new CloseCallBack(this, labelName));
        form.setCustomParam("pkid", pkIdStr);
        if ("hspm_empsuprel_dv".equals(getView().getEntityId())) {
            // For the supervisory-relation card the "_" token just before the record id is passed
            // on as reporttype.
            String reportType = labelName.split("_")[labelName.split("_").length - 2];
            form.setCustomParam("reporttype", reportType);
        }
        form.setCustomParam("params", oldForm.getCustomParam("params"));
        form.setCustomParam("erfileid", oldForm.getCustomParam("erfileid"));
        // Expire and edit open the same form in EDIT status; only cus_status tells the dialog
        // which one was clicked.
        form.setCustomParam("cus_status", labelName.contains("shamexpire_") ? "cus_expire" : "cus_edit");
        form.setStatus(OperationStatus.EDIT);
        // The doSetCustomParam hook runs after the standard parameters are set, so it can add to
        // or overwrite any of them before the common parameters and showForm.
        doSetCustomParam(oldForm, labelName, form);
        PageRegConfigService.getInstance().setCommonCustomParam(form, getView());
        getView().showForm(form);
    }

    /**
     * Same dialog setup as editing but without a record id, in ADDNEW status with cus_status
     * "cus_addnew"; only the adjust button also passes its key as opKey.
     */
    private void showModuleAddFrom(FormShowParameter oldForm, String labelName) {
        FormShowParameter form = MultiViewTemplateService.getInstance().showFormType("3");
        if (form == null) {
            return;
        }
        String formId = AttacheHandlerService.getInstance().getRealFormId(getView(), "dialogpagenumber", true);
        logger.info(MessageFormat.format("inputEditPkId===={0}====" + "{1}", formId, labelName));
        MultiViewTemplateService.getInstance().commonForm(form, formId, null, ShowType.Modal);
        form.setCloseCallBack(new CloseCallBack(this, labelName));
        form.setCustomParam("params", oldForm.getCustomParam("params"));
        form.setCustomParam("erfileid", oldForm.getCustomParam("erfileid"));
        form.setCustomParam("cus_status", "cus_addnew");
        form.setStatus(OperationStatus.ADDNEW);
        if ("button_adjust".equals(labelName)) {
            form.setCustomParam("opKey", labelName);
        }
        doSetCustomParam(oldForm, labelName, form);
        PageRegConfigService.getInstance().setCommonCustomParam(form, getView());
        getView().showForm(form);
    }

    /**
     * Rebuilds the dialog parameters from the attachment label key written by createAttContentAp,
     * split on "-". For "0-hrpi_percre-1001-attachmentpanelap_std-…" this gives type "0", formid
     * "hrpi_percre", pkid "1001" and attach panel "attachmentpanelap_std".
     */
    private void showAttachmentForm(String labelName) {
        FormShowParameter form = new FormShowParameter();
        form.setFormId("hspm_attachment_dyview");
        form.setStatus(OperationStatus.VIEW);
        form.getOpenStyle().setShowType(ShowType.Modal);

        String[] paramArr = labelName.split("-");
        form.setCustomParam("type", paramArr[0]);
        form.setCustomParam("formid", paramArr[1]);
        form.setCustomParam("pkid", paramArr[2]);
        form.setCustomParam("attach", paramArr[3]);
        IPageCache pageCache = getView().getPageCache();
        form.setCustomParam("imagetypeface" + paramArr[2], pageCache.get("imagetypeface" + paramArr[2]));
        String typeStr = paramArr[0];
        // Credential image keys start with "1_" plus the image kind, for example "1_faceimage";
        // the certificate type number is read from the cache entry that setCardName wrote under
        // kind + id + kind.
        String[] relType = typeStr.split("_");
        if ("1".equals(relType[0])) {
            form.setCustomParam("typenumber", pageCache.get(relType[1] + paramArr[2] + relType[1]));
        }
        form.setCustomParam("imagetypeface" + paramArr[2], pageCache.get("imagetypeface" + paramArr[2]));
        // The face and back image values come from the page cache that hideImageUrl filled while
        // the card was drawn, keyed by image kind plus record id.
        form.setCustomParam("imagetypeback" + paramArr[2], pageCache.get("imagetypeback" + paramArr[2]));
        form.setHasRight(true);
        getView().showForm(form);
    }

    /**
     * Builds all cards into contentAp and pushes it to the view only when outIndex equals maxsize,
     * so several calls with rising outIndex can fill one panel. An empty or null list instead
     * pushes a fresh panel holding the no-data panel at once, whatever outIndex is.
     */
    protected void loadCardAp(List<Map<String, Object>> dataList, FlexPanelAp contentAp, String contentApStr, int outIndex, int maxsize) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String preView = (String) formShowParameter.getCustomParam("preview");
        if (HRStringUtils.isNotEmpty(preView)) {
            getView().setVisible(Boolean.FALSE, new String[]{"oppanelap"});
        }
        AttacheHandlerService.containFlex(getView(), "contentap" + contentApStr);
        if (dataList == null || dataList.size() == 0) {
            //如果一条数据都么有则绘制无数据面板
            FlexPanelAp noDataPanel = createNoDataPanel();
            FlexPanelAp tempContentAp = ApCreateUtils.createFlexAp("contentap" + contentApStr, "contentap" + contentApStr);
            tempContentAp.getItems().add(noDataPanel);
            MultiViewTemplateService.getInstance().setApToView(tempContentAp, "contentap" + contentApStr, getView());
            return;
        }
        String top = null;
        // Top margin comes from "margintop" (defineSpecial sets "12px"); without it no top margin
        // is passed at all.
        String marginTop = (String) getDefineSpecial("margintop");
        if (HRStringUtils.isNotEmpty(marginTop)) {
            top = marginTop;
            if ("empposorgrel".equals(contentApStr) || "managingscope".equals(contentApStr) || "empentrel".equals(contentApStr)) {
                //处理兼任.兼管范围和汇报关系引入cardap.标识默认为'12'所以特殊处理
                top = "4px";
            }
        }
        // Main pages get no left margin, embedded ones 12px; the last argument adds a fixed
        // "10px".
        boolean main = AttacheHandlerService.getInstance().judgeIsMain(getView().getFormShowParameter());
        String left = "12px";
        if (main) {
            left = null;
        }
        AttacheHandlerService.getInstance().setMargin(contentAp, top, null, left, "10px");
        contentAp.setGrow(0);
        contentAp.setAlignItems("stretch");
        int dataSize = dataList.size();
        // Per record, the time header (when timeflex is on) is added before the card, so in
        // time-axis mode contentAp alternates header, card, header, card.
        for (int index = 0; index < dataList.size(); index++) {
            Map<String, Object> dataMap = dataList.get(index);
            //根据map添加特殊类型的控件
            if ((Boolean) getDefineSpecial("timeflex")) {
                drawTimeHeadFlex(new TimeApVo(dataMap, contentAp, index, outIndex));
            }
            //绘制主要的头按钮
            drawMainFlex(new ContentApVo(dataMap, contentAp, index, dataSize, outIndex));
        }

        // A non-empty "card" entry lays cards side by side in a row; otherwise they stack in one
        // non-wrapping column.
        if (HRStringUtils.isNotEmpty((String) getDefineSpecial("card"))) {
            contentAp.setDirection("row");
        } else {
            contentAp.setDirection("column");
            contentAp.setWrap(false);
        }
        // Earlier batches stop here so only the last call pushes the accumulated panel.
        if (outIndex != maxsize) {
            return;
        }
        // drawMainFlex adds a card only when it has content, so a non-empty data list can still
        // leave the panel empty; the no-data panel is shown then.
        if (contentAp.getItems().size() == 0) {
            FlexPanelAp noDataPanel = createNoDataPanel();
            //2.将构造好的父面板添加到主面板中
            MultiViewTemplateService.getInstance().setApToView(noDataPanel, "contentap" + contentApStr, getView());
        } else {
            //2.将构造好的父面板添加到主面板中
            MultiViewTemplateService.getInstance().setApToView(contentAp, "contentap" + contentApStr, getView());
        }
    }

    /**
     * Derives the panel suffix from the last segment of the mapping form id. The certificate
     * entity is mapped to education experience first, so both draw into the same "contentap…"
     * container. Without a mapping id it returns null.
     */
    protected String childPlanAp() {
        //1.1 加载formuhelper获取当前子页面的出参
        Map<String, Object> tabList = ParamAnalysisUtil.getParams(getView().getFormShowParameter());
        //1.2 根据参数解析组装控件(通过映射关系寻找最后一个映射的entity)
        String mappingFormId = ParamAnalysisUtil.getMappingFormId(tabList);
        if (HRStringUtils.isNotEmpty(mappingFormId)) {
            if ("hrpi_pereduexpcert".equals(mappingFormId)) {
                mappingFormId = "hrpi_pereduexp";
            }
            int lastIndex = mappingFormId.lastIndexOf(95);
            return mappingFormId.substring(lastIndex + 1);
        }
        return null;
    }

    /**
     * Created with type "all", so the card body is always attached to mainAp; with "resetap" it
     * becomes a stretched column with rounded corners.
     */
    private FlexPanelAp getMainSubAp(String forId, int index, FlexPanelAp mainAp, Map<String, Object> dataMap) {
        boolean reSetAp = (Boolean) getDefineSpecial("resetap");
        FlexPanelAp commonAp = createCommonAp("contentsuboneap" + forId + index, "contentsuboneap" + forId + index, mainAp, "all", index, dataMap);
        if (reSetAp) {
            commonAp.setDirection("column");
            commonAp.setAlignItems("stretch");
            commonAp.setRadius("2px");
            return commonAp;
        }
        return commonAp;
    }

    /**
     * The outer card panel; with "resetap" it neither grows nor shrinks and takes its width and
     * height from "cardwidth" and "cardheight".
     */
    private FlexPanelAp getMainAp(String forId, int index) {
        boolean reSetAp = (Boolean) getDefineSpecial("resetap");
        FlexPanelAp mainAp = ApCreateUtils.createOriginalFlexAp("contentbigsubtwoap" + forId + index, "contentbigsubtwoap" + forId + index);
        if (reSetAp) {
            mainAp.setGrow(0);
            mainAp.setShrink(0);
            mainAp.setWidth(new LocaleString((String) getDefineSpecial("cardwidth")));
            mainAp.setHeight(new LocaleString((String) getDefineSpecial("cardheight")));
            return mainAp;
        }
        return mainAp;
    }

    /**
     * Builds one card as nested panels: mainAp (row) holds mainSubAp (grey column), which holds
     * the top row (head labels, type tags, buttons), the content labels and the attachment row.
     * Control keys combine the view's formid with the record index, so each card's controls stay
     * distinct within one draw.
     */
    protected void drawMainFlex(ContentApVo contentApVo) {
        FlexPanelAp contentAp = contentApVo.getContentAp();
        contentAp.setGrow(1);
        contentAp.setShrink(0);
        Map<String, Object> dataMap = contentApVo.getDataMap();
        int index = contentApVo.getIndex();
        String forId = (String) timeMap.get("formid");
        //新增ap
        FlexPanelAp mainAp = getMainAp(forId, index);
        mainAp.setGrow(0);
        // The returned style belongs to mainAp and is passed to setLeftTimeAxis, which in
        // time-axis mode adds the vertical line border and margins to it.
        Style mainStyle = AttacheHandlerService.getInstance().setPadding(mainAp, null, "16px", null, null);
        mainAp.setDirection("row");
        //绘制子门
        FlexPanelAp mainSubAp = getMainSubAp(forId, index, mainAp, dataMap);
        setLeftTimeAxis(mainSubAp, mainStyle, index, contentApVo);
        //顶端子门
        FlexPanelAp topAp = createCommonAp("contentsubtopap" + forId + index, "contentsubtopap" + forId + index, mainSubAp, "top", index, dataMap);
        topAp.setWidth(new LocaleString("100%"));
        topAp.setHeight(new LocaleString("28px"));
        topAp.setGrow(0);
        topAp.setWrap(false);
        //头部字段
        FlexPanelAp leftAp = createCommonAp("contentthreetopleftap" + forId + index, "contentthreetopleftap" + forId + index, topAp, "head", index, dataMap);
        leftAp.setGrow(0);
        leftAp.setWrap(false);
        AttacheHandlerService.getInstance().setMargin(leftAp, "4px", null, null, "4px");
        //涉及字段种类
        FlexPanelAp rightAp = createCommonAp("contentthreetoprightap" + forId + index, "contentthreetoprightap" + forId + index, topAp, "text", index, dataMap);
        // Three layouts: without timeflex, or with timeflex and buttons kept inside the card,
        // buttons go in the card's top row; with "timeOutBut" they are drawn only in the time
        // header, and the top row appears only if it has head or type labels.
        Boolean timeFlex = (Boolean) getDefineSpecial("timeflex");
        Boolean timeOutBut = (Boolean) getDefineSpecial("timeOutBut");
        if (!timeFlex) {
            if (rightAp.getItems().size() == 0) {
                // With no type tags the head area takes 90% of the width, which pushes the button
                // panel to the right edge.
                leftAp.setWidth(new LocaleString("90%"));
            }
            addOperationAp(dataMap, index, forId, topAp);
            if (topAp.getItems().size() > 0) {
                topAp.setDirection("row");
                mainSubAp.getItems().add(topAp);
                //返回topAp stretch,向左靠拢
                mainSubAp.setAlignItems("stretch");
            }
        } else if (timeFlex && !timeOutBut) {
            //时间轴按钮放在了外层风格
            addOperationAp(dataMap, index, forId, topAp);
            if (topAp.getItems().size() > 0) {
                topAp.setDirection("row");
                mainSubAp.getItems().add(topAp);
                //返回topAp stretch,向左靠拢
                mainSubAp.setAlignItems("stretch");
            }
        } else {
            if (leftAp.getItems().size() > 0 || rightAp.getItems().size() > 0) {
                mainSubAp.getItems().add(topAp);
            }
        }

        //内容ap
        createCommonAp("contentsubcenterap" + forId + index, "contentsubcenterap" + forId + index, mainSubAp, "content", index, dataMap);
        //导入附件控件区
        List<Map<String, Object>> attachFields = cardViewVo.getAttachFields();
        // The attachment row is requested when the "attach" switch is on or attach fields are
        // configured; createAttachAp itself returns early when the field list is empty.
        if ((Boolean) getDefineSpecial("attach") || (attachFields != null && attachFields.size() > 0)) {
            createAttachAp(mainSubAp, dataMap, index);
        }
        if (mainAp.getItems().size() != 0) {
            contentAp.getItems().add(mainAp);
        }
    }

    /**
     * The "operation" type has no case in createCommonAp, so the panel starts empty and
     * unattached; it is filled by createOperationAp and added to topAp only if it ends up with
     * labels.
     */
    private void addOperationAp(Map<String, Object> dataMap, int index, String forId, FlexPanelAp topAp) {
        List<String> butCount = getButList();
        if (butCount != null && butCount.size() > 0) {
            FlexPanelAp opAp = createCommonAp("contenttthreeoperationap" + forId + index, "contenttthreeoperationap" + forId + index, topAp, "operation", index, dataMap);
            opAp.setGrow(1);
            opAp.setWrap(false);
            opAp.setWidth(new LocaleString("110px"));
            AttacheHandlerService.getInstance().setMargin(opAp, null, null, null, "11px");
            createOperationAp(opAp, (String) getDefineSpecial("formid"), butCount, dataMap);
            if (opAp.getItems().size() > 0) {
                topAp.getItems().add(opAp);
            }
        }
    }

    /**
     * In time-axis mode the list comes from "timebut", or from "timeinbut" when the
     * "viewmapcontract" entry is non-empty; otherwise from "headbut". It returns null when the
     * chosen key is absent.
     */
    private List<String> getButList() {
        String viewContract = (String) getDefineSpecial("viewmapcontract");
        Boolean timeFlex = (Boolean) getDefineSpecial("timeflex");
        List<String> butCount = null;
        if (timeFlex) {
            if (HRStringUtils.isEmpty(viewContract)) {
                butCount = (List<String>) getDefineSpecial("timebut");
            } else {
                butCount = (List<String>) getDefineSpecial("timeinbut");
            }
        } else {
            butCount = (List<String>) getDefineSpecial("headbut");
        }
        return butCount;
    }

    /**
     * Creates a panel and fills it by type: "head", "text" and "content" get labels from the
     * matching cardViewVo group. An "all" panel is always attached to its parent; the others only
     * when they got items, so empty groups leave no empty panels.
     */
    private FlexPanelAp createCommonAp(String key, String name, FlexPanelAp parentAp, String type, int index, Map<String, Object> dataMap) {
        FlexPanelAp mainSubAp = ApCreateUtils.createOriginalFlexAp(key, name);
        switch (type) {
            case "all":
                mainSubAp.setDirection("column");
                mainSubAp.setBackColor("#F5F5F5");
                break;

            case "top":
                AttacheHandlerService.getInstance().setMargin(mainSubAp, null, "8px", null, null);
                break;
            case "head":
                setFieldView(cardViewVo.getHeadFields(), mainSubAp, dataMap, "head", index);
                break;
            case "text":
                setFieldView(cardViewVo.getTextFields(), mainSubAp, dataMap, "text", index);
                break;
            case "content":
                mainSubAp.setWidth(new LocaleString("98%"));
                setFieldView(cardViewVo.getContentFields(), mainSubAp, dataMap, "content", index);
                break;
            default:
                break;
        }
        if ("all".equals(type)) {
            parentAp.getItems().add(mainSubAp);
        } else {
            if (mainSubAp.getItems().size() > 0) {
                parentAp.getItems().add(mainSubAp);
            }
        }
        return mainSubAp;
    }

    /**
     * Without timeflex, cards get plain padding, and "specialcard" adds a grey border, a white
     * background and the card's own area drawn by buildCustomData into a "headap" panel. With timeflex, the style
     * passed in gets the left border that forms the axis line.
     */
    protected void setLeftTimeAxis(FlexPanelAp mainSubAp, Style style, int index, ContentApVo contentApVo) {
        int dataSize = contentApVo.getDataSize();
        Boolean timeFlag = (Boolean) getDefineSpecial("timeflex");
        // Special cards get 16px padding, all others 10px, in both layouts.
        String pad = "10px";
        if (HRStringUtils.isNotEmpty((String) getDefineSpecial("specialcard"))) {
            pad = "16px";
        }
        if (!timeFlag) {
            if (HRStringUtils.isNotEmpty((String) getDefineSpecial("specialcard"))) {
                // A plain card without timeflex gets padding and margins only; a special card also
                // gets a grey 1px border, white rounded background and a "headap" panel handed to
                // buildCustomData together with the card panel.
                Style style1 = AttacheHandlerService.getInstance().setBorder(mainSubAp, "#D9D9D9 solid 1px", "#D9D9D9 solid 1px", "#D9D9D9 solid 1px", "#D9D9D9 solid 1px");
                setCommonStyle(mainSubAp, style1, pad);
                mainSubAp.setBackColor("#ffffff");
                mainSubAp.setRadius("4px");
                FlexPanelAp originalFlexAp = ApCreateUtils.createOriginalFlexAp("headap", "headap");
                AttacheHandlerService.getInstance().setMargin(originalFlexAp, null, "12px", null, null);
                contentApVo.setSubFieldPanelAp(mainSubAp);
                contentApVo.setFieldPanelAp(originalFlexAp);
                buildCustomData(contentApVo);
            } else {
                Style style1 = new Style();
                setCommonStyle(mainSubAp, style1, pad);
            }
            return;
        }

        // The last record (compared against the field dataList) draws no axis line, except when
        // the list passed to loadCardAp has one record. With three records, cards 0 and 1 get the
        // left border and card 2 does not; a single card still gets it.
        Boolean drawLine = Boolean.TRUE;
        if (index == dataList.size() - 1) {
            drawLine = Boolean.FALSE;
        }

        Margin margin = new Margin();
        margin.setRight("6px");
        margin.setLeft("6px");
        if (drawLine || dataSize == 1) {
            Border border = new Border();
            border.setLeft("#E5E5E5 solid 1px");
            style.setBorder(border);
        }
        style.setMargin(margin);

        // The card body is indented 14px from the axis line and padded on the left and top.
        Style style1 = new Style();
        Padding padding = new Padding();
        padding.setLeft(pad);
        padding.setTop(pad);
        Margin margin1 = new Margin();
        margin1.setLeft("14px");
        style1.setPadding(padding);
        style1.setMargin(margin1);
        mainSubAp.setStyle(style1);
    }

    /**
     * Shared padding and margin for cards without a time axis: padding of the given size on left
     * and top, margins 6px left and 10px right.
     */
    private void setCommonStyle(FlexPanelAp mainSubAp, Style style1, String px) {
        Padding padding = new Padding();
        padding.setLeft(px);
        padding.setTop(px);
        Margin margin = new Margin();
        margin.setLeft("6px");
        margin.setRight("10px");
        style1.setMargin(margin);
        style1.setPadding(padding);
        mainSubAp.setStyle(style1);
    }

    /**
     * For each configured field, beforeCreateLabel writes the display text into valueMap and
     * returns true to skip the field. A "|" separator goes before a head label only when an
     * earlier label was already created: with head fields A, B, C and B skipped, the output is A |
     * C; with A skipped it is B | C.
     */
    private void setFieldView(List<Map<String, Object>> headField, FlexPanelAp topLeftMainAp, Map<String, Object> dataMap, String apType, int idx) {
        if (headField == null || headField.size() == 0) {
            return;
        }
        String ope = "";
        boolean preCreate = false;
        for (int index = 0; index < headField.size(); index++) {
            Map<String, Object> filedMap = headField.get(index);
            //获取表单标识
            ope = (String) filedMap.get("formid");
            //key
            String number = (String) filedMap.get("number");
            //创建map放入number,值为空
            Map<String, String> valueMap = new HashMap<>(16);
            valueMap.put(number, "");
            boolean createFlag = beforeCreateLabel(new BeforeCreatVo(filedMap, valueMap, apType, dataMap, idx));
            if (createFlag) {
                continue;
            }
            //此处需加入内容切割的判断\r\n
            if (index != 0 && preCreate) {
                if ("head".equals(apType) && createSplit()) {
                    // Separator keys use the field map's formid and the loop index, so each
                    // separator in a panel gets its own key; createSplit can turn them off.
                    LabelAp cutAp = createCutAp("cut_" + ope + index, "|");
                    topLeftMainAp.getItems().add(cutAp);
                }
            }
            String labelName = valueMap.get(number);
            // Fields listed by CommonUtil.fullLineField have every CR/LF removed so the text stays
            // on one label line.
            if (CommonUtil.fullLineField().contains(number)) {
                labelName = labelName.replaceAll("\r\n|\r|\n", "");
            }
            // The label key is the field number plus the record index, for example "startdate3",
            // which keeps labels of different cards apart.
            LabelAp fieldAp = ApCreateUtils.createLabelAp(number + idx, labelName);
            afterCreateLabel(new AfterCreatVo(filedMap, fieldAp, apType, dataMap, topLeftMainAp));
            preCreate = true;
        }
    }

    /**
     * Fills relMap with the field's display text and returns true when no label should be drawn.
     * "text" and "head" fields are skipped when empty, and non-empty head combos are translated.
     * "content" fields are never skipped for emptiness and show "name：value" with "-" for blanks;
     * content combos get only the translated option name. Finally customChangeLabelValue may still
     * skip.
     */
    protected boolean beforeCreateLabel(BeforeCreatVo beforeCreatVo) {
        Map<String, Object> labMap = beforeCreatVo.getLabMap();
        Map<String, Object> dataMap = beforeCreatVo.getDataMap();
        Map<String, String> relMap = beforeCreatVo.getRelMap();
        String labType = beforeCreatVo.getLabType();
        String field = (String) labMap.get("number");
        String type = (String) labMap.get("type");
        String relStr = transferType(field, dataMap);
        relMap.put(field, relStr);
        boolean createFlag = false;
        switch (labType) {
            case "text":
                createFlag = createLabel(beforeCreatVo);
                break;
            case "head":
                createFlag = createLabel(beforeCreatVo);
                if (!createFlag) {
                    //若当前为枚举特殊处理
                    if (FieldTypeEnum.COMBO.getType().equals(type)) {
                        handlerReallyWord(beforeCreatVo);
                    }
                }
                break;
            case "content":
                if (FieldTypeEnum.COMBO.getType().equals(type)) {
                    //若当前为枚举特殊处理
                    handlerReallyWord(beforeCreatVo);
                    break;
                }
                if (FieldTypeEnum.BOOLEAN.getType().equals(type)) {
                    String displayName = (String) labMap.get("displayname");
                    String number = (String) labMap.get("number");
                    // Boolean values arrive as "1"/"0" from getRealData, so a true value shows the
                    // localized "是" and false "否"; an empty value shows "-".
                    String value = HRStringUtils.isEmpty(relStr) ? "-" : ("0".equals(relStr) ? ResManager.loadKDString("否", "AbstractCardDrawEdit_12", "hr-hspm-formplugin") : ResManager.loadKDString("是", "AbstractCardDrawEdit_13", "hr-hspm-formplugin"));
                    String relLabStr = displayName + "：" + value;
                    relMap.put(number, relLabStr);
                    break;
                }
                String displayName = (String) labMap.get("displayname");
                String number = (String) labMap.get("number");
                String value = HRStringUtils.isEmpty(relStr) ? "-" : relStr;
                //处理日期问题
                Object dateObj = dataMap.get(field);
                // A date equal to the system maximum date, as judged by CommonUtil.getMaxDate, is
                // shown as "-" instead of the far-future date.
                if (dateObj instanceof Date) {
                    Date endDate = (Date) dateObj;
                    if (CommonUtil.getMaxDate(endDate)) {
                        value = "-";
                    }
                }
                String relLabStr = displayName + "：" + value;
                relMap.put(number, relLabStr);
                break;
            default:
                break;
        }
        if (createFlag) {
            return true;
        }
        //自定义改变label值
        createFlag = customChangeLabelValue(beforeCreatVo);
        return createFlag;
    }

    /**
     * Looks the field up in the metadata of its page entity ("pnumber") and only proceeds for
     * combo fields whose number and page are both set.
     */
    private void handlerReallyWord(BeforeCreatVo beforeCreatVo) {
        Map<String, Object> labMap = beforeCreatVo.getLabMap();
        String labType = beforeCreatVo.getLabType();
        String number = (String) labMap.get("number");
        String pnumber = (String) labMap.get("pnumber");
        if (HRStringUtils.isNotEmpty(number) && HRStringUtils.isNotEmpty(pnumber) && FieldTypeEnum.COMBO.getType().equals(labMap.get("type"))) {
            IDataEntityProperty property = MetadataServiceHelper.getDataEntityType(pnumber).getAllFields().get(number);
            handlerShow(beforeCreatVo, property);
        }
    }

    /**
     * Replaces the relMap text with the localized name of the combo item whose value equals the
     * stored string. It returns at once when the stored value is empty and leaves the text
     * unchanged when no item matches; if several items matched, the last one would win.
     */
    protected void handlerShow(BeforeCreatVo beforeCreatVo, IDataEntityProperty property) {
        if (!(property instanceof ComboProp)) {
            return;
        }
        Map<String, Object> dataMap = beforeCreatVo.getDataMap();
        Map<String, Object> labMap = beforeCreatVo.getLabMap();
        String number = (String) labMap.get("number");
        Map<String, String> relMap = beforeCreatVo.getRelMap();
        ComboProp comboProp = (ComboProp) property;
        List<ValueMapItem> values = comboProp.getComboItems();
        for (ValueMapItem item : values) {
            String pageValue = item.getValue();
            String dbValue = (String) dataMap.get(number);
            if (HRStringUtils.isEmpty(dbValue)){
                return;
            }
            if (HRStringUtils.isEmpty(pageValue)) {
                continue;
            }
            if (pageValue.equals(dbValue)) {
                relMap.put(number, item.getName().getLocaleValue());
            }
        }
    }

    /**
     * Hook: return true to suppress the label after the default text has been computed.
     */
    protected boolean customChangeLabelValue(BeforeCreatVo beforeCreatVo) {
        return false;
    }

    /**
     * Styles the label by section and then always attaches it to the panel, after
     * customChangeLabelStyle has run. Head labels are bold 14px, type tags use the bordered pill
     * style, and content labels get a 10px bottom margin. Content labels take the "margincontent"
     * width ("24%" from defineSpecial, so about four fit on a line) unless dyCreateNewField
     * returns false.
     */
    protected void afterCreateLabel(AfterCreatVo afterCreatVo) {
        String labType = afterCreatVo.getLabType();
        LabelAp fieldAp = afterCreatVo.getFieldAp();
        Style style = new Style();
        afterCreatVo.setStyle(style);
        switch (labType) {
            case "head":
                fieldAp.setForeColor("#212121");
                fieldAp.setFontWeight("600");
                fieldAp.setFontSize(14);
                fieldAp.setTextAlign("center");
                fieldAp.setAlignSelf("center");
                break;
            case "text":
                // Type tags get a "100px" radius and default colors from setLabelColorStyle.
                setLabelColorStyle(new TextColorVo(style, fieldAp, null, null, "100px"));
                break;
            case "content":
                boolean createWidth = true;
                if (HRStringUtils.isNotEmpty((String) getDefineSpecial("dyfield"))) {
                    createWidth = dyCreateNewField(afterCreatVo);
                }
                if (createWidth) {
                    String width = (String) getDefineSpecial("margincontent");
                    fieldAp.setWidth(new LocaleString(width));
                }
                Margin margin = new Margin();
                margin.setBottom("10px");
                style.setMargin(margin);
                fieldAp.setStyle(style);
                break;
            default:
                break;
        }
        customChangeLabelStyle(afterCreatVo);
        afterCreatVo.getMainAp().getItems().add(fieldAp);
    }

    //自定义新增新的control
    protected boolean dyCreateNewField(AfterCreatVo afterCreatVo) {
        return true;
    }

    protected void customChangeLabelStyle(AfterCreatVo afterCreatVo) {
    }

    /**
     * Returns true when the field value counts as empty: for a DynamicObject that has a "name"
     * property, an empty name; otherwise whatever CommonUtil.objIsEmpty decides.
     */
    protected boolean createLabel(BeforeCreatVo beforeCreatVo) {
        Map<String, Object> labMap = beforeCreatVo.getLabMap();
        Map<String, Object> dataMap = beforeCreatVo.getDataMap();
        String field = (String) labMap.get("number");
        Object obj = dataMap.get(field);
        if (obj instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) obj;
            if (PropertyHelper.existProperty(dy, "name")) {
                return HRStringUtils.isEmpty(dy.getString("name"));
            }
        }
        return CommonUtil.objIsEmpty(obj);
    }

    /**
     * Hook for the attachment row: null shows the default attachment bar without querying, TRUE
     * enables the credential-image labels, FALSE lists attachments normally.
     */
    protected Boolean isImageAttachment(Map<String, Object> dataMap) {
        return Boolean.FALSE;
    }

    /**
     * Only the first attach field sets up the row. A null image flag draws an empty grey bar and
     * stops. A missing or zero record id draws nothing. Otherwise attachments are fetched once for
     * the first field's page, and that list is reused for every field.
     */
    private void createAttachAp(FlexPanelAp mainAp, Map<String, Object> dataMap, int idx) {
        List<Map<String, Object>> attachFields = cardViewVo.getAttachFields();
        Boolean isImageAttachment = isImageAttachment(dataMap);
        if (attachFields == null || attachFields.size() == 0) {
            return;
        }
        List<Map<String, Object>> attTotal = new ArrayList<>();
        FlexPanelAp attachPanelAp = new FlexPanelAp();
        for (int index = 0; index < attachFields.size(); index++) {
            Map<String, Object> filedMap = attachFields.get(index);
            String page = (String) filedMap.get("pnumber");
            if (index == 0) {
                //默认情况展示附件页签
                if (isImageAttachment == null) {
                    initAttachAp(mainAp, attachPanelAp, page, idx, true);
                    return;
                }
                Long pkId = (Long) dataMap.get("id");
                if (pkId == null || pkId == 0) {
                    return;
                }
                attTotal = AttachmentServiceHelper.getAttachments(page, pkId, getAttachmentApName(page));
                initAttachAp(mainAp, attachPanelAp, page, idx, false);
            }
            createAttContentAp(index, attachPanelAp, attTotal, filedMap, idx, isImageAttachment, page, dataMap);
        }
    }

    /**
     * Adds a 39px bottom row to the card: grey background when it is a placeholder, otherwise a
     * thin top border. The attachment panel key is page plus record index.
     */
    private void initAttachAp(FlexPanelAp mainAp, FlexPanelAp attachPanelAp, String page, int idx, boolean emptyAtt) {
        String forId = (String) timeMap.get("formid");
        FlexPanelAp botMainAp = ApCreateUtils.createOriginalFlexAp("contentsubbottomap" + forId + idx, "contentsubbottomap" + forId + idx);
        AttacheHandlerService.getInstance().setMargin(botMainAp, null, null, "4px", null);
        botMainAp.setDirection("column");
        botMainAp.setHeight(new LocaleString("39px"));
        if (emptyAtt) {
            botMainAp.setBackColor("#F5F5F5");
        } else {
            Style style1 = new Style();
            Border border = new Border();
            border.setTop("#E5E5E5 solid 1px");
            style1.setBorder(border);
            botMainAp.setStyle(style1);
        }
        mainAp.getItems().add(botMainAp);
        attachPanelAp.setKey(page + idx);
        attachPanelAp.setWidth(new LocaleString("100%"));
        attachPanelAp.setWrap(false);
        attachPanelAp.setGrow(0);
        attachPanelAp.setDirection("row");
        attachPanelAp.setAlignItems("flex-start");
        attachPanelAp.setJustifyContent("flex-start");
        AttacheHandlerService.getInstance().setMargin(attachPanelAp, "10px", null, null, null);
        botMainAp.getItems().add(attachPanelAp);
    }

    /**
     * For the certificate form with the image flag on, each attach field can get an icon and a
     * label keyed "1_<kind>-page-id-panel-<formid>attach<index>_<idx>". In every other case only
     * the first field is used, and only when attachments exist; its label reads "附件(n)" with the
     * attachment count. A null flag never reaches here because createAttachAp returns first.
     */
    public void createAttContentAp(int index, FlexPanelAp attachPanelAp, List<Map<String, Object>> attachments,
                                   Map<String, Object> filedMap, int idx, Boolean isImageAttachment, String page, Map<String, Object> dataMap) {
        Object id = dataMap.get("id");

        String key = (String) filedMap.get("formid");
        if ("hspm_percre_dv".equals(key) && isImageAttachment) {
            String imageStr = hideImageUrl(filedMap, dataMap);
            String displayName = (String) filedMap.get("displayname");
            Tuple<Boolean, String> cardTp = setCardName(imageStr, dataMap, displayName, id);
            if (cardTp.item1) {
                attacheImage(index, attachPanelAp, key);
                String labelKey = "1_" + imageStr + "-" + page + "-" + id +
                        "-" + getAttachmentApName(page) + "-" + key + "attach" + index + "_" + idx;
                LabelAp attachAp = createLabelAp(labelKey, cardTp.item2, null, "7px", 12);
                attachPanelAp.getItems().add(attachAp);
            }
        } else {
            if (index != 0) {
                return;
            }
            if (attachments.size() == 0) {
                return;
            }
            attacheImage(index, attachPanelAp, key);
            // The "-" separated layout of this key is exactly what showAttachmentForm splits. The
            // key contains "attach", so onGetControl gives it a Label and handleClickEvent opens
            // the attachment dialog.
            String attKey = "0-" + page + "-" + id + "-" + getAttachmentApName(page)
                    + "-" + key + "attach" + index + "_" + idx;
            LabelAp attachAp = createLabelAp(attKey, String.format(ResManager.loadKDString("附件(%s)",
                            "AbstractCardDrawEdit_14", "hr-hspm-formplugin"), attachments.size())
                    , null, "7px", 12);
            attachPanelAp.getItems().add(attachAp);
        }
    }

    /**
     * Returns whether to show the image label and its caption. Without a certificate type, or with
     * a type that has an empty number, the field's display name is shown. Otherwise the type
     * number is cached for showAttachmentForm and getCardCNByEN may supply a different result.
     */
    private Tuple<Boolean, String> setCardName(String imageStr, Map<String, Object> dataMap, String displayName, Object id) {
        Object typeObj = dataMap.get("credentialstype");
        if (typeObj == null) {
            return Tuple.create(Boolean.TRUE, displayName);
        }
        if (typeObj instanceof DynamicObject) {
            DynamicObject typeDy = (DynamicObject) typeObj;
            String number = typeDy.getString("number");
            if (HRStringUtils.isEmpty(number)) {
                return Tuple.create(Boolean.TRUE, displayName);
            }
            //在隐藏域放入数据
            getView().getPageCache().put(imageStr + id + imageStr, number);
            Tuple<Boolean, String> imgName = AttacheHandlerService.getInstance().getCardCNByEN(imageStr, displayName, number);
            if (imgName != null) {
                return imgName;
            }
        }
        return Tuple.create(Boolean.TRUE, displayName);
    }

    /**
     * Caches the image value of the face or back image field under "imagetypeface"/"imagetypeback"
     * plus the record id, and returns the kind used in the label key, or "" for other fields. Both
     * timeMap entries must be set, because equals is called on them.
     */
    private String hideImageUrl(Map<String, Object> filedMap, Map<String, Object> dataMap) {
        IPageCache pageCache = getView().getPageCache();
        Object id = dataMap.get("id");
        String field = (String) filedMap.get("number");
        String imageTypeFace = (String) getDefineSpecial("imagetypeface");
        String imageTypeBack = (String) getDefineSpecial("imagetypeback");
        if (imageTypeFace.equals(field)) {
            pageCache.put("imagetypeface" + id, (String) dataMap.get(field));
            return "faceimage";
        } else if (imageTypeBack.equals(field)) {
            pageCache.put("imagetypeback" + id, (String) dataMap.get(field));
            return "reverseimage";
        }
        return "";
    }

    /**
     * The icon key contains "image", so onGetControl builds a clickable Label for it as well.
     */
    private void attacheImage(int index, FlexPanelAp attachPanelAp, String key) {
        ImageAp attachImageAp = new ImageAp();
        attachImageAp.setKey(key + "_" + "image" + index);
        attachImageAp.setWidth(new LocaleString("13px"));
        attachImageAp.setHeight(new LocaleString("16px"));
        attachImageAp.setImageKey("/icons/mobile/other/icon_attachment.png");
        attachPanelAp.getItems().add(attachImageAp);
        Margin imageMargin = new Margin();
        imageMargin.setBottom("7px");
        imageMargin.setRight("4px");
        Style imageStyle = new Style();
        imageStyle.setMargin(imageMargin);
        attachImageAp.setStyle(imageStyle);
    }

    /**
     * The occupational qualification page keeps attachments in "attachmentpanelap"; certificates
     * and every other page use "attachmentpanelap_std".
     */
    protected String getAttachmentApName(String page) {
        if ("hrpi_percre".equals(page)) {
            return "attachmentpanelap_std";
        } else if ("hrpi_perocpqual".equals(page)) {
            return "attachmentpanelap";
        }
        return "attachmentpanelap_std";
    }

    /**
     * Blue clickable label with a fixed 25px right margin; the left margin is set only when given,
     * and the bottom margin is always set.
     */
    private static LabelAp createLabelAp(String key, String name, String marginLeft, String marginBottom, int fontSize) {
        LabelAp lblName = new LabelAp();
        lblName.setKey(key);
        lblName.setName(new LocaleString(name));
        lblName.setForeColor("#5E80EB");
        lblName.setFontSize(fontSize);
        lblName.setClickable(true);

        Style style = new Style();
        Margin margin = new Margin();
        if (HRStringUtils.isNotEmpty(marginLeft)) {
            margin.setLeft(marginLeft);
        }
        margin.setRight("25px");
        margin.setBottom(marginBottom);
        style.setMargin(margin);
        lblName.setStyle(style);
        return lblName;
    }

    /**
     * Builds the time-axis header row above a card (dot, date range, buttons) and adds it only if
     * it received any items.
     */
    protected void drawTimeHeadFlex(TimeApVo timeApVo) {
        List<String> butList = getButList();
        //获取创建需要的参数
        int index = timeApVo.getIndex();
        FlexPanelAp contentAp = timeApVo.getContentAp();
        Map<String, Object> dataMap = timeApVo.getDataMap();
        //首先构建一个横向的逻辑资源
        FlexPanelAp headContentAp = ApCreateUtils.createOriginalFlexAp("contentbigsubap" + timeMap.get("formid") + index, "contentbigsubap" + timeMap.get("formid") + index);
        headContentAp.setJustifyContent("center");
        headContentAp.setAlignItems("center");
        headContentAp.setAlignContent("center");
        headContentAp.setOverflow("hidden");
        headContentAp.setGrow(0);
        AttacheHandlerService.getInstance().setMargin(headContentAp, "3px", "8px", null, "12px");

        setTimeHeadDetail(headContentAp, dataMap, butList, index);
        if (headContentAp.getItems().size() != 0) {
            contentAp.getItems().add(headContentAp);
        }
    }

    /**
     * With no time fields only the buttons panel is drawn, and only when buttons exist. Otherwise
     * the row holds the dot marker, the date labels with a localized "至" after the first date, and
     * the buttons. So a start date and an open end date read like "2020-01-01 至 今".
     */
    private void setTimeHeadDetail(FlexPanelAp headContentAp, Map<String, Object> dataMap, List<String> butList, int idx) {
        String ope = (String) getDefineSpecial("formid");
        List<Map<String, Object>> timeFields = cardViewVo.getTimeFields();
        if (timeFields == null || timeFields.size() == 0) {
            //只画右侧按钮
            FlexPanelAp rightAp = ApCreateUtils.createOriginalFlexAp("contentbigthreerightap" + idx, "contentbigthreerightap" + idx);
            createOperationAp(rightAp, ope, butList, dataMap);
            if (butList != null && butList.size() != 0) {
                headContentAp.getItems().add(rightAp);
            }
            return;
        }
        LabelAp labelAp = getTimeLabelAp(idx);
        headContentAp.getItems().add(labelAp);
        FlexPanelAp leftAp = ApCreateUtils.createOriginalFlexAp("contentbigthreeeleftap" + idx, "contentbigthreeeleftap" + idx);
        leftAp.setAlignItems("center");
        leftAp.setAlignContent("center");
        headContentAp.getItems().add(leftAp);
        FlexPanelAp rightAp = ApCreateUtils.createOriginalFlexAp("contentbigthreerightap" + idx, "contentbigthreerightap" + idx);
        headContentAp.getItems().add(rightAp);
        for (int index = 0; index < timeFields.size(); index++) {
            Map<String, Object> filedMap = timeFields.get(index);
            String number = (String) filedMap.get("number");
            String relStr = transferType(number, dataMap);
            boolean maxJudge = false;
            // End dates may be replaced by the localized "今"; such a label is pulled 10px to the
            // left.
            if ("sysenddate".equals(number) || "enddate".equals(number)) {
                Tuple<String, Boolean> tuple = handlerDate(filedMap, dataMap, number, relStr);
                relStr = tuple.item1;
                maxJudge = tuple.item2;
            }
            LabelAp fieldAp = ApCreateUtils.createLabelAp(number + "fixtimeid" + idx, relStr);
            if (maxJudge) {
                Style fieldStyle = new Style();
                Margin fieldMargin = new Margin();
                fieldStyle.setMargin(fieldMargin);
                fieldMargin.setLeft("-10px");
                fieldAp.setStyle(fieldStyle);
            }
            leftAp.getItems().add(fieldAp);
            if (index == 0) {
                String tody = ResManager.loadKDString("至", "AbstractCardDrawEdit_9", "hr-hspm-formplugin");
                LabelAp fixAp = ApCreateUtils.createLabelAp(number + "fix" + idx, tody);
                Style style = new Style();
                Margin margin = new Margin();
                style.setMargin(margin);
                margin.setLeft("10px");
                margin.setRight("10px");
                fixAp.setStyle(style);
                leftAp.getItems().add(fixAp);
            }
        }
        createOperationAp(rightAp, ope, butList, dataMap);
    }

    /**
     * Compares the stored date with today at day precision. Outside the PERATTACHED
     * classification, a date after today or equal to the system maximum shows "今" with the flag
     * set, except on the job relation page when the record's business status is "2", where the
     * real date stays. In all other cases the date or the incoming text is returned with the flag
     * false.
     */
    private Tuple<String, Boolean> handlerDate(Map<String, Object> filedMap, Map<String, Object> dataMap, String number, String relStr) {
        Tuple<String, Boolean> tuple = Tuple.create(relStr, false);
        Object dateObj = dataMap.get(number);
        if (dateObj != null) {
            Date date = (Date) dateObj;
            String dbDateStr = HRDateTimeUtils.format(date, "yyyy-MM-dd");
            String currDateStr = HRDateTimeUtils.format(new Date(), "yyyy-MM-dd");
            Date dbDate = null;
            Date currDate = null;
            try {
                dbDate = HRDateTimeUtils.parseDate(dbDateStr, "yyyy-MM-dd");
                currDate = HRDateTimeUtils.parseDate(currDateStr, "yyyy-MM-dd");
            } catch (ParseException exc) {
                logger.error("handlerDateException", exc);
            }
            String pageNumber = (String) filedMap.get("pnumber");
            PersonModelClassificationEnum classification = PersonModelUtil.getClassification(pageNumber);
            if (PersonModelClassificationEnum.PERATTACHED != classification) {
                if (dbDate != null) {
                    // A failed parse leaves dbDate null and the incoming text is kept; parse
                    // errors are only logged.
                    if (HRDateTimeUtils.dayAfter(dbDate, currDate) || CommonUtil.getMaxDate(dbDate)) {
                        if ("hrpi_empjobrel".equals(pageNumber) && "2".equals(dataMap.get("businessstatus"))) {
                            return Tuple.create(dbDateStr, false);
                        }
                        relStr = ResManager.loadKDString("今", "AbstractCardDrawEdit_4", "hr-hspm-formplugin");
                        return Tuple.create(relStr, true);
                    } else {
                        return Tuple.create(dbDateStr, false);
                    }
                }
            }
        }
        return tuple;
    }

    /**
     * Draws no buttons in preview, with an empty list, or when the page's business status is "-1".
     * Each label key is ope + "_" + button + record id, for example
     * "hspm_empsuprel_dv_shamdel_42", which the click handlers split on "_" to get the record id
     * back.
     */
    private void createOperationAp(FlexPanelAp rightAp, String ope, List<String> butList, Map<String, Object> dataMap) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 增加预览界面，所有操作按钮都不展示
        String preView = (String) formShowParameter.getCustomParam("preview");
        if (HRStringUtils.isNotEmpty(preView)) {
            return;
        }
        String businessStatus = (String) formShowParameter.getCustomParam("businessstatus");
        if (butList == null || butList.size() == 0) {
            return;
        }
        //零时状态不显示操作按钮
        if (HRStringUtils.equals(businessStatus, "-1")) {
            return;
        }
        boolean hideEdit = false;
        // Records with business status "2" on EMPATTACHED or DEPEMPATTACHED pages lose the edit
        // button; the mapping form id is resolved again from the page parameters to decide this.
        if (butList.contains("shamedit_") && "2".equals(dataMap.get("businessstatus"))) {
            String mappingFormId = ParamAnalysisUtil.getMappingFormId(ParamAnalysisUtil.getParams(formShowParameter));
            PersonModelClassificationEnum classification = PersonModelUtil.getClassification(mappingFormId);
            hideEdit = classification == PersonModelClassificationEnum.EMPATTACHED || classification == PersonModelClassificationEnum.DEPEMPATTACHED;
        }
        int actButCount = hideEdit ? butList.size() - 1 : butList.size();
        for (int index = 0; index < butList.size(); index++) {
            String but = butList.get(index);
            if ("shamedit_".equals(but) && hideEdit) {
                continue;
            }
            Long pkStr = (Long) dataMap.get("id");
            String labelKey = ope + "_" + but + pkStr;
            LabelAp editAp = ApCreateUtils.createLabelAp(labelKey, getRelButCn(but));
            if ("shamedit_".equals(but)) {
                editAp.setOperationKey("do_edit");
            } else if ("shamdel_".equals(but)) {
                editAp.setOperationKey("do_del");
            } else if ("shamview_contract_".equals(but)) {
                editAp.setOperationKey("do_viewcontract");
            }
            editAp.setFontSize(12);
            editAp.setClickable(true);
            editAp.setForeColor("themeColor");
            rightAp.getItems().add(editAp);
            // A "|" separator is drawn only when exactly two buttons are shown: [shamedit_,
            // shamdel_] draws edit | delete. When edit is hidden, actButCount drops to 1 and no
            // separator appears.
            if (actButCount == 2 && index < butList.size() - 1) {
                LabelAp cutAp = createCutAp("cut_" + ope, "|");
                rightAp.getItems().add(cutAp);
            }
        }
        rightAp.setJustifyContent("flex-end");
        rightAp.setDirection("row");
    }

    /**
     * Localized captions for the three button kinds; any other value gives a null caption.
     */
    private String getRelButCn(String but) {
        if ("shamedit_".equals(but)) {
            return ResManager.loadKDString("修改", "AbstractCardDrawEdit_15", "hr-hspm-formplugin");
        } else if ("shamdel_".equals(but)) {
            return ResManager.loadKDString("删除", "AbstractCardDrawEdit_2", "hr-hspm-formplugin");
        } else if ("shamview_contract_".equals(but)) {
            return ResManager.loadKDString("查看最新合同协议", "AbstractCardDrawEdit_3", "hr-hspm-formplugin");
        }
        return null;
    }

    /**
     * An 8px-high centered "|" label with 8px margins on both sides, used between head fields and
     * between buttons.
     */
    private LabelAp createCutAp(String cut, String value) {
        LabelAp cutAp = ApCreateUtils.createLabelAp(cut, value);
        cutAp.setHeight(new LocaleString("8px"));
        cutAp.setTextAlign("center");
        cutAp.setAlignSelf("center");
        Style style = new Style();
        Margin margin = new Margin();
        style.setMargin(margin);
        margin.setLeft("8px");
        margin.setRight("8px");
        cutAp.setStyle(style);

        return cutAp;
    }

    /**
     * Returns a single space, not an empty string, when the field is missing or its value cannot
     * be converted, so labels never get null text.
     */
    protected String transferType(String number, Map<String, Object> dataMap) {
        Object data = dataMap.get(number);
        if (data == null) {
            return " ";
        }
        //获取真实数据
        Object realData = getRealData(data, number);
        if (realData == null) {
            return " ";
        }
        return String.valueOf(realData);
    }

    /**
     * 按实体字段的类型转文本：带时间的日期字段为 yyyy-MM-dd HH:mm:ss，其它同 transferType(number, dataMap)
     */
    protected String transferType(String number, Map<String, Object> dataMap, String entityId) {
        Object data = dataMap.get(number);
        if (data instanceof Date && MetadataServiceHelper.getDataEntityType(entityId).getAllFields().get(number) instanceof DateTimeProp) {
            return HRDateTimeUtils.format((Date) data, "yyyy-MM-dd HH:mm:ss");
        }
        return transferType(number, dataMap);
    }

    /**
     * 查询卡片数据前的扩展：可改动展示字段、卡片设置与查询参数
     */
    protected void childPointModify(CardBindDataDTO cardBindDataDTO) {
    }

    /**
     * 打开新增、修改弹窗前补充弹窗参数
     */
    protected void doSetCustomParam(FormShowParameter oldForm, String labelName, FormShowParameter form) {
    }

    /**
     * 删除成功后的自定义处理，返回 true 表示已自行提示与刷新
     */
    protected boolean customDelEntity(Long pkId, String entityName) {
        return false;
    }

    /**
     * 确认删除后由卡片自行删除，返回 true 表示已处理、不再按数据 id 删除
     */
    protected boolean customNewDelEntity(MessageBoxClosedEvent messageBoxClosedEvent) {
        return false;
    }

    /**
     * 查询出卡片数据后补充数据
     */
    protected void supplementDataList(QueryDbVo queryDbVo, List<Map<String, Object>> result) {
    }

    /**
     * 特殊卡片（specialcard）的自定义区域：contentApVo 带卡片面板与自定义区域面板
     */
    protected void buildCustomData(ContentApVo contentApVo) {
    }

    /**
     * 头部字段之间是否加分隔线
     */
    protected boolean createSplit() {
        return true;
    }

    /**
     * Converts a record value to display text. Numbers keep at most one fraction digit in the
     * default locale, so 1234.56 becomes "1,234.6" where comma grouping applies. Dates become
     * yyyy-MM-dd and Booleans "1"/"0". DynamicObjects use name, then number, then the BaseRefEnum
     * mapping for the field. Unhandled types give " ".
     */
    private Object getRealData(Object data, String number) {
        if (data instanceof String) {
            return (String) data;
        } else if (data instanceof ILocaleString) {
            return ((ILocaleString) data).getLocaleValue();
        } else if (data instanceof Number) {
            NumberFormat format = NumberFormat.getInstance();
            format.setMaximumFractionDigits(1);
            return format.format(data);
        } else if (data instanceof Date) {
            return HRDateTimeUtils.format((Date) data, "yyyy-MM-dd");
        } else if (data instanceof Boolean) {
            return ((Boolean) data) ? "1" : "0";
        } else if (data instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) data;
            if (PropertyHelper.existProperty(dy, "name")) {
                return ((DynamicObject) data).getString("name");
            } else if (PropertyHelper.existProperty(dy, "number")) {
                return ((DynamicObject) data).getString("number");
            } else {
                // For referenced records without name or number: id 0 gives "", a preloaded
                // "field.relField" value is used when present, and otherwise the base entity is
                // queried by id for relField.
                BaseRefEnum fieldTypeByCode = BaseRefEnum.getFieldTypeByCode(number);
                if (fieldTypeByCode != null) {
                    long baseId = dy.getLong("id");
                    if (baseId == 0L) {
                        return "";
                    }
                    String relField = fieldTypeByCode.getField();
                    String findField = number + "." + relField;
                    if (PropertyHelper.existProperty(dy, findField)) {
                        return getBaseNameOrNumber(dy.get(findField));
                    }
                    HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(fieldTypeByCode.getBaseEntity());
                    DynamicObject dynamicObject = baseServiceHelper.queryOne(relField, baseId);
                    if (dynamicObject != null) {
                        return getBaseNameOrNumber(dynamicObject.get(relField));
                    }
                }
            }
        }
        return " ";
    }

    /**
     * Reads name, else number, from a referenced record; anything else, including null, gives "".
     */
    private String getBaseNameOrNumber(Object subData) {
        if (subData instanceof DynamicObject) {
            DynamicObject subDataDy = (DynamicObject) subData;
            if (PropertyHelper.existProperty(subDataDy, "name")) {
                return subDataDy.getString("name");
            } else if (PropertyHelper.existProperty(subDataDy, "number")) {
                return subDataDy.getString("number");
            }
        }
        return "";
    }

    /**
     * The round timeline dot: a 13px white label with a 2px theme-colored border and 10px radius;
     * its key is a space plus the index.
     */
    private LabelAp getTimeLabelAp(int index) {
        LabelAp labelAp = ApCreateUtils.createLabelAp(" " + index, " ");
        labelAp.setWidth(new LocaleString("13px"));
        labelAp.setHeight(new LocaleString("13px"));
        labelAp.setRadius("10px");
        labelAp.setBackColor("#ffffff");
        labelAp.setForeColor("#ffffff");
        Style style = new Style();
        Border border = new Border();
        String borderStyle = "2px_solid_themeColor";
        border.setBottom(borderStyle);
        border.setTop(borderStyle);
        border.setLeft(borderStyle);
        border.setRight(borderStyle);
        style.setBorder(border);
        Margin margin = new Margin();
        style.setMargin(margin);
        margin.setRight("10px");
        labelAp.setStyle(style);
        return labelAp;
    }

    /**
     * Raw lookup with no default; callers cast the value, and boolean callers unbox it, so missing
     * keys must be avoided for those.
     */
    protected Object getDefineSpecial(String key) {
        return timeMap.get(key);
    }

    /**
     * Fills the shared timeMap and returns that same map. The button list goes under "timebut",
     * "timeinbut" or "headbut" depending on the time flag and the contract button. Fixed defaults:
     * attachments off, content width "24%", formid = view entity id (used in all control keys),
     * resetap off, top margin "12px".
     */
    protected Map<String, Object> defineSpecial(DefineSpecialVo dsVo) {
        String viewContractBut = dsVo.getViewContractBut();
        if (dsVo.getTimeFlag()) {
            if (HRStringUtils.isEmpty(viewContractBut)) {
                putButCount(dsVo.getTimeEdit(), dsVo.getTimeDel(), timeMap, "timebut", true, dsVo);
            } else {
                putButCount(dsVo.getTimeEdit(), dsVo.getViewContractBut(), timeMap, "timeinbut", true, dsVo);
            }
        } else {
            putButCount(dsVo.getHeadEdit(), dsVo.getHeadDel(), timeMap, "headbut", false, dsVo);
        }
        timeMap.put("timeOutBut", dsVo.isTimeOutBut());
        timeMap.put("attach", Boolean.FALSE);
        timeMap.put("margincontent", "24%");
        timeMap.put("formid", getView().getEntityId());
        timeMap.put("resetap", Boolean.FALSE);
        timeMap.put("margintop", "12px");
        return timeMap;
    }

    /**
     * Stores a button list only when edit or delete is non-empty, and always sets "timeflex". The
     * normal order is edit then delete. With a contract button, the second argument is that button
     * and it comes first: edit "shamedit_" plus contract "shamview_contract_" gives
     * [shamview_contract_, shamedit_].
     */
    private void putButCount(String edit, String del, Map<String, Object> timeMap, String headBut, boolean timeFlag, DefineSpecialVo dsVo) {
        String viewContractBut = dsVo.getViewContractBut();
        if (HRStringUtils.isNotEmpty(edit) || HRStringUtils.isNotEmpty(del)) {
            List<String> butList = new ArrayList<>();
            //校验
            if (HRStringUtils.isEmpty(viewContractBut)) {
                if (HRStringUtils.isNotEmpty(edit)) {
                    butList.add(edit);
                }
                if (HRStringUtils.isNotEmpty(del)) {
                    butList.add(del);
                }
            } else {
                if (HRStringUtils.isNotEmpty(del)) {
                    butList.add(del);
                }
                if (HRStringUtils.isNotEmpty(edit)) {
                    butList.add(edit);
                }
            }
            timeMap.put(headBut, butList);
        }
        timeMap.put("timeflex", timeFlag);
    }

    /**
     * Walks the groups and fields of the tab parameters and returns the field list to query. That
     * list holds every field number, plus "number.relField" for BaseRefEnum fields, then "id", and
     * "businessstatus" when the mapped entity has it. A new CardViewVo is built from the
     * comma-separated field names in compareVo and replaces the current one. The local cardViewVo
     * hides the field of the same name until setCardViewVo stores it.
     */
    protected List<String> setChildFieldVo(FieldTransVo fieldTransVo) {
        Map<String, Object> tabMap = fieldTransVo.getTabMap();
        CardViewCompareVo compareVo = fieldTransVo.getCompareVo();
        CardViewVo cardViewVo = new CardViewVo();
        List<String> fieldList = new ArrayList<>();
        List<String> timeFields = new ArrayList<>();
        List<String> headFields = new ArrayList<>();
        List<String> textFields = new ArrayList<>();
        List<String> contentFields = new ArrayList<>();
        List<String> attFields = new ArrayList<>();
        String formId = (String) tabMap.get("pagenumber");
        List<Map<String, Object>> groups = (List<Map<String, Object>>) tabMap.get("groups");
        for (Map<String, Object> filedMap : groups) {
            List<Map<String, Object>> fields = (List<Map<String, Object>>) filedMap.get("fields");
            for (Map<String, Object> field : fields) {
                String number = (String) field.get("number");
                //如果为其他项目，那么组合成id，THirdId
                BaseRefEnum fieldTypeByCode = BaseRefEnum.getFieldTypeByCode(number);
                if (fieldTypeByCode != null) {
                    String relField = fieldTypeByCode.getField();
                    fieldList.add(number + "." + relField);
                }
                fieldList.add(number);
                //时间轴字段赋值
                if (HRStringUtils.isNotEmpty(compareVo.getTimeFields())) {
                    setDataToVoList(compareVo.getTimeFields(), field, timeFields, "time", cardViewVo, formId);
                }
                //头部字段进行赋值
                if (HRStringUtils.isNotEmpty(compareVo.getHeadFields())) {
                    setDataToVoList(compareVo.getHeadFields(), field, headFields, "head", cardViewVo, formId);
                }
                //类型字段进行赋值
                if (HRStringUtils.isNotEmpty(compareVo.getTextFields())) {
                    setDataToVoList(compareVo.getTextFields(), field, textFields, "text", cardViewVo, formId);
                }
                //布局字段进行赋值
                if (HRStringUtils.isNotEmpty(compareVo.getContentFields())) {
                    setDataToVoList(compareVo.getContentFields(), field, contentFields, "content", cardViewVo, formId);
                }
                //附件字段进行赋值
                if (HRStringUtils.isNotEmpty(compareVo.getAttachFields())) {
                    setDataToVoList(compareVo.getAttachFields(), field, attFields, "attach", cardViewVo, formId);
                }
            }
        }
        logger.info(MessageFormat.format("setChildVoToDataMap--{0}", fieldList));
        fieldList.add("id");
        //加入状态
        String mappingFormId = ParamAnalysisUtil.getMappingFormId(tabMap);
        if (HRStringUtils.isNotEmpty(mappingFormId) && MetadataServiceHelper.getDataEntityType(mappingFormId).getAllFields().containsKey("businessstatus")) {
            fieldList.add("businessstatus");
        }
        //设置模板Vo赋值
        setCardViewVo(cardViewVo);
        return fieldList;
    }

    /**
     * Hands the matching setter a one-element list for a newly seen configured field. For time
     * fields, a "startdate" arriving after other time fields is inserted at the front of the
     * existing list, so the start date always precedes the end date in the header.
     */
    private void setDataToVoList(String field, Map<String, Object> fieldMap, List<String> fieldCompare, String type, CardViewVo tempCardViewVo, String formId) {
        List<Map<String, Object>> list = setFields(field, fieldMap, fieldCompare, formId);
        if (list == null || list.size() <= 0) {
            return;
        }
        if ("time".equals(type)) {
            List<Map<String, Object>> timeFields = tempCardViewVo.getTimeFields();
            String startStr = (String) fieldMap.get("number");
            if (timeFields != null && timeFields.size() > 0 && "startdate".equals(startStr)) {
                timeFields.addAll(0, list);
            } else {
                tempCardViewVo.setTimeFields(list);
            }
        } else if ("head".equals(type)) {
            tempCardViewVo.setHeadFields(list);
        } else if ("text".equals(type)) {
            tempCardViewVo.setTextFields(list);
        } else if ("content".equals(type)) {
            tempCardViewVo.setContentFields(list);
        } else if ("attach".equals(type)) {
            tempCardViewVo.setAttachFields(list);
        }
    }

    /**
     * Returns a one-element list for a field named in the comma-separated config, and null when it
     * is not configured. It also returns null when the field was already recorded in the tracking
     * list, which it updates. The copied map adds the page's formid to the field's number, type,
     * displayname and pnumber.
     */
    private List<Map<String, Object>> setFields(String field, Map<String, Object> filedMap, List<String> fields, String formId) {
        List<Map<String, Object>> tempGroups = new ArrayList<>();
        List<String> fieldList = Arrays.asList(field.split(","));
        String number = (String) filedMap.get("number");
        if (!fieldList.contains(number)) {
            return null;
        }
        if (!fields.contains(number)) {
            Map<String, Object> tempMap = new HashMap<>(16);
            tempMap.put("number", filedMap.get("number"));
            tempMap.put("type", filedMap.get("type"));
            tempMap.put("displayname", filedMap.get("displayname"));
            tempMap.put("pnumber", filedMap.get("pnumber"));
            tempMap.put("formid", formId);
            tempGroups.add(tempMap);
            fields.add(number);
            return tempGroups;
        } else {
            return null;
        }
    }


    /**
     * Draws a bordered tag whose border takes the text color: with no color given, the text is
     * "#666666" and the border "#666666 solid 1px". The background defaults to almost transparent
     * white. The radius is applied only when one is supplied.
     */
    protected void setLabelColorStyle(TextColorVo textColorVo) {
        String radius = textColorVo.getRadius();
        LabelAp labelAp = textColorVo.getLabelAp();
        String forColor = textColorVo.getForColor();
        String backColor = textColorVo.getBackColor();
        Style style = textColorVo.getStyle();
        if (HRStringUtils.isNotEmpty(radius)) {
            labelAp.setRadius(radius);
        }
        //设置样式居中 以及背景色
        labelAp.setTextAlign("center");
        labelAp.setAlignSelf("center");

        if (HRStringUtils.isEmpty(forColor)) {
            forColor = "#666666";
        }

        if (HRStringUtils.isEmpty(backColor)) {
            backColor = "rgba(255,255,255,0.1)";
        }

        labelAp.setBackColor(backColor);
        labelAp.setForeColor(forColor);
        labelAp.setFontSize(12);
        String borderColor = forColor + " " + "solid" + " " + "1px";
        Border border = new Border();
        border.setBottom(borderColor);
        border.setTop(borderColor);
        border.setLeft(borderColor);
        border.setRight(borderColor);
        style.setBorder(border);
        Padding padding = new Padding();
        padding.setLeft("8px");
        padding.setRight("8px");
        padding.setBottom("2px");
        padding.setTop("2px");
        style.setPadding(padding);

        Margin margin = new Margin();
        margin.setLeft("10px");
        margin.setTop("2px");
        margin.setBottom("2px");
        style.setMargin(margin);
        labelAp.setStyle(style);
    }

    /**
     * Builds "emptyap" holding a centered image and the localized "暂无数据" text. Its top margin is
     * 16px on the main page and 10% elsewhere.
     */
    protected FlexPanelAp createNoDataPanel() {
        FlexPanelAp parentPanelAp = new FlexPanelAp();
        parentPanelAp.setKey("emptyap");
        parentPanelAp.setDirection("column");
        parentPanelAp.setAlignItems("stretch");
        parentPanelAp.setWrap(false);

        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("nodatapanel");
        flexPanelAp.setWrap(false);
        flexPanelAp.setGrow(1);
        flexPanelAp.setDirection("column");
        flexPanelAp.setAlignItems("center");
        flexPanelAp.setJustifyContent("center");

        FlexPanelAp showCharacterPanel = new FlexPanelAp();
        showCharacterPanel.setKey("showcharactorap");
        showCharacterPanel.setJustifyContent("center");
        showCharacterPanel.setGrow(1);
        showCharacterPanel.setShrink(0);
        showCharacterPanel.setAlignSelf("stretch");
        showCharacterPanel.setWidth(new LocaleString("220px"));

        LabelAp textLbl = new LabelAp();
        textLbl.setKey("textlblap");
        textLbl.setName(new LocaleString(ResManager.loadKDString("暂无数据", "AbstractCardDrawEdit_16", "hr-hspm-formplugin")));
        textLbl.setFontSize(14);
        textLbl.setForeColor("#666");
        textLbl.setTextAlign("center");

        ImageAp imageAp = new ImageAp();
        imageAp.setKey("imageap");
        /**
         * 背景图
         */
        imageAp.setImageKey("images/pc/emotion/fxjd_no_data.png");
        flexPanelAp.getItems().add(imageAp);
        flexPanelAp.getItems().add(textLbl);
        parentPanelAp.getItems().add(flexPanelAp);
        String top = "16px";
        if (!AttacheHandlerService.getInstance().judgeIsMain(getView().getFormShowParameter())) {
            top = "10%";
        }
        AttacheHandlerService.getInstance().setMargin(parentPanelAp, top, null, null, null);
        return parentPanelAp;
    }

    /**
     * Queries the entity with the requested fields joined by commas. An empty field list returns
     * an empty result without querying. In preview mode a single generated record replaces the
     * query. Query errors are logged and give an empty result. Each record becomes a map, is added
     * to the result and, when setToList is set, is appended to dataList. supplementDataList runs
     * last on the full result.
     */
    protected List<Map<String, Object>> queryAndAssDataFromDb(QueryDbVo queryDbVo) {
        String entityId = queryDbVo.getEntityId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityId);
        List<Map<String, Object>> result = new ArrayList<>();
        String fieldStr = CommonUtil.listToString(queryDbVo.getFields(), ',');
        if (HRStringUtils.isEmpty(fieldStr)) {
            return result;
        }

        QFilter[] filters = queryDbVo.getFilters();
        ArrayList<QFilter> filterList = new ArrayList<>(Arrays.asList(filters));
        // Only current-version records with data status "1" are read, in addition to the caller's
        // filters.
        QFilter curFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter dataFilter = new QFilter("datastatus", "=", "1");
        filterList.add(curFilter);
        filterList.add(dataFilter);
        QFilter[] qFilters = filterList.toArray(new QFilter[filterList.size()]);

        DynamicObject[] query = null;
        try {
            if ("preview".equals(getView().getFormShowParameter().getCustomParam("preview"))) {
                query = new DynamicObject[]{getPreViewData(serviceHelper)};
            } else if (HRStringUtils.isEmpty(queryDbVo.getOrderBy())) {
                query = serviceHelper.query(fieldStr, qFilters);
            } else {
                query = serviceHelper.query(fieldStr, qFilters, queryDbVo.getOrderBy());
            }
        } catch (Exception err) {
            logger.error(entityId + "queryAndAssDataFromDbExceptio" + err);
        }
        if (HRObjectUtils.isEmpty(query)) {
            return result;
        }
        // 处理语言/学校字段显示为其他的问题
        boolean isLanguageSkills = entityId.equals("hrpi_languageskills");
        boolean isEduExp = entityId.equals("hrpi_pereduexp");
        for (DynamicObject dynamicObject : query) {
            Map<String, IDataEntityProperty> allFields = ((MainEntityType) query[0].getDataEntityType()).getAllFields();
            if (allFields.containsKey("otherlanguagecert") && allFields.containsKey("languagecert")) {
                String otherValue = dynamicObject.getString("otherlanguagecert");
                // For language skills, a filled-in other-certificate text replaces the certificate
                // value so the card shows what was typed; "-" and "" count as not filled in.
                if (isLanguageSkills && !otherValue.equals("-") && !otherValue.equals("")) {
                    dynamicObject.set("languagecert", otherValue);
                }
            }
            if (allFields.containsKey("schoolrecord") && allFields.containsKey("graduateschool")) {
                String otherSchool = dynamicObject.getString("schoolrecord");
                String school = dynamicObject.getString("graduateschool.number");
                // For education records whose graduate school has this fixed number, the free-text
                // school record is shown in its place.
                if (isEduExp && HRStringUtils.equals(school, "30000010_S")) {
                    dynamicObject.set("graduateschool", otherSchool);
                }
            }

            List<Map<String, Object>> resultList = new ArrayList<>();
            try {
                resultList.add(HRDynamicObjectUtils.convertDynamicObjectToMap(dynamicObject));
                result.addAll(resultList);

                if (queryDbVo.getSetToList()) {
                    //对字段进行赋值
                    setDataList(resultList);
                }
            } catch (Exception err) {
                logger.error(entityId + "setDataToMapCardViewVoError" + err);
            }
        }
        supplementDataList(queryDbVo, result);
        return result;
    }

    /**
     * Builds a fake record for preview from the first group's fields, keyed by field number;
     * Collectors.toMap throws if two fields share a number. Without parameters, groups or fields,
     * an empty generated object is returned.
     */
    private DynamicObject getPreViewData(HRBaseServiceHelper serviceHelper) {
        Map<String, Object> tabList = ParamAnalysisUtil.getParams(getView().getFormShowParameter());
        if (tabList != null) {
            List<Map<String, Object>> groups = ParamAnalysisUtil.getGroups(tabList);
            if (!CollectionUtils.isEmpty(groups)) {
                List<Map<String, Object>> fields = ParamAnalysisUtil.getFields(groups.get(0));
                if (!CollectionUtils.isEmpty(fields)) {
                    Map<String, Map<String, Object>> map = fields.stream().collect(Collectors.toMap(
                            val -> (String) val.get("number"), val -> val));
                    return creatVirtualData(serviceHelper, map);
                }
            }
        }

        return serviceHelper.generateEmptyDynamicObject();
    }

    /**
     * With a non-empty field map only the listed properties are filled, and each gets its field
     * info. With a null or empty map every property is filled and fieldInfo stays null.
     */
    private DynamicObject creatVirtualData(HRBaseServiceHelper serviceHelper, Map<String, Map<String, Object>> fieldMap) {

        DynamicObject virtualData = serviceHelper.generateEmptyDynamicObject();
        DataEntityPropertyCollection collection = virtualData.getDynamicObjectType().getProperties();

        Map<String, Object> fieldInfo = null;
        for (IDataEntityProperty dataEntityProperty : collection) {
            // 指定了字段时只填充指定的字段
            if (!CollectionUtils.isEmpty(fieldMap) && (fieldInfo = fieldMap.get(dataEntityProperty.getName())) == null) {
                continue;
            }
            fillField(virtualData, dataEntityProperty, fieldInfo);
        }
        return virtualData;
    }

    /**
     * Fills one property with preview data. Base data from an "hrpi" entity gets a nested fake
     * record built the same way. Base data with a display name gets a fake record (id 1111, number
     * "1010_S" and name when those properties exist). Other base data gets the lowest-id record,
     * enabled ones only when an enable flag exists. Dates whose names contain "end" get the system
     * maximum date, other dates now; combos get "1"; text gets the display name.
     */
    private void fillField(DynamicObject virtualData, IDataEntityProperty dataEntityProperty, Map<String, Object> fieldInfo) {
        String propName = dataEntityProperty.getName();
        if ((dataEntityProperty instanceof BasedataProp)) {
            BasedataProp basedataProp = (BasedataProp) dataEntityProperty;

            String entityName = basedataProp.getBaseEntityId();
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
            if (entityName.contains("hrpi")) virtualData.set(propName, creatVirtualData(helper, null));
            else if (fieldInfo != null && HRStringUtils.isNotEmpty((String) fieldInfo.get("displayname"))) {
                DynamicObject dy = helper.generateEmptyDynamicObject();
                dy.set("id", 1111L);
                if (PropertyHelper.existProperty(entityName, "number")) {
                    dy.set("number", "1010_S");
                }
                if (PropertyHelper.existProperty(entityName, "name")) {
                    dy.set("name", fieldInfo.get("displayname"));
                }
                virtualData.set(propName, dy);
            } else {
                QFilter filter = new QFilter("id", ">", 0L);
                if (PropertyHelper.existProperty(entityName, "enable")) {
                    filter.and("enable", "=", "1");
                }


                DynamicObject[] dys = helper.query("id,number,name", new QFilter[]{filter}, "id", 1);

                if (dys != null && dys.length > 0) {
                    virtualData.set(propName, dys[0]);
                }

            }

        } else if (((dataEntityProperty instanceof DateProp)) || ((dataEntityProperty instanceof DateTimeProp))) {
            if (dataEntityProperty.getName().contains("end")) {
                virtualData.set(propName, new Timestamp(HRDateTimeUtils.getSysMaxDate().getTime()));
            } else {
                virtualData.set(propName, new Timestamp(System.currentTimeMillis()));
            }
        } else if ((dataEntityProperty instanceof ComboProp)) {
            virtualData.set(propName, "1");
        } else if ((dataEntityProperty instanceof TextProp)) {
            String entityId = virtualData.getDynamicObjectType().getName();
            // These two text fields stay unset in preview, so the replacement steps in
            // queryAndAssDataFromDb are driven only by the generated values of the other fields.
            if ("schoolrecord".equals(propName) && "hrpi_pereduexp".equals(entityId)) {
                return;
            }
            if ("otherlanguagecert".equals(propName) && "hrpi_languageskills".equals(entityId)) {
                return;
            }
            if (fieldInfo != null && HRStringUtils.isNotEmpty((String) fieldInfo.get("displayname"))) {
                virtualData.set(propName, fieldInfo.get("displayname"));
            } else {
                LocaleString localeString = dataEntityProperty.getDisplayName();
                if (localeString != null) virtualData.set(propName, localeString.getLocaleValue());
            }
        }
    }

    public CardViewVo getCardViewVo() {
        return cardViewVo;
    }

    public void setCardViewVo(CardViewVo cardViewVo) {
        this.cardViewVo = cardViewVo;
    }

    public AbstractCardDrawEdit() {
    }

    public AbstractCardDrawEdit(CardViewVo cardViewVo) {
        this.cardViewVo = cardViewVo;
    }

    public Map<String, Object> getTimeMap() {
        return timeMap;
    }

    public void setTimeMap(Map<String, Object> timeMap) {
        this.timeMap = timeMap;
    }

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    /**
     * Appends when a list already exists and adopts the given list only when the field is null;
     * queryAndAssDataFromDb calls this once per record.
     */
    public void setDataList(List<Map<String, Object>> dataList) {
        if (this.dataList == null) {
            this.dataList = dataList;
        } else {
            this.dataList.addAll(dataList);
        }
    }

    /**
     * Handles the delete confirmation. Cancel or a handled customNewDelEntity just releases the
     * mutex. Otherwise the entity is "hrpi_" plus the second "_" token of the callback id and the
     * record id is the last token, so "hspm_empsuprel_dv_shamdel_42" gives "hrpi_empsuprel" and
     * 42. An unclassified entity falls back to the page's "mappingFormid".
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (!MessageBoxResult.Yes.equals(result) && !MessageBoxResult.OK.equals(result)) {
            MutexHelper.release(getView());
            return;
        }
        if (customNewDelEntity(messageBoxClosedEvent)) {
            MutexHelper.release(getView());
            return;
        }
        String key = messageBoxClosedEvent.getCallBackId();
        String[] split = key.split("_");
        String pkStr = split[split.length - 1];
        //此处获取到的curEntity应该是映射的实体
        String curEntity = "hrpi_" + split[1];
        if (HRStringUtils.isNotEmpty(key)) {
            PersonModelClassificationEnum classification = PersonModelUtil.getClassification(curEntity);
            if (classification == null) {
                //获取映射的当前实体
                Map<String, Object> pageCustomParam = AttacheHandlerService.getInstance().getPageCustomParam(getView().getFormShowParameter(), getView().getEntityId());
                curEntity = (String) pageCustomParam.get("mappingFormid");
                classification = PersonModelUtil.getClassification(curEntity);
            }
            DynamicObject[] dyArr = null;
            // PERATTACHED records and job relations are read before deletion, because person, boid
            // and sourcevid are needed for the change record sent after a successful delete.
            if (PersonModelClassificationEnum.PERATTACHED == classification || "hrpi_empjobrel".equals(curEntity)) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(curEntity);
                dyArr = serviceHelper.queryOriginalArray("person.id,boid,sourcevid", new QFilter[]{new QFilter("id", "=", Long.parseLong(pkStr))});
            }
            Long personId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("person"));
            Map<Long, Long> pkPersonIdMap = new HashMap<>(16);
            pkPersonIdMap.put(Long.parseLong(pkStr), personId);
            //卡片进行删除操作的时候，检验是否存在同步字段被删除，如果是同步人员，则删除同步发送信息到主页
            List<Long> personIds = AttacheHandlerService.getInstance().validateSyncFieldsDelChange(curEntity, pkPersonIdMap);
            Map<String, Object> resultMap = AttacheHandlerService.getInstance().invokeDel(Collections.singletonList(Long.parseLong(pkStr)), curEntity, Boolean.TRUE);
            if (AttacheHandlerService.isSuccess(resultMap)) {
                //若影响到的人才进行人变更发送数据
                if (personIds != null && personIds.size() > 0) {
                    AttacheHandlerService.getInstance().sendChangeInfoSyncToSysUser(personIds);
                }
                //删除成功发送删除信息
                if (dyArr != null && dyArr.length > 0) {
                    String realFormId = AttacheHandlerService.getInstance().getRealFormId(getView(), "pagenumber", false);
                    AttacheHandlerService.getInstance().sendHpfsChgDeleteRecord(dyArr, curEntity, realFormId);
                }
                // Unless customDelEntity reports it handled things, a success message is shown and
                // the view refreshed. The attachment cleanup runs either way.
                if (!customDelEntity(Long.parseLong(pkStr), curEntity)) {
                    getView().showSuccessNotification(ResManager.loadKDString("删除成功", "AbstractCardDrawEdit_5", "hr-hspm-formplugin"));
                    getView().updateView();
                }
                delAttachMent(pkStr);
            } else {
                getView().showErrorNotification(ResManager.loadKDString("删除失败", "AbstractCardDrawEdit_17", "hr-hspm-formplugin"));
            }
        }
        // The mutex taken in handleClickEvent is released here after both success and failure.
        MutexHelper.release(getView());
    }

    /**
     * Removes the deleted record's attachments from the "delattachform" form under the "delattach"
     * panel key, once per distinct uid. Nothing happens when the key is not configured or no
     * attachments exist, and errors are logged, not rethrown.
     */
    private void delAttachMent(String pkStr) {
        String attKey = (String) getDefineSpecial("delattach");
        String delAttForm = (String) getDefineSpecial("delattachform");
        if (HRStringUtils.isNotEmpty(attKey)) {
            try {
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(delAttForm, pkStr, attKey);
                if (attachments == null || attachments.size() == 0) {
                    return;
                }
                Set<String> uidSet = attachments.stream().map(tem -> (String) tem.get("uid")).collect(Collectors.toSet());
                uidSet.forEach(uid -> AttacheHandlerService.getInstance().invokeRemoveAttachment(delAttForm, pkStr, uid));
            } catch (Exception esc) {
                logger.error("delAttachFailPkIdIs", pkStr);
                logger.error("delAttachFail", esc);
            }
        }
    }
}
