package kd.hr.hspm.formplugin.web.mobile.absbase;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.NoLineTimeHisVersionChangeService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;
import kd.sdk.hr.hspm.business.helper.InfoGroupHelper;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.business.service.MultiViewTemplateService;
import kd.sdk.hr.hspm.common.utils.ApprovalEntityUtils;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;
import kd.sdk.hr.hspm.common.utils.PersonModelUtil;
import kd.hr.hspm.common.constants.DynConfigConstants;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.hr.hspm.common.constants.PersonModelClassificationEnum;
import kd.hr.hspm.common.constants.ScheduleDrawConstants;
import kd.hr.hspm.common.constants.attachenum.BaseRefEnum;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.utils.ComboItemUtil;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;
import kd.sdk.hr.hspm.common.utils.PropertyHelper;
import kd.hr.hspm.formplugin.web.schedule.service.FieldContainerViewService;
import kd.hr.hspm.formplugin.web.schedule.utils.DynamicPanelUtils;
import kd.hr.hspm.formplugin.web.schedule.utils.TemplateEditUtils;

/**
 * Besides the mobile form plugin events, the class listens for F7 (base-data) selections in
 * afterF7Select and implements UploadListener so subclasses can route upload and remove events to
 * defaultUploadAttachment and defaultRemoveAttachment; the two constant interfaces only contribute
 * constants.
 */
@Deprecated
public class AbstractMobileFormDrawEdit extends AbstractMobFormPlugin implements AfterF7SelectListener,
        DynConfigConstants, ScheduleDrawConstants, UploadListener {
    private static final Log logger = LogFactory.getLog(AbstractMobileFormDrawEdit.class);


    /**
     * Builds the per-group view or edit containers in getGroupAp; it is created once per plugin
     * instance and holds no state that this class reads back.
     */
    protected final FieldContainerViewService fieldContainerViewService = new FieldContainerViewService();

    /**
     * Parsed form of the "params" custom parameter, with keys groupname, targetkey and groups; it
     * stays null until beforeBindData or another method parses it, and methods that build the
     * "<groupname>-entrycache" key read it directly, so they rely on one of those parses having
     * happened first in the same instance.
     */
    protected Map<String, Object> tabList = null;

    /**
     * Flags describing how the form is hosted; this class only ever puts "isdia", while
     * beforeClick and commonIgnoreSet read "cacheingore" and "across_entity", so those two keys
     * take effect only when a subclass's diffDialogOrForm adds them.
     */
    protected Map<String, Object> diffMap = new HashMap<>();

    /**
     * Static, so a single set is shared by every instance of every subclass in the JVM rather than
     * belonging to one form.
     */
    protected static Set<String> ignoreSet = new HashSet<>();

    /**
     * Prefix of the home-page cache flag IS_CHANGE + entityId + pkid that afterBindData sets once
     * the not-passed tip has been shown, so the tip appears only once for each record while that
     * cache lives.
     */
    protected String IS_CHANGE = "isChange";

    /**
     * Control keys of the toolbar buttons; registerListener wires the edit, save, abandon and
     * cancel keys, while beforeClick and click compare against literal strings equal to these
     * values, so changing a value here alone does not change that dispatch.
     */
    protected static String BTN_SAVE = "btn_save";

    protected static String BTN_EDIT = "btn_edit";

    protected static String BTN_ABANDON = "btn_abandon";

    protected static String BTN_CANCEL = "btn_cancel";

    /**
     * Label hidden together with the abandon button by drawFlex whenever isExistNotPassBill finds
     * no rejected approval rows for this group.
     */
    protected static String TIP_LABEL = "tiplabel";

    protected static String BTN_DELETE = "btn_delete";

    /**
     * 附件字段属性的类名
     */
    protected static final String ATTACHMENT_PROP = "AttachmentProp";

    /**
     * 附件面板标识
     */
    protected String getAttachmentKey() {
        // Subclasses may return another key, but saveAttachments, setAttachment, dealUpdateData
        // and several other methods use the literal "attachmentpanelap_std" directly, so
        // overriding this only affects callers that ask for the key.
        return "attachmentpanelap_std";
    }

    @Override
    public void registerListener(EventObject e) {
        // The parent registration must run first; the extra "notpassinfo" key lets click show the
        // rejection summary, while the edit and save keys are also handled earlier in beforeClick.
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_EDIT, BTN_SAVE, BTN_ABANDON, BTN_CANCEL, "notpassinfo"});
    }

    @Override
    public void contextMenuClick(ContextMenuClickEvent evt) {
        super.contextMenuClick(evt);
        logger.info("contextMenuClick method");
        // A context-menu item with the same key as the button opens the rejection summary in click
        // mode, which also shows a "nothing to modify" box when there are no rejected rows.
        if (evt.getItemKey().equalsIgnoreCase("notpassinfo")) {
            showNoPassInfoConfirm(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Two callbacks are handled: "btn_abandon" comes from the confirmation opened in click and
        // runs abandon() on Yes; "confirm" comes from the post-save box in closeView, whose only
        // button is relabelled as close and mapped to Cancel, so closing it finishes the save by
        // closing or refreshing the view.
        if ("btn_abandon".equals(messageBoxClosedEvent.getCallBackId()) &&
                MessageBoxResult.Yes.toString().equals(messageBoxClosedEvent.getResultValue())) {
            abandon();
        } else if ("confirm".equals(messageBoxClosedEvent.getCallBackId()) &&
                MessageBoxResult.Cancel.toString().equals(messageBoxClosedEvent.getResultValue())) {
            this.excuteCloseView(this.getView());
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView view;
        // Forms whose entity id ends in "_mdg" sit two levels below the view that holds the
        // approval data, others one level; the matching ancestor is given to
        // ApprovalHelper.removeOldVersonData, and a missing parent simply skips that step.
        if (this.getView().getEntityId().endsWith("_mdg")) {
            view = this.getView().getParentView().getParentView();
        } else {
            view = this.getView().getParentView();
        }
        if (view != null) {
            ApprovalHelper.removeOldVersonData(view);
        }
        // Called before drawing so diffMap already holds its flags when later code such as
        // beforeClick reads them.
        diffDialogOrForm();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String tabInfo = formShowParameter.getCustomParam("params");
        // Sets the instance tabList that drawFlex, formatFlexFields (through getComboItemMap) and
        // the cache-key builders read; for hspm_pereduexp_mdg the education form supplies its
        // layout in "expParams", which replaces it.
        tabList = SerializationUtils.fromJsonString(tabInfo, Map.class);
        if (this.getView().getEntityId().equals("hspm_pereduexp_mdg")) {
            String tabInfoNew = this.getView().getFormShowParameter().getCustomParam("expParams");
            tabList = SerializationUtils.fromJsonString(tabInfoNew, Map.class);
        }
        // Order matters: drawFlex builds the groups and toggles the not-passed panel, customDraw
        // lets a subclass append to the same container, and only then is the finished layout
        // pushed into the "container" control of the view.
        FlexPanelAp flexPanelAp = this.drawFlex(e, tabList, "container");
        customDraw(flexPanelAp, e);
        // 将动态Ap布局填充到视图容器中
        MultiViewTemplateService.getInstance().setApToView(flexPanelAp, "container", this.getView());
        // Any non-null "ispreview" value, whatever its content, hides the mobile toolbar so a
        // preview cannot be edited or saved.
        Object ispreview = this.getView().getFormShowParameter().getCustomParam("ispreview");
        if (ispreview != null) {
            this.getView().setVisible(Boolean.FALSE, "mtoolbarap");
        }
        // Runs after the layout exists so an override can address the drawn field controls; the
        // base version does nothing.
        dataFieldInputLimit();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A missing pkid (adding a new record) becomes "" so the once-only key still forms, e.g.
        // entity "hspm_x" without pkid gives "isChangehspm_x".
        String pkId = (String) this.getView().getFormShowParameter().getCustomParam("pkid");
        if (HRStringUtils.isEmpty(pkId)) {
            pkId = "";
        }
        String flag = PageCacheUtils.getHomePageCache(this.getView())
                .get(IS_CHANGE + this.getView().getEntityId() + pkId);
        // Once the flag is in the home-page cache the automatic rejection summary is not shown
        // again for this entity and record.
        if (flag != null) {
            return;
        }
        // Called with isClick false, so it only returns true, and sets the flag, when the approval
        // bill is in status "G" and at least one rejected row matched this record or group.
        if (showNoPassInfoConfirm(false)) {
            PageCacheUtils.getHomePageCache(this.getView()).put(IS_CHANGE + this.getView().getEntityId() + pkId,
                    String.valueOf(true));
        }
    }

    /**
     * Builds and shows the rejection summary for the current group and reports whether one was
     * shown. PC file pages never show it. With isClick false it runs only for status "G" bills and
     * stays silent when nothing matches; with isClick true it also runs for other statuses and
     * shows a "no information to modify" box instead of returning silently. Each rejected row adds
     * "display name:reason" plus CRLF, with a default text when no reason was entered.
     */
    private boolean showNoPassInfoConfirm(boolean isClick) {
        if (BusinessUtils.isPCFilePage(this.getView().getEntityId())) {
            return false;
        }
        // Relabels the Cancel result of the OK-only box with the localized close text; the same
        // map is reused for the empty-info box.
        HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("关闭", "AbstractMobileFormDrawEdit_4", "hr-hspm-formplugin"));
        // Only the first approval bill returned is examined; null or empty means there is nothing
        // pending, which in click mode produces the empty-info box.
        DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(this.getView());
        if (currentEntry == null || currentEntry.length == 0) {
            if (isClick) {
                String emptyInfo = ResManager.loadKDString("暂无需要修改的信息。", "AbstractMobileFormDrawEdit_7",
                        "hr-hspm-formplugin");
                this.getView()
                        .showConfirm(ResManager.loadKDString("修改提示", "AbstractMobileFormDrawEdit_6", "hr-hspm-formplugin"),
                                emptyInfo, MessageBoxOptions.OK, ConfirmTypes.Default, null, btnNameMaps);
            }

            return false;
        }
        StringBuilder info = new StringBuilder();
        DynamicObject dynamicObject = currentEntry[0];
        String billStatus = dynamicObject.getString("billstatus");
        // Status "G" is the same status isExistNotPassBill and abandon() require; with any other
        // status an explicit click still lists the rows, but the automatic call returns false.
        if ("G".equals(billStatus) || isClick) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String tabInfo = formShowParameter.getCustomParam("params");
            // Re-parsed here because this method can run from click or contextMenuClick without
            // beforeBindData having set tabList in the same request.
            tabList = SerializationUtils.fromJsonString(tabInfo, Map.class);
            if (this.getView().getEntityId().equals("hspm_pereduexp_mdg")) {
                this.getModel().getDataEntity();
                String tabInfoNew = this.getView().getFormShowParameter().getCustomParam("expParams");
                tabList = SerializationUtils.fromJsonString(tabInfoNew, Map.class);
            }
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            String customParam = (String) this.getView().getFormShowParameter().getCustomParam("pkid");
            // An absent pkid becomes 0, which selects the group-wide branch below instead of the
            // per-record one.
            Long pkid = Long.parseLong(customParam == null ? "0" : customParam);
            if (pkid != 0) {
                // A row is listed only if its status flag is true, its firstgroupnum equals the
                // group's targetkey and its dataid equals pkid; the equals calls compare boxed
                // objects, so dataid must be stored as a Long for a match.
                for (DynamicObject next : entryentity) {
                    if (next.getBoolean("status") &&
                            next.get("firstgroupnum").equals(tabList.get("targetkey")) &&
                            next.get("dataid").equals(pkid)) {
                        String displayname = next.getString("displayname");
                        // Attachment rows replace their display name with the generic localized
                        // attachment label, so the summary reads "attachment:reason" whatever the
                        // field was called.
                        if (next.getString("fieldtype").equals(FieldTypeEnum.ATTACHMENT.getType())) {
                            displayname = ResManager.loadKDString("附件", "PereduexpcertDynHelper_7", "hr-hspm-formplugin");
                        }
                        info.append(displayname).append(":")
                                .append(HRStringUtils.isNotEmpty(next.getString("reason")) ? next.getString("reason")
                                        : ResManager.loadKDString("未填写不通过理由。", "AbstractMobileFormDrawEdit_3",
                                        "hr-hspm-formplugin")).append("\r\n");
                    }
                }
                // Subclasses with entry rows add their own rejected lines here, after the
                // header-level ones; the default adds nothing.
                appendEntryNotPassInfo(info, entryentity, tabList, pkid);
            } else {
                // A dialog form ("_mdg") without pkid is adding a new record, so no rows can
                // belong to it; it returns false after the optional empty-info box.
                if (this.getView().getEntityId().endsWith("_mdg")) {
                    showEmptyInfo(isClick, btnNameMaps);
                    return false;
                }
                // Without a record id every rejected row of the group is listed, with no dataid
                // filter, and attachment rows keep their stored display name here.
                for (DynamicObject next : entryentity) {
                    if (next.getBoolean("status") && next.get("firstgroupnum").equals(tabList.get("targetkey"))) {
                        info.append(next.getString("displayname")).append(":")
                                .append(HRStringUtils.isNotEmpty(next.getString("reason")) ? next.getString("reason")
                                        : ResManager.loadKDString("未填写不通过理由。", "AbstractMobileFormDrawEdit_3",
                                        "hr-hspm-formplugin")).append("\r\n");
                    }
                }
            }
        } else {
            return false;
        }
        // Only a non-empty summary counts as shown; returning true is what lets afterBindData
        // store the once-only flag.
        if (HRStringUtils.isNotEmpty(info.toString())) {
            this.getView().showConfirm(
                    ResManager.loadKDString("修改提示", "AbstractMobileFormDrawEdit_6", "hr-hspm-formplugin")
                    , info.toString(),
                    MessageBoxOptions.OK, ConfirmTypes.Default, null, btnNameMaps);
            return true;
        }
        showEmptyInfo(isClick, btnNameMaps);
        return false;
    }

    /**
     * 追加分录的不通过信息，默认空实现
     *
     * @param info
     * @param entryentity
     * @param tabList
     * @param pkid
     */
    protected void appendEntryNotPassInfo(StringBuilder info, DynamicObjectCollection entryentity,
                                          Map<String, Object> tabList, Long pkid) {

    }

    /**
     * Used when nothing was found; it shows the box only for an explicit click so automatic checks
     * stay silent.
     */
    private void showEmptyInfo(boolean isClick, HashMap<Integer, String> btnNameMaps) {
        if (isClick) {
            String emptyInfo = ResManager.loadKDString("暂无需要修改的信息。", "AbstractMobileFormDrawEdit_7", "hr-hspm-formplugin");
            this.getView()
                    .showConfirm(ResManager.loadKDString("修改提示", "AbstractMobileFormDrawEdit_6", "hr-hspm-formplugin"),
                            emptyInfo, MessageBoxOptions.OK, ConfirmTypes.Default, null, btnNameMaps);
        }
    }

    /**
     * True when the first approval bill has status "G" and holds a row with status true for this
     * group, matching pkid when one is given. For hspm_pereduexp_mdg the education record's
     * current certificates are also checked, each by its own primary key. Without pkid, "_mdg"
     * forms return false and other forms match any rejected row of the group.
     */
    protected boolean isExistNotPassBill(Map<String, Object> tabList) {

        DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(this.getView());
        if (currentEntry == null || currentEntry.length <= 0) {
            return false;
        }
        DynamicObject dynamicObject = currentEntry[0];
        String billStatus = dynamicObject.getString("billstatus");
        if (!"G".equals(billStatus)) {
            return false;
        } else {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            if (entryentity == null) {
                return false;
            }
            // The pkid custom parameter is parsed again here because this method receives only
            // tabList; an absent value becomes 0.
            String customParam = (String) this.getView().getFormShowParameter().getCustomParam("pkid");
            Long pkid = Long.parseLong(customParam == null ? "0" : customParam);
            if (pkid != 0) {
                long count =
                        entryentity.stream().filter(next -> next.get("firstgroupnum").equals(tabList.get("targetkey")) &&
                                        next.get("dataid").equals(pkid) && next.getBoolean("status"))
                                .count();
                if (count > 0) {
                    return true;
                }
                // Only the education dialog looks further at certificates, because rejected
                // certificate rows carry the certificate's id, not the education record's id.
                if (!this.getView().getEntityId().equals("hspm_pereduexp_mdg")) {
                    return false;
                }
                HRBaseServiceHelper certHelper = new HRBaseServiceHelper("hrpi_pereduexpcert");
                QFilter VersionFilter = new QFilter("iscurrentversion", "=", "1");
                // Certificates count in datastatus "1" or "-3"; "-3" is the status dealAddData
                // gives records saved as pending versions, so certificates still awaiting approval
                // are included.
                QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"1", "-3"});
                DynamicObject[] certDys = certHelper.loadDynamicObjectArray(
                        "hrpi_pereduexpcert",
                        new QFilter[]{new QFilter("pereduexp", "=", pkid), VersionFilter, statusFilter});
                logger.info("certDys=={}=={}", certDys, certDys.length);
                // The first certificate with a rejected row in this group makes the result true;
                // if none has one the method falls through to false.
                for (DynamicObject certDy : certDys) {
                    long num =
                            entryentity.stream().filter(next -> next.get("firstgroupnum").equals(tabList.get("targetkey")) &&
                                            next.get("dataid").equals(certDy.getPkValue()) && next.getBoolean("status"))
                                    .count();
                    if (num > 0) {
                        return true;
                    }
                }
            } else {
                if (this.getView().getEntityId().endsWith("_mdg")) {
                    return false;
                }
                long count = entryentity.stream().filter(next -> next.get("firstgroupnum").equals(tabList.get("targetkey")) &&
                        next.getBoolean("status")).count();
                if (count > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // Control metadata is loaded only through the subclass hook; the base version adds
        // nothing.
        changeShowFormData(e);
    }

    /**
     * The original main entity type is cloned so the dynamic properties for every field in
     * "params" are registered on a per-form copy rather than on the shared type; a clone failure
     * is wrapped in a KDException whose error code is this plugin's simple class name.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode(this.getClass().getSimpleName(), exp.getMessage()));
        }
        String param = this.getView().getFormShowParameter().getCustomParam("params");

        // The field list comes from the raw "params" only, so fields that exist only in
        // "expParams" or cached attachParams are not registered here.
        List<DrawFormFieldDto> drawFormFields = getAllFieldList(param);
        DynamicPanelUtils.registMobileDynamicProps(newMainType, drawFormFields, getPageCache());
        // 设置自定义的实体类型
        e.setNewEntityType(newMainType);
    }

    /**
     * Creates controls for dynamic fields on demand: the key asked for is matched against fields
     * parsed from "params" (or the cached "newParams") and from the cached "attachParams", and
     * each match is handed to TemplateEditUtils.addGetControlForMobile with its property class
     * name. A key equal to one of getEntityFields' entry keys, compared case-insensitively,
     * instead gets a new EntryGrid bound to this view.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String param = this.getView().getFormShowParameter().getCustomParam("params");
        if (this.getPageCache().get("newParams") != null) {
            param = this.getPageCache().get("newParams");
        }
        List<DrawFormFieldDto> drawFormFields = getAllFieldList(param);
        // When "attachParams" is absent, param keeps the string used above, so the same list is
        // parsed again and appended.
        if (this.getPageCache().get("attachParams") != null) {
            param = this.getPageCache().get("attachParams");
        }
        List<DrawFormFieldDto> drawFormFields1 = getAllFieldList(param);
        drawFormFields.addAll(drawFormFields1);
        drawFormFields.stream().filter(row -> HRStringUtils.equals(row.getField(), e.getKey())).forEach(row ->
                TemplateEditUtils.addGetControlForMobile(row.getClassSimpleName(), row.getField(), e, this));

        String key = e.getKey();
        Map<String, List<DrawFormFieldDto>> entityFields = this.getEntityFields();
        entityFields.forEach((entryKey, value) -> {
            if (entryKey.equalsIgnoreCase(key)) {
                EntryGrid entryGrid = new EntryGrid();
                entryGrid.setKey(key);
                entryGrid.setEntryKey(key);
                entryGrid.setView(this.getView());
                e.setControl(entryGrid);
            }
        });

    }

    /**
     * 绘制页面内容；number 为外层容器标识
     */
    protected FlexPanelAp drawFlex(EventObject e, Map<String, Object> tabList, String number) {
        // The container key parameter is not passed on; the two-argument overload always names the
        // container "container".
        return drawFlex(e, tabList);
    }

    /**
     * 是否存在审批不通过的单据；withCert 为真时教育经历的证件也算（同单参数形式）
     */
    protected boolean isExistNotPassBill(Map<String, Object> tabList, boolean withCert) {
        // The flag is not used; the single-argument check already includes certificates whenever
        // the form is hspm_pereduexp_mdg.
        return isExistNotPassBill(tabList);
    }

    /**
     * Builds the root column flex ("container", full width, no grow or shrink, overflow hidden)
     * and sets the form caption to the group name. Both tip labels are hidden first so
     * drawMainFlex can re-show one, and after the groups are drawn the abandon button, tip label
     * and not-passed panel are shown only when a rejected row exists.
     */
    protected FlexPanelAp drawFlex(EventObject e, Map<String, Object> tabList) {
        this.getView().getFormShowParameter().setCaption((String) tabList.get("groupname"));
        List<Map<String, Object>> groups = (List<Map<String, Object>>) tabList.get("groups");
        String groupNumber = (String) tabList.get("targetkey");
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("container");
        flexPanelAp.setId("container");
        flexPanelAp.setName(new LocaleString("content"));
        flexPanelAp.setDirection("column");
        flexPanelAp.setJustifyContent("stretch");
        flexPanelAp.setAlignItems("stretch");
        flexPanelAp.setGrow(0);
        flexPanelAp.setShrink(0);
        flexPanelAp.setWidth(new LocaleString("100%"));
        flexPanelAp.setOverflow("hidden");
        // Hidden unconditionally so a previous state does not linger; drawMainFlex re-shows
        // "tipslabelap" when any field is audited.
        getView().setVisible(Boolean.FALSE, "tipslabelap");
        getView().setVisible(Boolean.FALSE, "tipslabelapview");
        // 最外层总Flex，子项为Flex，主要负责页面整体配置
        this.drawMainFlex(groups, flexPanelAp, groupNumber);
        // 存在不通过的单据时展示不通过面板
        if (!isExistNotPassBill(tabList)) {
            // Abandoning only makes sense for a bill with rejected rows, so the button disappears
            // with the panel.
            this.getView().setVisible(Boolean.FALSE, BTN_ABANDON);
            this.getView().setVisible(Boolean.FALSE, TIP_LABEL);
            getView().setVisible(Boolean.FALSE, "notpasspanel");
        } else {
            getView().setVisible(Boolean.TRUE, "notpasspanel");
        }
        return flexPanelAp;
    }

    /**
     * Draws one section per group: all groups are first flattened to decide whether the audit tip
     * label is needed, then each group gets an optional title, a data id resolved from its first
     * field's source entity, and the container built by getGroupAp, appended in group order.
     */
    protected void drawMainFlex(List<Map<String, Object>> groups, FlexPanelAp flexPanelAp, String groupNumber) {
        List<DrawFormFieldDto> list = new ArrayList<>();
        groups.forEach(group -> {
            list.addAll(this.formatFlexFields(group));
        });

        // A single audited field anywhere on the form is enough to show the tip label telling the
        // user that edits need approval.
        boolean match = list.stream().anyMatch(DrawFormFieldDto::isIsAudit);
        if (match) {
            this.getView().setVisible(Boolean.TRUE, "tipslabelap");
        }

        // Loaded once and shared by every group's container instead of being fetched per group.
        DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(this.getView());
        for (int i = 0; i < groups.size(); i++) {
            // Passing false means no title is drawn in the base class; a subclass overrides
            // drawFormTitleFlex or calls it with true to get one.
            this.drawFormTitleFlex(i, groups, flexPanelAp, false);

            // Each group must produce at least one field after the getFlexFields filter, because
            // the first field's origPageId decides which entity the data id is read from; an empty
            // list would fail on get(0).
            List<DrawFormFieldDto> drawList = formatFlexFields(groups.get(i));
            Long boid = this.getDataId(drawList.get(0).getOrigPageId(), drawList);

            // Group containers are keyed "containerFlex_" plus the loop index, e.g. the third
            // group becomes "containerFlex_2", so the keys stay unique only while groups are drawn
            // in one pass.
            flexPanelAp.getItems().add(this.getGroupAp(drawList, (String) groups.get(i).get("gname"), groupNumber, i, boid,
                    currentEntry));
        }
    }

    /**
     * 添加按钮点击验证监听
     *
     * @param evt 事件对象
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btn_save".equals(key)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // Stored maximum dates are written back into the model before validation so the check
            // sees them; if validation fails they are cleared again with "0".
            setOrClearMaxDate("1");
            String param = formShowParameter.getCustomParam("params");
            Set<String> commonSet = new HashSet<>(16);
            String cacheStr = this.getView().getPageCache().get("cacheingore");
            String ignoreFlag = (String) diffMap.get("cacheingore");
            // The common ignore set is used only when diffMap holds a "cacheingore" flag and the
            // page cache holds a JSON set under that key; otherwise an empty set is passed.
            if (HRStringUtils.isNotEmpty(ignoreFlag) && cacheStr != null && HRStringUtils.isNotEmpty(cacheStr)) {
                commonSet = SerializationUtils.fromJsonString(cacheStr, Set.class);
            }
            logger.info("cachestr=={},ignoreflag=={}", cacheStr, ignoreFlag);
            String acrossEntity = (String) diffMap.get("across_entity");
            // 验证是否有非法输入
            List<DrawFormFieldDto> drawFormFields = getAllFieldList(param);
            // Fields reported hidden by isFieldHidden are left out, so they can never block
            // saving.
            List<DrawFormFieldDto> displayFields = drawFormFields.stream().filter(dto -> !isFieldHidden(dto))
                    .collect(Collectors.toList());
            String error = AttacheHandlerService.getInstance().checkIllegalInput(this.getView(), this.getModel(), displayFields,
                    commonSet, acrossEntity);
            if (HRStringUtils.isNotEmpty(error)) {
                setOrClearMaxDate("0");
                evt.setCancel(true);
                this.getView().showErrorNotification(error);
            }
        } else if (key.equals("btn_edit")) {
            // 如果存在审批中的单据，则中断，提示无法修改该审批单
            if (CommonUtil.existAuditingEntry(this.getView())) {
                this.getView().showConfirm(ResManager.loadKDString("该审批单据已在审批流程中，无法修改该审批单。", "AbstractMobileFormDrawEdit_1",
                        "hr-hspm-formplugin"), MessageBoxOptions.None);
                evt.setCancel(true);
            }
        }
    }

    /**
     * 设置或清除最大日期
     *
     * @param type 0-清除，1-设置
     */
    protected void setOrClearMaxDate(String type) {
        IPageCache oldDbData = this.getView().getPageCache();
        String dateStr = oldDbData.get("fieldlist");
        if (HRStringUtils.isEmpty(dateStr)) {
            return;
        }
        List<String> fieldList = SerializationUtils.fromJsonString(dateStr, List.class);
        if (fieldList == null || fieldList.size() == 0) {
            return;
        }
        // The writes are wrapped in beginInit and endInit so they count as initialization of the
        // model rather than user edits.
        this.getModel().beginInit();
        for (String maxDateField : fieldList) {
            if ("1".equals(type)) {
                String dateComposeStr = oldDbData.get(maxDateField);
                if (HRStringUtils.isEmpty(dateComposeStr)) {
                    continue;
                }
                // The cached entry must contain an underscore; a value without one leaves a single
                // element and indexing [1] fails.
                String[] dateComposeSplit = dateComposeStr.split("_");
                String canStrEdit = dateComposeSplit[0];
                String oldMaxDate = dateComposeSplit[1];
                if ("0".equals(canStrEdit)) {
                    this.getModel().setValue(maxDateField, oldMaxDate);
                }
            } else if ("0".equals(type)) {
                this.getModel().setValue(maxDateField, null);
            }
        }
        this.getModel().endInit();

    }

    /**
     * 按钮点击事件处理
     *
     * @param evt 事件对象
     */
    @Override
    public void click(EventObject evt) {
        // The parent handler runs first; only the abandon and notpassinfo keys are handled, save
        // and edit having been dealt with in beforeClick.
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (key.equals("btn_abandon")) {
            // The box is labelled cancel and confirm, shows the model's change description as
            // detail, and answers through confirmCallBack under id "btn_abandon", where only Yes
            // runs abandon().
            HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("取消", "AbstractMobileFormDrawEdit_12", "hr-hspm-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("确认", "AbstractMobileFormDrawEdit_13", "hr-hspm-formplugin"));
            String changeDesc = this.getModel().getChangeDesc();
            this.getView().showConfirm(
                    ResManager.loadKDString("操作放弃后，将恢复原始值，是否继续？", "AbstractMobileFormDrawEdit_8", "hr-hspm-formplugin"), changeDesc,
                    MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                    new ConfirmCallBackListener("btn_abandon", this), btnNameMaps);
        } else if (key.equals("notpassinfo")) {
            showNoPassInfoConfirm(true);
        }
    }


    /**
     * 放弃逻辑
     */
    private void abandon() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String tabInfo = formShowParameter.getCustomParam("params");
        // Re-parsed from "params" even for hspm_pereduexp_mdg, so the targetkey and groupname used
        // for removal are the ones in "params".
        tabList = SerializationUtils.fromJsonString(tabInfo, Map.class);
        DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(this.getView());
        if (currentEntry == null || currentEntry.length == 0) {
            return;
        }
        if (currentEntry[0].getString("billstatus").equals("G")) {

            // 放弃要去掉单据分录数据,以及从缓存中移除这部分数据
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hspm_infoapproval");
            DynamicObject dynamicObject = currentEntry[0];
            this.dataDealAfterAbandon(dynamicObject, serviceHelper, tabList);
            // PC file pages get a notification, mobile pages an image-with-text message; both only
            // report success and do not check the result of the removal.
            if (BusinessUtils.isPCFilePage(this.getView().getEntityId())) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("放弃成功", "AbstractMobileFormDrawEdit_9", "hr-hspm-formplugin"));
            } else {
                this.getView().showMessage(ResManager.loadKDString("成功", "EntryDetailMobileDrawEdit_2", "hr-hspm-formplugin"), "",
                        MessageTypes.ImageWithText_m);
            }
            this.getView().setStatus(OperationStatus.VIEW);
            // The status parameter is switched to "cus_view" so any redraw after the refresh
            // builds view containers instead of edit ones.
            getView().getFormShowParameter().setCustomParam("cus_status", "cus_view");
            // Nested dialog forms and PC pages update their parent, send pending actions to it and
            // close; top-level mobile forms run their own "refresh" operation instead.
            if (this.getView().getEntityId().endsWith("_mdg") || BusinessUtils.isPCFilePage(this.getView().getEntityId())) {
                this.getView().getParentView().updateView();
                this.getView().sendFormAction(this.getView().getParentView());
                this.getView().close();
            } else {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 处理移除审批中暂存的单据的数据
     *
     * @param dynamicObject
     * @param serviceHelper
     * @param tabList
     */
    private void dataDealAfterAbandon(DynamicObject dynamicObject, HRBaseServiceHelper serviceHelper,
                                      Map<String, Object> tabList) {
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("pkid");
        Long pkid = Long.parseLong(customParam == null ? "0" : customParam);
        this.removeCacheAfterAbandon(pkid, tabList);
        // Certificate ids are looked up from the record so rows belonging to its certificates are
        // removed together with the record's own rows.
        List<Long> certIds = BusinessUtils.getCertIds(this.getView(), pkid);
        ApprovalEntityUtils.dealDataAfterDeleteEntry(certIds, dynamicObject, pkid, false);
        // 移除底层放弃后的数据；
        this.removeEntryAfterAbandon(certIds, dynamicObject, serviceHelper, pkid, tabList);

    }

    /**
     * With a record id, rows of this group whose dataid is the record or one of its certificates
     * are removed; without one, every row of the group goes and the group's entry cache is
     * dropped. The bill is then saved; if no rows remain it is unsubmitted, deleted and the
     * "submitVerson" home cache key is removed.
     */
    private void removeEntryAfterAbandon(List<Long> entryIdList, DynamicObject dynamicObject, HRBaseServiceHelper serviceHelper,
                                         Long pkid, Map<String, Object> tabList) {
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        Iterator<DynamicObject> iterator = entryentity.iterator();
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            if (pkid != 0) {
                if (next.get("firstgroupnum").equals(tabList.get("targetkey"))) {
                    if (next.get("dataid").equals(pkid) || entryIdList.contains(next.get("dataid"))) {
                        iterator.remove();
                    }
                }
            } else {
                if (next.get("firstgroupnum").equals(tabList.get("targetkey"))) {
                    // The cache key is removed once for every matching row; repeated removals of
                    // the same key have no further effect.
                    PageCacheUtils.getHomePageCache(this.getView())
                            .remove(tabList.get("groupname") + "-" + "entrycache");
                    iterator.remove();
                }
            }
        }
        // The bill is saved even if no row matched, so an unchanged bill is still written.
        serviceHelper.updateOne(dynamicObject);
        // An empty bill cannot stay submitted, so it is unsubmitted before being deleted by
        // primary key.
        if (entryentity.size() == 0) {
            OperationServiceImpl operationService = new OperationServiceImpl();
            operationService.localInvokeOperation("unsubmit", new DynamicObject[]{dynamicObject},
                    OperateOption.create());
            serviceHelper.deleteOne(dynamicObject.getPkValue());
            PageCacheUtils.getHomePageCache(this.getView()).remove("submitVerson");
        }
    }

    /**
     * Mirrors removeEntryAfterAbandon on the cached entry list: with a record id, entries of this
     * group whose dataid is the record or one of its certificates are removed and the list is
     * written back, or the key is removed when it ends up empty; without a record id the whole
     * group cache is dropped.
     */
    private void removeCacheAfterAbandon(Long pkid, Map<String, Object> tabList) {
        // 如果是新增，直接从缓存中移除；
        try {
            if (pkid != 0) {
                List<Long> certIdList = BusinessUtils.getCertIds(this.getView(), pkid);
                String entrycache =
                        PageCacheUtils.getHomePageCache(this.getView()).get(tabList.get("groupname") + "-" + "entrycache");
                List<HashMap<String, Object>> collection = new ArrayList<>();
                if (HRStringUtils.isNotEmpty(entrycache)) {
                    // The cached JSON is cast back to a list of maps; a cast failure throws
                    // IOException, which is caught below and only logged, leaving the cache as it
                    // was.
                    collection = JSONUtils.cast(entrycache, List.class);
                    Iterator<HashMap<String, Object>> cacheIterator = collection.iterator();
                    while (cacheIterator.hasNext()) {
                        HashMap<String, Object> hashMap = cacheIterator.next();
                        if (hashMap.get("groupnumber").equals(tabList.get("targetkey"))) {
                            if (hashMap.get("dataid").equals(pkid) || certIdList.contains(hashMap.get("dataid"))) {
                                cacheIterator.remove();
                            }
                        }
                    }
                    if (collection.size() == 0) {
                        PageCacheUtils.getHomePageCache(this.getView()).remove(tabList.get("groupname") + "-" + "entrycache");
                    } else {
                        PageCacheUtils.getHomePageCache(this.getView())
                                .put(tabList.get("groupname") + "-" + "entrycache", JSONUtils.toString(collection));
                    }
                }

            } else {
                PageCacheUtils.getHomePageCache(this.getView()).remove(tabList.get("groupname") + "-" + "entrycache");
            }
        } catch (IOException exception) {
            logger.error("removeCacheAfterAbandon", exception);
        }

    }

    /**
     * Resolves the business-object id (boid) of the current-version record the group shows: by
     * primary key when pkid is given, otherwise by the person-model main key of the field's entity
     * with datastatus "1". If no record is found the education certificate lookup is tried, which
     * returns 0 for any other entity.
     */
    protected Long getDataId(String origPageId, List<DrawFormFieldDto> drawList) {
        Long boid = 0L;
        String pkId = (String) this.getView().getFormShowParameter().getCustomParam("pkid");
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        // The entity must have a person-model classification; getMainKey is called on the result
        // without a null check.
        String personType = PersonModelUtil.getClassification(origPageId).getMainKey();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(origPageId);
        DynamicObject dynamicObject;
        if (!HRStringUtils.isEmpty(pkId)) {
            QFilter idFilter = new QFilter("id", "=", Long.parseLong(pkId));
            dynamicObject = helper.queryOne("id,boid", new QFilter[]{qFilter, idFilter});
        } else {
            // The person-model id is taken from the custom parameter named after the main key, so
            // that parameter must be present for the query to find a record.
            Long id =
                    HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam(personType));
            if (id != null && id == 0) {

            }
            QFilter statusFilter = new QFilter("datastatus", "=", "1");
            dynamicObject = helper.queryOne("id,boid",
                    new QFilter[]{qFilter, statusFilter, new QFilter(personType + ".id", "=", id)});
        }
        if (dynamicObject != null) {
            boid = (Long) dynamicObject.get("boid");
        } else {
            return getEduCertId(origPageId, drawList, pkId);
        }
        return boid;
    }

    /**
     * Finds the certificate of the education record for the group's certificate type. The type id
     * is the part of the first field's key after "-", e.g. "certno-61" gives 61, and the current
     * certificate in datastatus "1" or "-3" supplies its boid. Forms without pkid or another
     * entity get 0.
     */
    private Long getEduCertId(String origPageId, List<DrawFormFieldDto> drawList, String pkId) {
        // 新增的教育经历（无 pkid）没有证件可查
        if ("hrpi_pereduexpcert".equals(origPageId) && !HRStringUtils.isEmpty(pkId)) {
            HRBaseServiceHelper certHelper = new HRBaseServiceHelper("hrpi_pereduexpcert");
            QFilter VersionFilter = new QFilter("iscurrentversion", "=", "1");
            QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"1", "-3"});
            if (drawList != null && drawList.size() > 0) {
                Long id = Long.parseLong(drawList.get(0).getField().split("-")[1]);
                QFilter certtypeFilter = new QFilter("certtype.id", "=", id);
                DynamicObject certDy = certHelper.loadDynamicObject(
                        new QFilter[]{certtypeFilter, new QFilter("pereduexp", "=", Long.parseLong(pkId)),
                                VersionFilter, statusFilter});
                if (certDy != null) {
                    return certDy.getLong("boid");
                }
            }
        }
        return 0L;
    }

    /**
     * Optional header row for group index: a white flex with a bottom border holding a label with
     * the group's "gname"; returns immediately when isNeedTitle is false, which is how
     * drawMainFlex calls it.
     */
    protected void drawFormTitleFlex(int index, List<Map<String, Object>> groups, FlexPanelAp flexPanelAp,
                                     boolean isNeedTitle) {
        if (!isNeedTitle) {
            return;
        }
        FlexPanelAp flexLableAp = new FlexPanelAp();
        flexLableAp.setBackColor("#FFFFFF");
        flexLableAp.setKey("label" + index);
        flexLableAp.setId("label" + index);
        flexLableAp.setName(new LocaleString("label" + index));
        flexLableAp.setShrink(0);
        flexPanelAp.setGrow(0);
        Style style = new Style();
        Border border = new Border();
        border.setBottom("#E5E5E5 solid 1px");
        style.setBorder(border);
        Margin margin = new Margin();
        margin.setTop("1px");
        style.setMargin(margin);
        flexLableAp.setStyle(style);
        LabelAp labelAp = new LabelAp();
        labelAp.setId("label" + index);
        labelAp.setKey("label" + index);
        labelAp.setName(new LocaleString((String) groups.get(index).get("gname")));
        // The label's style is set by afterCreateFormTitleFlex before it is added, so subclasses
        // can restyle it without redoing the layout.
        afterCreateFormTitleFlex(labelAp);
        flexLableAp.getItems().add(labelAp);
        flexPanelAp.getItems().add(flexLableAp);
    }

    /**
     * Default title look: 16px bold dark text, 12px left margin, 48px high with matching line
     * height and centred in its row.
     */
    protected void afterCreateFormTitleFlex(LabelAp labelAp) {
        Style style = new Style();
        labelAp.setStyle(style);
        labelAp.setFontSize(16);
        labelAp.setForeColor("#212121");
        labelAp.setFontWeight("bold");
        Margin margin = new Margin();
        style.setMargin(margin);
        margin.setLeft("12px");
        labelAp.setHeight(new LocaleString("48px"));
        labelAp.setLineHeight("48px");
        labelAp.setAlignSelf("center");
    }

    /**
     * Chooses the container builder by the "cus_status" custom parameter: "cus_view" builds a
     * read-only view container, "cus_edit" an editable one for the resolved data id, and any other
     * value, including none, an editable one with data id 0L instead of the resolved id. Container
     * keys are "containerFlex_" plus index.
     */
    protected FlexPanelAp getGroupAp(List<DrawFormFieldDto> drawList, String name, String number, long index, Long dataid
            , DynamicObject[] dyArray) {
        String status = (String) this.getView().getFormShowParameter().getCustomParam("cus_status");
        if ("cus_view".equals(status)) {
            return fieldContainerViewService.redrawAdconApMobile(dyArray, this.getView(), drawList,
                    "containerFlex_" + index, name, "perroot", dataid, number);
        } else if ("cus_edit".equals(status)) {
            return fieldContainerViewService.redrawAdconApMobileEdit(dyArray, this.getView(), drawList,
                    "containerFlex_" + index, name, "perroot", dataid,
                    number, status);
        } else {
            return fieldContainerViewService.redrawAdconApMobileEdit(dyArray, this.getView(), drawList,
                    "containerFlex_" + index, name, "perroot", 0L, number, status);
        }
    }

    /**
     * Turns one group's raw JSON field maps into DrawFormFieldDto objects. When getFlexFields is
     * non-empty only fields named in it are kept; otherwise every field passes. Numeric options
     * default to 0 when absent, the editable and required flags are cast straight to Boolean, and
     * the property class name is mapped from the JSON "type" through FieldTypeEnum.
     */
    @SuppressWarnings("unchecked")
    public List<DrawFormFieldDto> formatFlexFields(Map<String, Object> group) {
        List<Map<String, Object>> fields = (List<Map<String, Object>>) group.get("fields");
        List<String> allFieldNameList = new ArrayList<>();
        Map<String, List<DrawFormFieldDto>> flexFieldsMap = this.getFlexFields();
        boolean empty = CollectionUtils.isEmpty(flexFieldsMap);
        if (!empty) {
            // 将全部的字段名称从动态参数集合中放入
            flexFieldsMap.forEach((key, flexFieldList) -> flexFieldList.stream().map(DrawFormFieldDto::getField)
                    .forEach(allFieldNameList::add));
        }

        // 添加所有的属性到泛型类属性中
        return fields.stream().filter(field -> empty || allFieldNameList.contains(field.get("number"))).map(field -> {
            Object fieldName = field.get("number");
            String entityName = (String) field.get("pnumber");
            String trueField = String.valueOf(fieldName);
            if (entityName.equals("hrpi_pereduexpcert")) {
            }
            DrawFormFieldDto drawFormFieldDto = new DrawFormFieldDto()
                    .setField((String) fieldName)
                    .setMaxCount(field.get("maxcount") != null ? Integer.parseInt(field.get("maxcount").toString()) : 0)
                    .setMaxSize(field.get("max"))
                    .setMinSize(field.get("min"))
                    .setScale(field.get("scale") != null ? Integer.parseInt(field.get("scale").toString()) : 0)
                    .setPrecision(field.get("precision") != null ? Integer.parseInt(field.get("precision").toString()) : 0)
                    .setName(field.get("displayname"))
                    .setClassSimpleName(FieldTypeEnum.geCodeByFieldType(field.get("type")).getCodeSimpleName())
                    .setLock((Boolean) field.get("isedit"))
                    .setMustInput((Boolean) field.get("isrequired"))
                    .setFireUptEvt(true)
                    .setOrigPageId(entityName)
                    .setComboItemList(this.getComboItemMap(tabList).get(trueField))
                    .setBaseEntityId((String) field.get("refkey"))
                    .setHasEmptyText(true)
                    .setIsAudit((Boolean) field.get("isaudit"));
            // Subclasses can mark some fields as full-line after every other option has been set;
            // the default leaves the DTO unchanged.
            setFieldFullLine(field, drawFormFieldDto);
            return drawFormFieldDto;
        }).collect(Collectors.toList());
    }

    //设置全行字段
    protected void setFieldFullLine(Map<String, Object> field, DrawFormFieldDto drawFormFieldDto) {
    }

    /**
     * Maps each combo field's full number to its items, looked up by source entity and a field
     * name derived from the number. Numbers containing "businessstatus" use the part before "-",
     * e.g. "businessstatus-5" gives "businessstatus". Cross-entity fields (with "across_entity"
     * set) use the part after the first "-", e.g. "hrpi_x-gender" gives "gender", which overrides
     * the previous rule. Groups without fields are skipped, and a null tabList or empty groups
     * list gives an empty map.
     */
    protected Map<String, List<ComboItem>> getComboItemMap(Map<String, Object> tabList) {
        Map<String, List<ComboItem>> map = new HashMap<>(16);
        if (tabList != null && !CollectionUtils.isEmpty((List<?>) tabList.get("groups"))) {
            List<Map<String, Object>> groups = (List<Map<String, Object>>) tabList.get("groups");
            for (Map<String, Object> group : groups) {
                List<Map<String, Object>> fields = (List<Map<String, Object>>) group.get("fields");
                if (CollectionUtils.isEmpty(fields)) {
                    continue;
                }
                for (Map<String, Object> field : fields) {
                    if (FieldTypeEnum.COMBO.getType().equals(field.get("type"))) {
                        String number = (String) field.get("number");
                        String pnumber = (String) field.get("pnumber");
                        String getNumber = "";
                        if (number.contains("businessstatus")) {
                            getNumber = number.split("-")[0];
                        } else {
                            getNumber = number;
                        }
                        if (field.get("across_entity") != null && number.contains("-")) {
                            getNumber = number.substring(number.indexOf("-") + 1);
                        }
                        if (HRStringUtils.isNotEmpty(number) && HRStringUtils.isNotEmpty(pnumber)) {
                            map.put(number, ComboItemUtil.getComboItem(pnumber, getNumber));
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * After a successful save, attachments are stored against the saved record. When the result
     * carries no "data", the pkid custom parameter (or "hrpi_pereduexpcertpkid" for the
     * certificate form) replaces pkValue if it is non-zero. A non-zero pkValue is used directly;
     * otherwise the id comes from the save result. Any failure shows a localized error and is
     * logged, and a failed save does nothing here.
     */
    protected void successAfterSave(Object pkValue, Map<String, Object> resultMap, String attachKey, String formId) {
        if ((Boolean) resultMap.get("success")) {
            try {
                if (resultMap.get("data") == null) {
                    Object customParam = this.getView().getFormShowParameter().getCustomParam("pkid");
                    Long pkid = customParam == null ? 0L : Long.valueOf(customParam.toString());
                    if (formId.equals("hrpi_pereduexpcert")) {
                        Object certId =
                                this.getView().getFormShowParameter().getCustomParam("hrpi_pereduexpcertpkid");
                        pkid = certId == null ? 0L : Long.valueOf(certId.toString());
                    }
                    if (pkid != null && pkid != 0) {
                        pkValue = pkid;
                    }
                }
                if (pkValue != null && !String.valueOf(pkValue).equals("0")) {
                    this.saveAttachments(formId, Long.parseLong(pkValue.toString()), attachKey);
                } else {
                    List<HashMap<String, List<Long>>> data = (List<HashMap<String, List<Long>>>) resultMap.get("data");
                    // Takes the first id of the last result element, e.g. data [{ids:[11]},
                    // {ids:[22, 23]}] gives 22.
                    Long updateId = data.get(data.size() - 1).get("ids").get(0);
                    this.saveAttachments(formId, updateId, attachKey);
                }
            } catch (Exception exp) {
                this.getView().showErrorNotification(ResManager.loadKDString("附件保存异常，请联系管理员。", "AbstractFormDrawEdit_11",
                        "hr-hspm-formplugin"));
                logger.error("percre attachment save error:", exp);
            }
        }
    }

    /**
     * Writes the cached attachment list to the record. Names are first refreshed from the
     * temporary attachment cache and then from the stored attachments with the same uid. If
     * neither the attachment panel nor, on the education dialog, any certificate field is audited,
     * removed uids are deleted and the list is saved directly; otherwise unchanged lists return
     * early and changed ones become an approval entry.
     */
    private void saveAttachments(String pageId, Long pkId, String attachKey) {
        String attachJsonString = this.getPageCache().get(attachKey);
        if (HRStringUtils.isEmpty(attachJsonString)) {
            return;
        }
        List<Map<String, Object>> attachments =
                SerializationUtils.fromJsonString(attachJsonString, List.class);

        // The temporary attachment cache is keyed by "TampAttCache" plus the page id and holds
        // lists per panel key, of which only "attachmentpanelap_std" is read here.
        String cacheJsonString = this.getPageCache().get("TampAttCache" + this.getView().getPageId());
        if (StringUtils.isNotBlank(cacheJsonString) && !StringUtils.isEmpty(cacheJsonString)) {
            Map<String, Object> attachmentInfo = SerializationUtils.fromJsonString(cacheJsonString, Map.class);
            List<Map<String, Object>> tempAtts = (List<Map<String, Object>>) attachmentInfo.get("attachmentpanelap_std");
            if (tempAtts != null) {
                for (Map<String, Object> attachment : attachments) {
                    for (Map<String, Object> tempAtt : tempAtts) {
                        if (attachment.get("uid").equals(tempAtt.get("uid"))) {
                            attachment.put("name", tempAtt.get("name"));
                        }
                    }
                }
            }
        }
        List<Map<String, Object>> oldAttachments =
                AttachmentServiceHelper.getAttachments(pageId, pkId, "attachmentpanelap_std");
        // Each stored attachment gets the same "visible" value that setAttachment sets before
        // attachments are shown.
        for (Map<String, Object> attachmentMap : oldAttachments) {
            attachmentMap.put("visible", "1111");
        }
        // Names from attachments already stored on the record override the temporary names,
        // matched by uid.
        if (!CollectionUtils.isEmpty(oldAttachments) && !CollectionUtils.isEmpty(attachments)) {
            for (Map<String, Object> attachment : attachments) {
                for (Map<String, Object> oldAttachment : oldAttachments) {
                    if (attachment.get("uid").equals(oldAttachment.get("uid"))) {
                        attachment.put("name", oldAttachment.get("name"));
                    }
                }
            }
        }
        Map<String, Object> attachmentInfo = new HashMap<>(16);
        attachmentInfo.put("attachmentpanelap_std", attachments);
        AttacheHandlerService attachmentHandler = AttacheHandlerService.getInstance();
        String removeUidString = this.getPageCache().get("removeUid");
        // Uids collected by defaultRemoveAttachment; in the audited branch below this set is not
        // applied.
        Set<String> removeUidSet = new HashSet<>();
        if (!HRStringUtils.isEmpty(removeUidString)) {
            removeUidSet = SerializationUtils.fromJsonString(removeUidString, Set.class);
        }
        String entrycache =
                PageCacheUtils.getHomePageCache(this.getView()).get(tabList.get("groupname") + "-" + "entrycache");
        List<HashMap<String, Object>> collection = new ArrayList<>();
        if (HRStringUtils.isNotEmpty(entrycache)) {
            collection = SerializationUtils.fromJsonString(entrycache, List.class);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(pageId);

        List<DrawFormFieldDto> drawFormFields = getAllFieldList((String) this.getView().getFormShowParameter().getCustomParam("params"));
        boolean anyMatch = false;
        // On the education dialog the field list comes from "expParams", and an audited field in
        // the cached certificate fields also sends the attachments through the approval branch.
        if (this.getView().getEntityId().equals("hspm_pereduexp_mdg")) {
            drawFormFields = getAllFieldList((String) this.getView().getFormShowParameter().getCustomParam("expParams"));
            String attachParams = this.getView().getPageCache().get("attachParams");
            List<DrawFormFieldDto> certFieldList = getAllFieldList(attachParams);
            anyMatch = certFieldList.stream().anyMatch(field -> field.isIsAudit());
        }
        long count = drawFormFields.stream().filter(dto -> dto.getField().equals("attachmentpanelap_std") && dto.isIsAudit()).count();
        // Neither the panel nor any certificate field is audited, so removals and the new list go
        // straight to the record.
        if (count <= 0 && !anyMatch) {
            removeUidSet.forEach(uid -> attachmentHandler.invokeRemoveAttachment(pageId, pkId, uid));
            attachmentHandler.invokeAttachment(pageId, pkId, "", attachmentInfo);
        } else {
            // 附件发生变更时生成审批分录
            if (CollectionUtils.isEmpty(oldAttachments) && CollectionUtils.isEmpty(attachments)) {
                return;
            } else if (oldAttachments.size() == attachments.size()) {
                List<Object> oldUidList = oldAttachments.stream().map(old -> old.get("uid"))
                        .collect(Collectors.toList());
                List<Object> uidList = attachments.stream().map(old -> old.get("uid"))
                        .collect(Collectors.toList());
                if (oldUidList.containsAll(uidList)) {
                    return;
                }
            }
            //其余就算是数据恢复到原值，也会走生成审批分录的逻辑
            long tempNewId = ORM.create().genLongId(pageId);
            long tempOldId = 0;
            for (int i = 0; i < attachments.size(); i++) {
                // Attachments whose url does not contain "tempfile" are replaced by the first
                // element BusinessUtils.getTempUrl returns for them before the new list is stored.
                if (!attachments.get(i).get("url").toString().contains("tempfile")) {
                    List<Map<String, Object>> tempAt = BusinessUtils.getTempUrl(helper.getEntityName(), attachments.get(i));
                    attachments.set(i, tempAt.get(0));
                }
            }
            attachmentHandler.invokeAttachment(pageId, tempNewId, "", attachmentInfo);
            // Stored attachments are copied the same way under another generated id, which becomes
            // oldvalue; with no stored attachments oldvalue stays 0.
            if (!CollectionUtils.isEmpty(oldAttachments)) {
                tempOldId = ORM.create().genLongId(pageId);
                List<Map<String, Object>> mapList = new ArrayList<>();
                for (Map<String, Object> oldAttachment : oldAttachments) {
                    List<Map<String, Object>> newUrlList = BusinessUtils.getTempUrl(helper.getEntityName(), oldAttachment);
                    mapList.addAll(newUrlList);
                }
                Map<String, Object> attachmentInfoOld = new HashMap<>(16);
                attachmentInfoOld.put("attachmentpanelap_std", mapList);
                attachmentHandler.invokeAttachment(pageId, tempOldId, "", attachmentInfoOld);
            }
            this.addMapToCollect(pkId, "attachmentpanelap_std", tempNewId, tempOldId, collection,
                    helper.getEntityName());
        }
    }

    /**
     * Records one attachment change as an approval-entry map marked new, with empty display name
     * and null reason and status, replacing any earlier entry for the same record, field and
     * group, and writes the list back to the group's home-page entry cache.
     */
    private void addMapToCollect(Long pkId, String attachKey, Object newValue, Object oldValue, List<HashMap<String,
            Object>> collection, String entityName) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("entityName", entityName);
        map.put("dataid", pkId);
        map.put("isnew", Boolean.TRUE);
        map.put("groupname", tabList.get("groupname"));
        map.put("groupnumber", tabList.get("targetkey"));
        map.put("fieldtype", "AttachmentProp");
        map.put("displayname", "");
        map.put("fieldname", attachKey);
        map.put("newvalue", newValue);
        map.put("oldvalue", oldValue);
        map.put("reason", null);
        map.put("status", null);
        this.removeDataIfNeedUpdate(collection, pkId, attachKey);
        collection.add(map);
        if (collection.size() > 0) {
            PageCacheUtils.getHomePageCache(this.getView())
                    .put(tabList.get("groupname") + "-" + "entrycache", SerializationUtils.toJsonString(collection));
        } else {
            PageCacheUtils.getHomePageCache(this.getView()).remove(tabList.get("groupname") + "-" + "entrycache");
        }

        return;
    }

    /**
     * Key of the root container; it matches the key drawFlex assigns, but drawFlex and
     * beforeBindData use the literal rather than calling this.
     */
    protected String getFlexContainerId() {
        return "container";
    }

    /**
     * 自定义的绘制方法
     *
     * @param flexPanelAp flex布局控件
     * @param e           事件参数
     */
    protected void customDraw(FlexPanelAp flexPanelAp, EventObject e) {

    }

    /**
     * Called from loadCustomControlMetas after the parent has loaded its metadata; the default
     * adds or changes nothing.
     */
    protected void changeShowFormData(LoadCustomControlMetasArgs e) {

    }

    /**
     * Default empty map means formatFlexFields keeps every field; a subclass that returns fields
     * restricts the form to them, and an "entryentity" key also limits which fields assembleValue
     * loads.
     */
    protected Map<String, List<DrawFormFieldDto>> getFlexFields() {
        return new HashMap<>(16);
    }

    /**
     * Entry keys mapped to their fields; getAllFieldList, onGetControl and afterF7Select all read
     * it, and the default has no entries.
     */
    protected Map<String, List<DrawFormFieldDto>> getEntityFields() {
        return new HashMap<>(16);
    }

    /**
     * Entry fields come first, followed by the fields of every group in params; the JSON must
     * contain a "groups" list, since a missing one fails on forEach.
     */
    public List<DrawFormFieldDto> getAllFieldList(String params) {
        List<DrawFormFieldDto> list = new ArrayList<>();
        this.getEntityFields().values().forEach(list::addAll);
        Map<String, Object> tabList = SerializationUtils.fromJsonString(params, Map.class);
        List<Map<String, Object>> groups = (List<Map<String, Object>>) tabList.get("groups");
        groups.forEach(group -> list.addAll(this.formatFlexFields(group)));
        return list;
    }

    /**
     * Applies an F7 selection. Selected primary keys are used, or the typed input values when
     * nothing was picked. A field belonging to an entry sets its id and referenced object on the
     * current row of "entryentity" and stops there. A header field has its id set, and when the
     * field is not required and nothing was chosen or typed it is cleared and the control
     * refreshed.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        ListSelectedRowCollection listSelectedRowCollection = afterF7SelectEvent.getListSelectedRowCollection();
        Object[] selectedIds = listSelectedRowCollection.getPrimaryKeyValues();

        Object[] primaryKeyValues = selectedIds.length == 0
                ? afterF7SelectEvent.getInputValues().toArray()
                : selectedIds;
        Control source = (Control) afterF7SelectEvent.getSource();
        String fieldKey = source.getKey();
        DynamicProperty idProperty =
                this.getModel().getDataEntityType().getProperty(fieldKey + "_" + "id");
        if (this.getEntityFields().size() > 0) {
            List<String> stringList = new ArrayList<>();
            for (String key : this.getEntityFields().keySet()) {
                List<DrawFormFieldDto> list = this.getEntityFields().get(key);
                List<String> collect = list.stream().map(DrawFormFieldDto::getField).collect(Collectors.toList());
                stringList.addAll(collect);
            }
            if (stringList.contains(fieldKey)) {
                // The id property is looked up on the "entryentity" sub-entity type, since the
                // header type has no property for entry fields.
                DynamicProperty
                        idproperty2 =
                        ((EntityType) this.getModel().getDataEntityType().getAllEntities().get("entryentity")).getProperty(fieldKey + "_" + "id");
                if (idproperty2 != null) {
                    if (primaryKeyValues.length == 0) {
                        return;
                    }
                    idproperty2.setValue(this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(afterF7SelectEvent.getCurrentRowIndex()), primaryKeyValues[0]);
                    Object keyValue = primaryKeyValues[0];
                    // The selected record is loaded by id from the hbss_sex entity and set on the
                    // row along with its id.
                    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hbss_sex");
                    DynamicObject dynamicObject = hrBaseServiceHelper.loadSingle(keyValue);
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(afterF7SelectEvent.getCurrentRowIndex()).set(fieldKey, dynamicObject);
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(afterF7SelectEvent.getCurrentRowIndex()).set(fieldKey + "_" + "id", keyValue);
                }
                return;
            }
        }
        if (primaryKeyValues.length != 0) {
            this.setControlData(primaryKeyValues, fieldKey, idProperty);
        }
        List<Object> inputValues = afterF7SelectEvent.getInputValues();
        // The field's control must be a BasedataEdit bound to a BasedataProp, or the casts fail.
        boolean mustInput = ((BasedataProp) ((BasedataEdit) this.getView().getControl(fieldKey)).getProperty()).isMustInput();
        if (!mustInput && selectedIds.length == 0 && inputValues.size() == 0) {
            this.getModel().setValue(fieldKey, (Object) null);
            this.setControlData(new Object[]{null}, fieldKey, idProperty);
            this.getView().updateView(fieldKey);
        }
    }

    /**
     * With an "<field>_id" property the first key is set directly on the data entity through
     * setValueFast instead of through the model; without one the whole array goes through
     * setValue.
     */
    private void setControlData(Object[] primaryKeyValues, String fieldKey, DynamicProperty idProperty) {
        if (idProperty != null) {
            idProperty.setValueFast(this.getModel().getDataEntity(), primaryKeyValues[0]);
        } else {
            this.getModel().setValue(fieldKey, primaryKeyValues);
        }
    }

    /**
     * 设置或者修改窗口展示的值
     *
     * @param formShowParameter 参数
     * @param entityId          实体标识
     */
    protected void setValueFromDb(FormShowParameter formShowParameter, String entityId, String typeConstant) {
        String pkId = (String) formShowParameter.getCustomParam("pkid");
        List<DrawFormFieldDto> allFieldList = getAllFieldList((String) formShowParameter.getCustomParam("params"));
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        if (HRStringUtils.isNotEmpty(typeConstant)) {
            Map<String, List<DrawFormFieldDto>> groupParamMap =
                    allFieldList.stream().collect(Collectors.groupingBy(DrawFormFieldDto::getOrigPageId));
            for (Map.Entry<String, List<DrawFormFieldDto>> entryMap : groupParamMap.entrySet()) {
                List<String> fieldList = new ArrayList<>(10);
                String singleKey = entryMap.getKey();
                List<DrawFormFieldDto> tempDto = entryMap.getValue();
                for (DrawFormFieldDto drawFormFieldDto : tempDto) {
                    String field = drawFormFieldDto.getField();
                    // Only prefixed fields are queried, e.g. "hrpi_pernontsprop-name" asks for
                    // "name"; fields without "-" are left out.
                    if (field.contains("-")) {
                        fieldList.add(field.substring(field.indexOf("-") + 1));
                    }
                }
                String queryFields = CommonUtil.listToString(fieldList, ',');
                HRBaseServiceHelper helper = new HRBaseServiceHelper(singleKey);
                DynamicObject dynamicObject =
                        this.getPersonEntityData(formShowParameter, singleKey, typeConstant, queryFields, helper,
                                qFilter);
                if (dynamicObject != null) {
                    assembleValue(typeConstant, tempDto, dynamicObject, singleKey, fieldList);
                } else {
                    IPageCache oldDbData = this.getView().getPageCache();
                    Map<String, Object> oldObj = new HashMap<>(16);
                    DynamicObject emptyDynamicObject = helper.generateEmptyDynamicObject();
                    tempDto.forEach(dto -> {
                        String orignalField = dto.getField();
                        if (orignalField.contains("-")) {
                            orignalField = orignalField.substring(orignalField.indexOf("-") + 1);
                        }
                        oldObj.put(dto.getField(), emptyDynamicObject.get(orignalField));
                        // Base-data fields snapshot the empty object's "_id" value so they compare
                        // by id like assembleValue's snapshot.
                        if (CommonUtil.isBaseDataType(FieldTypeEnum.getTypeClassObject(FieldTypeEnum.BASE_DATA.getCode()),
                                dto.getClassSimpleName())) {
                            oldObj.put(dto.getField(), emptyDynamicObject.get(orignalField + "_id"));
                        }
                    });
                    oldDbData.put(singleKey + "oldDbData", SerializationUtils.toJsonString(oldObj));
                    oldDbData.put(singleKey + "queryFields", SerializationUtils.toJsonString(fieldList));
                    this.getView().setStatus(OperationStatus.VIEW);
                    logger.info("mobileSetValueFromDbParamIsEmpty");
                }
            }
        } else {
            // Without typeConstant pkid must be present; Long.parseLong fails on a null pkid.
            List<String> fieldList = allFieldList.stream().map(DrawFormFieldDto::getField).collect(Collectors.toList());
            String queryFields = CommonUtil.listToString(fieldList, ',');
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);

            QFilter idFilter = new QFilter("id", "=", Long.parseLong(pkId));
            DynamicObject dynamicObject = helper.queryOne(queryFields, new QFilter[]{qFilter, idFilter});
            if (dynamicObject != null) {
                assembleValue(typeConstant, allFieldList, dynamicObject, entityId, fieldList);
            } else {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面", "AbstractFormDrawEdit_0",
                                "hr-hspm-formplugin"));
            }
        }
    }

    /**
     * Loads one queried record into the model field by field and snapshots it. A field is handled
     * when its key is a property of the record (prefixed "entity-" in cross-entity mode) and it is
     * not an attachment. Values are turned into plain strings for locale text, written to view
     * labels in mobile view mode, or replaced by a pending new value in edit mode. Snapshot and
     * query list are then stored as "<entity>oldDbData" and "<entity>queryFields".
     */
    private void assembleValue(String typeConstant, List<DrawFormFieldDto> allFieldList, DynamicObject dynamicObject,
                               String entityId, List<String> fieldList) {
        IPageCache oldDbData = this.getView().getPageCache();
        Map<String, Object> oldObj = new HashMap<>(16);
        for (DrawFormFieldDto dto : allFieldList) {
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            List<String> dbList;
            if (HRStringUtils.isNotEmpty(typeConstant)) {
                dbList = properties.stream().map(prop -> entityId + "-" + prop.getName()).collect(Collectors.toList());
            } else {
                dbList = properties.stream().map(IMetadata::getName).collect(Collectors.toList());
            }
            String classSimpleName = dto.getClassSimpleName();
            if (dbList.contains(dto.getField()) && !"AttachmentProp".equals(classSimpleName)) {
                // When a subclass defines "entryentity" flex fields only those are loaded;
                // "childrennumber" is snapshotted but not set in the model.
                if (this.getFlexFields().get("entryentity") != null) {
                    if (dto.getField().equals("childrennumber")) {
                        oldObj.put(dto.getField(), dynamicObject.get(dto.getField()));
                        continue;
                    }
                    List<String> list = this.getFlexFields().get("entryentity").stream()
                            .map(DrawFormFieldDto::getField).collect(Collectors.toList());
                    if (!list.contains(dto.getField())) {
                        continue;
                    }
                }
                String field = dto.getField();
                Object obj;
                if (HRStringUtils.isNotEmpty(typeConstant) && field.contains("-")) {
                    obj = dynamicObject.get(field.substring(field.indexOf("-") + 1));
                } else {
                    obj = dynamicObject.get(field);
                }
                // Multilingual values are reduced to the current-locale text, with "" for an empty
                // one, so the snapshot holds a plain string.
                if (obj instanceof OrmLocaleValue) {
                    String localeValue = ((OrmLocaleValue) obj).getLocaleValue();
                    obj = HRStringUtils.isEmpty(localeValue) ? "" : localeValue;
                }
                String status = (String) this.getView().getFormShowParameter().getCustomParam("cus_status");
                // In mobile view mode the value is shown on the label, and only the hrpi_percre
                // credential type and picture fields continue into the model and snapshot; every
                // other field is skipped.
                if ("cus_view".equals(status) && !BusinessUtils.isPCFilePage(this.getView().getEntityId())) {
                    setLableValueForViewPage(typeConstant, dto, classSimpleName, field, obj, dynamicObject);
                    if (!viewStatusSpecDataDeal(dto, field, obj)) {
                        continue;
                    }
                }
                // In edit mode a pending new value from the group's entry cache replaces the
                // stored value before it reaches the model and the snapshot.
                obj = setFormValueForEditPage(typeConstant, dto, classSimpleName, dynamicObject, field, obj);
                oldObj.put(field, obj);
                this.getModel().setValue(field, obj);

                if (classSimpleName.equals("BasedataProp") || classSimpleName.equals("OrgProp")) {
                    // A null base-data value is snapshotted as 0 instead of null before
                    // setBaseDataId fills the id property.
                    if (obj == null) {
                        oldObj.put(field, Long.parseLong("0"));
                    }
                    this.setBaseDataId(dynamicObject, dto, typeConstant);
                }
            }
        }
        oldDbData.put(entityId + "oldDbData", SerializationUtils.toJsonString(oldObj));
        oldDbData.put(entityId + "queryFields", SerializationUtils.toJsonString(fieldList));
    }

    /**
     * Returns true, after setting the model value, only for the credential type field and picture
     * fields of hrpi_percre, which need real model values even on a view page; false makes
     * assembleValue skip the field.
     */
    private boolean viewStatusSpecDataDeal(DrawFormFieldDto dto, String field, Object obj) {
        if (dto.getOrigPageId().equals("hrpi_percre") && dto.getField().equals("credentialstype")) {
            this.getModel().setValue(field, obj);
            return true;
        }
        if (dto.getOrigPageId().equals("hrpi_percre") && dto.getClassSimpleName().equals("PictureProp")) {
            this.getModel().setValue(field, obj);
            return true;
        }
        return false;
    }

    /**
     * In edit mode or on PC pages, returns the pending new value for this record and field from
     * the group's entry cache in place of obj. Certificate keys lose their type suffix
     * ("certno-61" gives "certno") and cross-entity keys lose their entity prefix. A null pending
     * value, or for dates an empty or "null" one, yields null, and dates are rebuilt from the
     * stored epoch milliseconds. When several entries match, the last one wins.
     */
    protected Object setFormValueForEditPage(String typeConstant, DrawFormFieldDto dto, String classSimpleName,
                                             DynamicObject dynamicObject, String field, Object obj) {
        String status = (String) this.getView().getFormShowParameter().getCustomParam("cus_status");
        if ("cus_edit".equals(status) || BusinessUtils.isPCFilePage(this.getView().getEntityId())) {
            if (dto.getOrigPageId().equals("hrpi_pereduexpcert")) {
                field = field.substring(0, field.indexOf("-"));
            }
            String trueFiledName;
            if (HRStringUtils.isNotEmpty(typeConstant) && field.contains("-")) {
                trueFiledName = field.substring(field.indexOf("-") + 1);
            } else {
                trueFiledName = field;
            }
            // Entries are matched on the record's "id" value, which is what dealUpdateData stores
            // as dataid when id and boid are equal for the record.
            Long boid = (Long) dynamicObject.get("id");
            if (this.getView().getEntityId().equals("hspm_pereduexp_mdg")) {
                String tabInfoNew = (String) this.getView().getFormShowParameter().getCustomParam("expParams");
                tabList = SerializationUtils.fromJsonString(tabInfoNew, Map.class);
            }
            String entrycache =
                    PageCacheUtils.getHomePageCache(this.getView()).get(tabList.get("groupname") + "-" + "entrycache");
            List<HashMap<String, Object>> collection = new ArrayList<>();
            if (HRStringUtils.isNotEmpty(entrycache)) {
                try {
                    collection = JSONUtils.cast(entrycache, List.class);
                    List<Map> collect = collection.stream().filter(
                            e -> e.get("dataid").equals(boid) && e.get("fieldname").equals(trueFiledName)).collect(Collectors.toList());
                    for (Map object : collect) {
                        Object newvalue = object.get("newvalue");
                        obj = newvalue;
                        if (newvalue == null) {
                            return null;
                        }
                        if (classSimpleName.equals("DateProp")) {
                            if (!HRStringUtils.isNotEmpty(String.valueOf(newvalue)) || "null".equals(String.valueOf(newvalue))) {
                                return null;
                            }
                            obj = new Date(Long.parseLong(String.valueOf(newvalue)));
                        }
                        logger.info("repalceNewValue:{0}:{1}", trueFiledName, obj);
                    }
                } catch (IOException exception) {
                    // A cache that cannot be cast back to a list is only logged; obj keeps
                    // whatever value it had reached.
                    logger.error("setNewValueError", exception);
                }

            }
        }
        return obj;

    }

    /**
     * Only in "cus_view" status: writes the field's display text, converted by getRealData and
     * overridden by any pending new value, to the field's label. Base-data fields use the label
     * with the same key returned by TemplateEditUtils. Empty text shows "-". Combo values are
     * swapped for their caption, booleans become localized yes or no, and dates for which
     * CommonUtil.getMaxDate returns true show "-".
     */
    private void setLableValueForViewPage(String typeConstant, DrawFormFieldDto dto, String classSimpleName,
                                          String field, Object obj, DynamicObject dynamicObject) {
        String status = (String) this.getView().getFormShowParameter().getCustomParam("cus_status");
        if (!"cus_view".equals(status)) {
            return;
        }
        String labelValue = String.valueOf(this.getRealData(obj, field));
        labelValue = setLabelNewValueIfExist(dto, typeConstant, field, dynamicObject, labelValue);
        // 基础资料字段的控件为基础资料编辑控件，查看页的值写在同标识的标签上
        Control control = this.getControl(field) instanceof BasedataEdit ? TemplateEditUtils.getLabel(field, this) : this.getControl(field);
        if (control instanceof Label) {
            Label label = (Label) control;
            label.setText(HRStringUtils.isEmpty(labelValue) ? "-" : labelValue);
            if ("ComboProp".equals(classSimpleName)) {
                List<ComboItem> comboItemList = dto.getComboItemList();
                for (ComboItem comboItem : comboItemList) {
                    if (HRStringUtils.equals(comboItem.getValue(), labelValue)) {
                        label.setText(String.valueOf(this.getRealData(comboItem.getCaption(), field)));
                    }
                }
            } else if ("BooleanProp".equals(classSimpleName)) {
                // "false" or "0" gives no, any other non-empty text gives yes; getRealData turns a
                // Boolean into "1" or "0", so both forms are covered.
                String value = HRStringUtils.isEmpty(labelValue) ? "-" : (Boolean.toString(false).equals(labelValue) || "0".equals(labelValue)) ? ResManager.loadKDString(
                        "否", "AbstractCardDrawEdit_12", "hr-hspm-formplugin") : ResManager.loadKDString("是", "AbstractCardDrawEdit_13",
                        "hr-hspm-formplugin");
                label.setText(value);
            } else if ("DateProp".equals(classSimpleName)) {
                try {
                    if (!HRStringUtils.equals("-", labelValue)) {
                        if (CommonUtil.getMaxDate(HspmDateUtils.parseDate(labelValue))) {
                            label.setText("-");
                        }
                    }
                } catch (ParseException exception) {
                    logger.error("parseDateError", exception);
                }
            }
        }
    }

    /**
     * For audited fields only: returns the pending new value from the group's entry cache as
     * display text. Empty or "null" gives "-", base-data ids are resolved to the referenced
     * record's name (or "-" if it is gone), and dates stored as epoch milliseconds are formatted
     * as yyyy-MM-dd in the system time zone. Without a matching entry the given text is returned
     * unchanged.
     */
    protected String setLabelNewValueIfExist(DrawFormFieldDto dto, String typeConstant, String field,
                                             DynamicObject dynamicObject, String labelValue) {
        if (!dto.isIsAudit()) {
            return labelValue;
        }
        if (dto.getOrigPageId().equals("hrpi_pereduexpcert")) {
            field = field.substring(0, field.indexOf("-"));
        }
        String trueFiledName;
        if (HRStringUtils.isNotEmpty(typeConstant) && field.contains("-")) {
            trueFiledName = field.substring(field.indexOf("-") + 1);
        } else {
            trueFiledName = field;
        }
        Long boid = (Long) dynamicObject.get("id");
        if (this.getView().getEntityId().equals("hspm_pereduexp_mdg")) {
            String tabInfoNew = (String) this.getView().getFormShowParameter().getCustomParam("expParams");
            tabList = SerializationUtils.fromJsonString(tabInfoNew, Map.class);
        }
        String entrycache =
                PageCacheUtils.getHomePageCache(this.getView()).get(tabList.get("groupname") + "-" + "entrycache");
        List<HashMap<String, Object>> collection = new ArrayList<>();
        if (HRStringUtils.isNotEmpty(entrycache)) {

            try {
                collection = JSONUtils.cast(entrycache, List.class);
                List<Map> collect = collection.stream().filter(
                        e -> e.get("dataid").equals(boid) && e.get("fieldname").equals(trueFiledName)).collect(Collectors.toList());
                for (Map map : collect) {
                    labelValue = String.valueOf(map.get("newvalue"));
                    if (HRStringUtils.isEmpty(labelValue) || "null".equals(labelValue)) {
                        return "-";
                    }
                    logger.info("repalceNewValue:{0}:{1}", trueFiledName, labelValue);
                    if (CommonUtil.isBaseDataType(FieldTypeEnum.getTypeClassObject(FieldTypeEnum.BASE_DATA.getCode()),
                            dto.getClassSimpleName())) {
                        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(dto.getBaseEntityId());
                        QFilter qFilter = new QFilter("id", "=", Long.parseLong(labelValue));
                        DynamicObject name = serviceHelper.queryOne("name", new QFilter[]{qFilter});
                        if (name != null) {
                            labelValue = name.getString("name");
                        } else {
                            labelValue = "-";
                        }
                    }
                    if (dto.getClassSimpleName().equals("DateProp")) {
                        TimeZone sysTimeZone = KDDateUtils.getSysTimeZone();
                        logger.info("sysTimeZone:{}", sysTimeZone.getID());
                        logger.info("jdkTimeZone:{}", TimeZone.getDefault().getID());
                        if (HRStringUtils.isNotEmpty(labelValue) && !labelValue.equals("null")) {
                            return HRDateTimeUtils.format(new Date(Long.parseLong(labelValue)), "yyyy-MM-dd",
                                    sysTimeZone);
                        }
                    }
                }
            } catch (IOException exception) {
                logger.error("setNewValueError", exception);
            }

        }
        return labelValue;
    }

    /**
     * Fills the "<field>_id" property of base-data fields from the loaded record: the referenced
     * object's id when it is loaded, otherwise the raw "<field>_id" value, which in that case is
     * also set on the model under the original key. A pending new value from the entry cache
     * always overrides the stored id.
     */
    protected void setBaseDataId(DynamicObject dynamicObject, DrawFormFieldDto dto, String typeConstant) {
        List<HashMap<String, Object>> collection = getCacheCollection();
        String classSimpleName = dto.getClassSimpleName();
        Class baseDataClass = FieldTypeEnum.getTypeClassObject(FieldTypeEnum.BASE_DATA.getCode());
        String field = dto.getField();
        String origField = dto.getField();
        if (baseDataClass != null && isBaseDataType(baseDataClass, classSimpleName)) {
            DynamicProperty
                    idProperty = this.getModel().getDataEntityType().getProperty(dto.getField() + "_id");
            if (HRStringUtils.isNotEmpty(typeConstant) && field.contains("-")) {
                field = field.substring(field.indexOf("-") + 1);
            }
            String finalField = field;
            // Pending entries are matched on the record's id and the field name without its entity
            // prefix; only the first match is applied.
            List<Map> collect = collection.stream().filter(
                    e -> e.get("dataid").equals(dynamicObject.get("id")) && e.get("fieldname").equals(finalField)).collect(Collectors.toList());

            if (dynamicObject.getDynamicObject(field) != null) {
                idProperty.setValue(this.getModel().getDataEntity(),
                        dynamicObject.getDynamicObject(field).getLong("id"));
                if (collect != null && collect.size() > 0) {
                    idProperty.setValue(this.getModel().getDataEntity(), collect.get(0).get("newvalue"));
                }
            } else if (dynamicObject.get(field + "_id") != null) {
                idProperty.setValue(this.getModel().getDataEntity(), dynamicObject.get(field + "_id"));
                if (collect != null && collect.size() > 0) {
                    idProperty.setValue(this.getModel().getDataEntity(), collect.get(0).get("newvalue"));
                }
                if (HRStringUtils.isNotEmpty(typeConstant)) {
                    this.getModel().setValue(origField, dynamicObject.get(field + "_id"));
                    if (collect != null && collect.size() > 0) {
                        this.getModel().setValue(origField, collect.get(0).get("newvalue"));
                    }
                } else {
                    this.getModel().setValue(field, dynamicObject.get(field + "_id"));
                    if (collect != null && collect.size() > 0) {
                        this.getModel().setValue(field, collect.get(0).get("newvalue"));
                    }
                }
            }
        }
    }

    /**
     * Returns the group's pending entries parsed from the home-page cache, or an empty list; on
     * the education dialog tabList is reloaded from "expParams" first so the right group name
     * forms the key.
     */
    private List<HashMap<String, Object>> getCacheCollection() {
        if (this.getView().getEntityId().equals("hspm_pereduexp_mdg")) {
            String tabInfoNew = (String) this.getView().getFormShowParameter().getCustomParam("expParams");
            tabList = SerializationUtils.fromJsonString(tabInfoNew, Map.class);
        }
        String entrycache =
                PageCacheUtils.getHomePageCache(this.getView()).get(tabList.get("groupname") + "-" + "entrycache");
        List<HashMap<String, Object>> collection = new ArrayList<>();
        if (HRStringUtils.isNotEmpty(entrycache)) {
            collection = SerializationUtils.fromJsonString(entrycache, List.class);
        }
        return collection;
    }

    /**
     * Finds the current-version record with datastatus "1" for the person-model key. "erfileid"
     * matches the record id directly; hrpi_fertilityinfo also needs a "batchno" parameter other
     * than "0"; other entities match "<typeConstant>.id". A missing or zero id, or a missing
     * batchno, returns null so the caller snapshots empty defaults.
     */
    private DynamicObject getPersonEntityData(FormShowParameter formShowParameter, String entityId, String typeConstant,
                                              String queryFields, HRBaseServiceHelper helper, QFilter qFilter) {
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        DynamicObject dynamicObject;
        if ("erfileid".equals(typeConstant)) {
            Long id = HRJSONUtils.getLongValOfCustomParam((formShowParameter.getCustomParam("erfileid")));
            if (id == null || id == 0L) {
                return null;
            }
            dynamicObject = helper.queryOne(queryFields, new QFilter[]{qFilter, statusFilter, new QFilter("id", "=",
                    id)});
        } else if ("hrpi_fertilityinfo".equals(entityId)) {
            Long id = HRJSONUtils.getLongValOfCustomParam((formShowParameter.getCustomParam(typeConstant)));
            String batchno = (String) formShowParameter.getCustomParam("batchno");
            if (batchno == null || batchno.equals("0")) {
                return null;
            }
            QFilter batchnoFilter = new QFilter("batchno", "=", batchno);
            dynamicObject = helper.queryOne(queryFields,
                    new QFilter[]{batchnoFilter, qFilter, statusFilter, new QFilter(typeConstant + ".id", "=", id)});
        } else {
            Long id = HRJSONUtils.getLongValOfCustomParam((formShowParameter.getCustomParam(typeConstant)));
            if (id == null || id == 0L) {
                return null;
            }
            dynamicObject = helper.queryOne(queryFields,
                    new QFilter[]{qFilter, statusFilter, new QFilter(typeConstant + ".id", "=", id)});
        }
        return dynamicObject;
    }

    /**
     * True when the property class mapped from the simple class name can be assigned to the
     * base-data class, so subtypes such as organisation fields also count; an unknown name gives
     * false.
     */
    private boolean isBaseDataType(Class baseDataClass, String classSimpleName) {
        FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldTypeBySimpleCode(classSimpleName);
        if (fieldTypeEnum != null &&
                baseDataClass.isAssignableFrom(FieldTypeEnum.getTypeClassObject(fieldTypeEnum.getCode()))) {
            return true;
        }
        return false;
    }

    /**
     * 更新附件数据
     *
     * @param entityName 实体标识
     * @param view       视图
     * @param closeView  是否关闭视图
     * @param type       如果发生针对不同chilPanel使用该值
     * @return 更新结果
     */
    protected Map<String, Object> updateAttachData(String entityName, IFormView view, boolean closeView, String type) {
        DynamicObjectCollection objectCollection = buildUpdateSingleAttachData(entityName, view, type, null);
        return this.updateAttachData(entityName, view, objectCollection, closeView);
    }

    /**
     * 更新附件数据
     *
     * @param entityName
     * @param view
     * @param dynamicObjects
     * @param closeView
     * @return
     */
    protected Map<String, Object> updateAttachData(String entityName, IFormView view,
                                                   DynamicObjectCollection dynamicObjects,
                                                   boolean closeView) {
        // With no model change and no attachment change flag the save is skipped and reported as
        // success; hrpi_pereduexp is skipped whenever the model is unchanged, even if attachments
        // changed.
        String isAttachChanged = this.getPageCache().get("isAttachChanged");
        boolean isEmpty = HRStringUtils.isEmpty(isAttachChanged);
        if (!this.getModel().getDataChanged() && (isEmpty || entityName.equals("hrpi_pereduexp"))) {
            logger.info(String.format("getNoChange====%s", entityName));
            HashMap<String, Object> retMap = new HashMap<>(16);
            retMap.put("success", Boolean.TRUE);
            if (!closeView) {
                return retMap;
            }
            closeView(view, retMap, view.getParentView());
            return retMap;
        }
        // An empty collection leaves the map empty, which invokeSaveOrUpdate treats as nothing to
        // save.
        Map<String, DynamicObjectCollection> attachMap = new HashMap<>();
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            attachMap.put(entityName, dynamicObjects);
        }
        // Type "0" makes invokeSaveOrUpdate keep only records whose page values differ from the
        // snapshot.
        return this.invokeSaveOrUpdate(view, attachMap, closeView, entityName, "0");
    }

    /**
     * Puts the built collection into the given map under entityName, replacing any collection
     * already there, and returns the same map.
     */
    protected Map<String, DynamicObjectCollection> buildUpdateBatchAttachData(
            Map<String, DynamicObjectCollection> objectCollection, String entityName,
            String type, String acrossEntity) {
        DynamicObjectCollection dynamicObjects = buildUpdateSingleAttachData(entityName, this.getView(), type,
                acrossEntity);
        objectCollection.put(entityName, dynamicObjects);
        return objectCollection;
    }

    /**
     * Returns an empty collection when there is no current record, otherwise the record to save
     * followed by whatever switchUpdateData adds.
     */
    protected DynamicObjectCollection buildUpdateSingleAttachData(String entityName, IFormView view, String type,
                                                                  String acrossEntity) {
        DynamicObjectCollection objectCollection = new DynamicObjectCollection();
        DynamicObject viewCurrDy = createCurrentDy(entityName, view, type, acrossEntity);
        if (viewCurrDy != null) {
            objectCollection.add(viewCurrDy);
            switchUpdateData(objectCollection, viewCurrDy);
        }
        return objectCollection;
    }

    /**
     * Loads the stored record to update. Without type it is loaded by pkid (for certificates by
     * the page-cached certificate pkid) and, for certificates, the type id becomes the field
     * suffix index. With type the current-version record of that person-model id is used, and a
     * missing id returns null.
     */
    protected DynamicObject createCurrentDy(String entityName, IFormView view, String type, String acrossEntity) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // type为空时，使用pkid加载数据
        if (HRStringUtils.isEmpty(type)) {
            String pkId = (String) formShowParameter.getCustomParam("pkid");
            if (entityName.equals("hrpi_pereduexpcert")) {
                pkId = view.getPageCache().get("hrpi_pereduexpcertpkid");
            }
            // The pkid must be present and numeric here; a null value makes parseLong fail.
            DynamicObject dbDy = serviceHelper.loadSingle(Long.parseLong(pkId));
            // 证书字段以证书类型 id 为后缀，如 number-61
            String index = dbDy != null && entityName.equals("hrpi_pereduexpcert") ? dbDy.getString("certtype.id") : null;
            return toCopyUpdateDy(index, serviceHelper, dbDy, type, acrossEntity, entityName, null);
        }
        Long personid = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam(type));
        if (personid == null || personid == 0L) {
            return null;
        }
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        DynamicObject dbDy = serviceHelper.loadDynamicObject(
                new QFilter[]{qFilter, statusFilter, new QFilter(type + ".id", "=", personid)});
        return toCopyUpdateDy(null, serviceHelper, dbDy, type, acrossEntity, entityName, null);
    }

    /**
     * Builds the object actually saved. It records audited changes as approval entries, then
     * builds an ignore set from locked fields, the common ignores and, unless the record is a
     * pending "-3" version, the audited fields and their "_id" companions. transferIdentToReal
     * then copies page values onto dbDy with that ignore set and copies the result into a fresh
     * empty object, which is returned; a null dbDy returns null.
     */
    protected DynamicObject toCopyUpdateDy(String index, HRBaseServiceHelper serviceHelper, DynamicObject dbDy,
                                           String type, String acrossEntity, String entityName, DynamicObject pageDynamic) {
        if (dbDy == null) {
            return null;
        }
        DynamicObject senDy = serviceHelper.generateEmptyDynamicObject();
        List<DrawFormFieldDto> drawFormFields = getAllFieldList((String) this.getView().getFormShowParameter().getCustomParam("params"));
        DynamicObject pageDy = null;
        if (pageDynamic != null) {
            pageDy = pageDynamic;
        } else {
            pageDy = this.getModel().getDataEntity();
        }
        if (this.getView().getEntityId().equals("hspm_pereduexp_mdg")) {
            drawFormFields = getAllFieldList((String) this.getView().getFormShowParameter().getCustomParam("expParams"));
            if (serviceHelper.getEntityName().equals("hrpi_pereduexpcert")) {
                // On the education dialog only certificate fields ending with this certificate
                // type's index are kept.
                drawFormFields = drawFormFields.stream().filter(dto -> dto.getField().endsWith(index)).collect(Collectors.toList());
                for (DrawFormFieldDto dto : drawFormFields) {
                    String dtoField = dto.getField();
                    if (!dtoField.contains("attachmentpanelap_std")) {
                    }
                }
            }
        }
        // Audited fields of this entity, excluding hidden and attachment fields, are collected
        // twice: once as keys and once as DTOs.
        List<String> auditFieldList = drawFormFields.stream().filter(
                field -> !isFieldHidden(field) && field.isIsAudit() && field.getOrigPageId().equals(serviceHelper.getEntityName())
                        && !field.getClassSimpleName().equals("AttachmentProp")).map(field -> field.getField()).collect(Collectors.toList());
        List<DrawFormFieldDto> auditDtoList = drawFormFields.stream().filter(
                field -> !isFieldHidden(field) && field.isIsAudit() && field.getOrigPageId().equals(serviceHelper.getEntityName())
                        && !field.getClassSimpleName().equals("AttachmentProp")).collect(Collectors.toList());
        // Fields whose lock value is "edit" go into the ignore set as well.
        List<DrawFormFieldDto> allFields = drawFormFields.stream().filter(field -> "edit".equals(field.getLock())).collect(Collectors.toList());
        // 忽略集合
        Set<String> ignoreDySet = new HashSet<>();

        // Pending changes are cached before the ignore set is built; putChangeToPageCache may save
        // a new pending version and set pkid or the certificate pkid in the process.
        this.putChangeToPageCache(auditDtoList, entityName, auditFieldList, pageDy, dbDy, acrossEntity);
        if (HRStringUtils.isEmpty(acrossEntity)) {
            ignoreDySet = allFields.stream().map(DrawFormFieldDto::getField).collect(Collectors.toSet());
            this.commonIgnoreSet(serviceHelper, ignoreDySet);
            // For a pending "-3" version the audited fields are not ignored, so the page values
            // are copied onto it directly.
            if (!"-3".equals(dbDy.getString("datastatus"))) {
                if (entityName.equals("hrpi_pereduexpcert")) {
                    for (String field : auditFieldList) {
                        //证书的审批字段都需要忽略掉；
                        ignoreDySet.add(field.substring(0, field.indexOf("-")));
                    }
                }
                ignoreDySet.addAll(auditFieldList);
                //对于特殊字段，需要加上id去掉实体字段
                for (DrawFormFieldDto dto : auditDtoList) {
                    // The class name is tested with contains on one comma-joined string, so any
                    // name that is a substring of it, such as "OrgProp", also adds its "_id" key.
                    if ("AddressProp,MulBasedataProp,BasedataProp,MainOrgProp".contains(dto.getClassSimpleName())) {
                        ignoreDySet.add(dto.getField() + "_id");
                    }
                }
            }
        } else {
            // In cross-entity mode only locked fields of this entity are ignored, with their
            // "entity-" prefix removed, e.g. "hrpi_x-name" becomes "name".
            Map<String, List<DrawFormFieldDto>> groupParamMap =
                    allFields.stream().collect(Collectors.groupingBy(DrawFormFieldDto::getOrigPageId));
            List<DrawFormFieldDto> drawFormFieldDtos = groupParamMap.get(entityName);
            if (drawFormFieldDtos != null) {
                ignoreDySet =
                        drawFormFieldDtos.stream().filter(df -> df.getField().contains("-")).map(df -> df.getField().substring(df.getField().indexOf("-") + 1)).collect(Collectors.toSet());
                this.commonIgnoreSet(serviceHelper, ignoreDySet);
            }
            if (!"-3".equals(dbDy.getString("datastatus"))) {
                ignoreDySet.addAll(auditFieldList.stream().filter(field -> field.contains("-")).map(field -> field.substring(field.indexOf("-") + 1)).collect(Collectors.toSet()));
                //对于特殊字段，需要加上id去掉实体字段
                for (DrawFormFieldDto dto : auditDtoList) {
                    if ("AddressProp,MulBasedataProp,BasedataProp,MainOrgProp".contains(dto.getClassSimpleName())) {
                        ignoreDySet.add(
                                dto.getField().substring(dto.getField().indexOf("-") + 1) + "_id");
                    }
                }
            }

        }
        // Type "0" selects the update path, which copies page values onto dbDy and then into
        // senDy.
        this.transferIdentToReal(index, pageDy, dbDy, ignoreDySet, serviceHelper, senDy, type, acrossEntity, "0");
        return senDy;
    }

    /**
     * Records audited changes as approval entries in the group's entry cache, which lives on the
     * grandparent view for "_mdg" or "pdg" forms and on the parent otherwise. New or pending
     * records get entries for audited fields whose value differs from the empty default, which
     * also saves a pending version; existing records get entries per changed field. Returns true
     * only when that new pending version path ran; any exception is logged and leaves false.
     */
    private boolean putChangeToPageCache(List<DrawFormFieldDto> drawFormFields, String entityName,
                                         List<String> auditFieldList, DynamicObject pageDy, DynamicObject dbDy, String acrossEntity) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String tabInfo = formShowParameter.getCustomParam("params");
        tabList = SerializationUtils.fromJsonString(tabInfo, Map.class);
        if (this.getView().getEntityId().equals("hspm_pereduexp_mdg")) {
            String tabInfoNew = (String) formShowParameter.getCustomParam("expParams");
            tabList = SerializationUtils.fromJsonString(tabInfoNew, Map.class);
        }
        boolean isAddNew = false;
        try {
            if (!CollectionUtils.isEmpty(auditFieldList)) {
                // 将变更的数据放入到缓存中，后续进行其他操作
                IPageCache pageCache = this.getView().getPageCache();
                IPageCache iPageCache;
                if (this.getView().getEntityId().endsWith("_mdg") || this.getView().getEntityId().endsWith("pdg")) {
                    iPageCache = this.getView().getParentView().getParentView().getPageCache();
                } else {
                    iPageCache = this.getView().getParentView().getPageCache();
                }
                String entrycache =
                        iPageCache.get(tabList.get("groupname") + "-" + "entrycache");
                List<HashMap<String, Object>> collection = new ArrayList<>();
                if (HRStringUtils.isNotEmpty(entrycache)) {
                    collection = JSONUtils.cast(entrycache, List.class);
                }
                Long boid = (Long) dbDy.get("boid");
                String datastatus = dbDy.getString("datastatus");
                // A record with no boid, or one already pending ("-3"), counts as new; the
                // iterator below removes fields whose page value equals the empty object's value,
                // so untouched fields create no entries.
                if (boid == null || boid == 0L || "-3".equals(datastatus)) {
                    //页面值与空对象的值相同的审核字段，不放入缓存中；
                    Iterator<DrawFormFieldDto> iterator = drawFormFields.iterator();
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
                    DynamicObject emptyDynamicObject = helper.generateEmptyDynamicObject();
                    while (iterator.hasNext()) {
                        DrawFormFieldDto next = iterator.next();
                        String nextField = next.getField();
                        String propertyName = HRStringUtils.isEmpty(acrossEntity) ? nextField : nextField.substring(nextField.indexOf("-") + 1);
                        if (entityName.equals("hrpi_pereduexpcert") && propertyName.contains("-")) {
                            propertyName = propertyName.substring(0, propertyName.indexOf("-"));
                        }
                        String pageDyString;
                        // The page value is read under the full key if the page has it, otherwise
                        // under the stripped property name.
                        if (pageDy.getDataEntityType().getProperties().containsKey(nextField)) {
                            pageDyString = pageDy.getString(nextField);
                        } else if (pageDy.getDataEntityType().getProperties().containsKey(propertyName)) {
                            pageDyString = pageDy.getString(propertyName);
                        } else {
                            pageDyString = pageDy.getString(nextField);
                        }
                        if (Objects.equals(pageDyString, emptyDynamicObject.get(propertyName))) {
                            iterator.remove();
                        }
                    }
                    // Only a remaining changed field triggers the pending version, so opening and
                    // saving an untouched new form creates nothing.
                    if (drawFormFields.size() > 0) {
                        isAddNew = true;
                        dealAddData(drawFormFields, entityName, pageDy, dbDy, acrossEntity, collection, boid, datastatus);
                    }
                } else {
                    this.dealUpdateData(drawFormFields, entityName, pageDy, dbDy, acrossEntity, pageCache, collection
                            , boid);
                }
                // An empty list removes the key instead of storing an empty JSON array.
                if (collection.size() > 0) {
                    iPageCache.put(tabList.get("groupname") + "-" + "entrycache",
                            JSONUtils.toString(collection));
                } else {
                    iPageCache.remove(tabList.get("groupname") + "-" + "entrycache");
                }

            }
        } catch (IOException exception) {
            logger.error("entrycache-case-error", exception);
        } catch (Exception exception) {
            logger.error("entrycache-case-error", exception);
        }
        return isAddNew;
    }

    /**
     * Compares each audited field's page value with the stored one and keeps one entry per changed
     * field, replacing older entries for the same record and field. Base-data fields compare "_id"
     * values and multilingual values compare current-locale text. Without a "<entity>oldDbData"
     * snapshot every field counts as changed, and an unchanged field removes its old entry, so
     * editing back to the stored value clears it.
     */
    private void dealUpdateData(List<DrawFormFieldDto> drawFormFields, String entityName, DynamicObject pageDy
            , DynamicObject dbDy, String acrossEntity,
                                IPageCache pageCache, List<HashMap<String, Object>> collection, Long boid) throws Exception {
        String content = pageCache.get(entityName + "oldDbData");
        for (DrawFormFieldDto dto : drawFormFields) {
            if (dto.getField().equals("attachmentpanelap_std") || isFieldHidden(dto)) {
                continue;
            }
            String auditField = dto.getField();
            String propertyName = HRStringUtils.isEmpty(acrossEntity) ? auditField : auditField.substring(auditField.indexOf("-") + 1);
            Object object = null;
            // Both branches read the page under the full audited key, even when only the stripped
            // name exists.
            if (pageDy.getDataEntityType().getProperties().containsKey(propertyName)) {
                object = pageDy.get(auditField);
            } else if (pageDy.getDataEntityType().getProperties().containsKey(auditField)) {
                object = pageDy.get(auditField);
            }
            // Certificate properties drop their type suffix to address the stored record, e.g.
            // "certno-61" gives "certno".
            if (entityName.equals("hrpi_pereduexpcert")) {
                propertyName = propertyName.substring(0, propertyName.indexOf("-"));
            }
            Object dbObject = dbDy.get(propertyName);
            if (CommonUtil.isBaseDataType(FieldTypeEnum.getTypeClassObject(FieldTypeEnum.BASE_DATA.getCode()),
                    dto.getClassSimpleName())) {
                object = pageDy.get(auditField + "_id");
                dbObject = dbDy.get(propertyName + "_id");
            }
            if (dbObject instanceof OrmLocaleValue) {
                dbObject = ((OrmLocaleValue) dbObject).getLocaleValue();
                if (dbObject == null) {
                    dbObject = "";
                }
            }
            // Dates are compared in yyyy-MM-dd form, so a change of time of day alone is not
            // treated as a change.
            Boolean sameWord = CommonUtil.customObjectEquals(object, dbObject, "yyyy-MM-dd");
            if (content == null) {
                sameWord = false;
            }
            if (!sameWord) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("entityName", entityName);
                map.put("dataid", dbDy.get("boid"));
                map.put("isnew", Boolean.FALSE);
                map.put("groupname", tabList.get("groupname"));
                map.put("groupnumber", tabList.get("targetkey"));
                map.put("fieldtype", dto.getClassSimpleName());
                map.put("displayname", dto.getName());
                // A picture that is empty both on the page and in the record creates no entry.
                if (dto.getClassSimpleName().equals("PictureProp") &&
                        HRStringUtils.isEmpty(pageDy.getString(propertyName)) &&
                        HRStringUtils.isEmpty(dbDy.getString(propertyName))) {
                    continue;
                }
                map.put("fieldname", propertyName);
                map.put("newvalue", this.typeChange(object));
                map.put("oldvalue", this.typeChange(dbDy.get(propertyName)));
                map.put("reason", null);
                map.put("status", null);
                this.removeDataIfNeedUpdate(collection, boid, propertyName);
                collection.add(map);
            } else {
                this.removeDataIfNeedUpdate(collection, boid, propertyName);
            }
        }
    }

    /**
     * Saves the record as a pending "-3" version and records each audited field as a new entry. A
     * record that was not yet pending is saved as a no-time version, and the returned boid becomes
     * the entry's dataid and is stored as pkid (or the certificate pkid) so later saves address
     * it; an already pending record keeps its own boid.
     */
    private void dealAddData(List<DrawFormFieldDto> drawFormFields, String entityName, DynamicObject pageDy, DynamicObject dbDy
            , String acrossEntity, List<HashMap<String, Object>> collection, Long boid, String datastatus) {
        dbDy.set("datastatus", "-3");
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        hisVersionParamBo.setEffImmediately(false);
        hisVersionParamBo.setEntityNumber(entityName);
        hisVersionParamBo.setHisDyns(new DynamicObject[]{dbDy});
        hisVersionParamBo.setOperateType(EnumHisOperateType.NO_TIME_SAVE_VERSION.getType());
        long dataid = 0;
        if (!"-3".equals(datastatus)) {
            DynamicObject[] lineData =
                    NoLineTimeHisVersionChangeService.getInstance().handleNoLineData(hisVersionParamBo);
            dataid = (Long) lineData[0].get("boid");
            if (entityName.equals("hrpi_pereduexpcert")) {
                this.getView().getFormShowParameter().setCustomParam("hrpi_pereduexpcertpkid", dataid);
            } else {
                this.getView().getFormShowParameter().setCustomParam("pkid", String.valueOf(dataid));
            }
        } else {
            dataid = dbDy.getLong("boid");
        }
        for (DrawFormFieldDto dto : drawFormFields) {
            if (dto.getField().equals("attachmentpanelap_std") || isFieldHidden(dto)) {
                continue;
            }
            String auditField = dto.getField();
            HashMap<String, Object> map = new HashMap<>();
            map.put("entityName", entityName);
            map.put("dataid", dataid);
            map.put("isnew", Boolean.TRUE);
            map.put("groupname", tabList.get("groupname"));
            map.put("groupnumber", tabList.get("targetkey"));
            map.put("fieldtype", dto.getClassSimpleName());
            map.put("displayname", dto.getName());
            String propertyName = HRStringUtils.isEmpty(acrossEntity) ? auditField : auditField.substring(auditField.indexOf("-") + 1);
            if (entityName.equals("hrpi_pereduexpcert") && propertyName.contains("-")) {
                propertyName = propertyName.substring(0, propertyName.indexOf("-"));
            }
            // An empty picture is skipped for new records, so no entry shows an empty image.
            if (dto.getClassSimpleName().equals("PictureProp") &&
                    HRStringUtils.isEmpty(pageDy.getString(propertyName))) {
                continue;
            }
            map.put("fieldname", propertyName);
            // The new value is read under the stripped name if the page has it, otherwise under
            // the full key; neither leaves "newvalue" unset.
            if (pageDy.getDataEntityType().getProperties().containsKey(propertyName)) {
                map.put("newvalue", this.typeChange(pageDy.get(propertyName)));
            } else if (pageDy.getDataEntityType().getProperties().containsKey(auditField)) {
                map.put("newvalue", this.typeChange(pageDy.get(auditField)));
            }
            map.put("oldvalue", null);
            map.put("reason", null);
            map.put("status", null);
            // Older entries are removed by the boid argument, while the entry added carries
            // dataid, so the two differ when a new version was just created.
            this.removeDataIfNeedUpdate(collection, boid, propertyName);
            collection.add(map);
        }
    }

    /**
     * Default false; fields reported hidden are left out of save validation, audit lists, approval
     * entries and the close dialog.
     */
    protected boolean isFieldHidden(DrawFormFieldDto dto) {
        return false;
    }

    /**
     * Makes values storable in the JSON entry cache: objects become their "id" as long,
     * multilingual values their current-locale text, and everything else is returned unchanged.
     */
    private Object typeChange(Object obj) {
        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id");
        }
        if (obj instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) obj).getLocaleValue();
        }
        return obj;
    }

    /**
     * Entries are equal when dataid, fieldname and groupnumber (the current targetkey) all match;
     * every equal entry is removed.
     */
    private void removeDataIfNeedUpdate(List<HashMap<String, Object>> collection, Long boid, String fieldName) {
        Iterator<HashMap<String, Object>> iterator = collection.iterator();
        while (iterator.hasNext()) {
            HashMap<String, Object> next = iterator.next();
            if (boid.equals(next.get("dataid")) && fieldName.equals(next.get("fieldname")) && tabList.get(
                    "targetkey").equals(next.get("groupnumber"))) {
                iterator.remove();
            }
        }
    }

    /**
     * Common part of every ignore set: "org" and "org_id" are always added, "servicelength" is
     * removed for hrpi_empentrel, and the cached "cacheingore" set is merged only when diffMap
     * carries that flag.
     */
    private void commonIgnoreSet(HRBaseServiceHelper serviceHelper, Set<String> ignoreDySet) {
        if (serviceHelper.getEntityName().equals("hrpi_empentrel")) {
            ignoreDySet.remove("servicelength");
        }
        ignoreDySet.add("org");
        ignoreDySet.add("org_id");
        this.diffDialogOrForm();
        String ignoreFlag = (String) diffMap.get("cacheingore");
        String cacheStr = this.getView().getPageCache().get("cacheingore");
        if (HRStringUtils.isNotEmpty(ignoreFlag) && cacheStr != null && HRStringUtils.isNotEmpty(cacheStr)) {
            Set<String> commonSet = SerializationUtils.fromJsonString(cacheStr, Set.class);
            if (commonSet != null) {
                ignoreDySet.addAll(commonSet);
            }
        }
    }

    /**
     * Builds the new record from the current model and stores whatever collection results under
     * entityName, replacing any previous value.
     */
    protected Map<String, DynamicObjectCollection> buildAddBatchAttachData(
            Map<String, DynamicObjectCollection> sendMap, String entityName,
            String acrossEntity) {
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        DynamicObjectCollection objectCollection = new DynamicObjectCollection();
        this.buildAddSingleAttachData(null, entityName, this.getView(), dynamicObject, objectCollection,
                acrossEntity);
        sendMap.put(entityName, objectCollection);
        return sendMap;
    }

    /**
     * Builds a new record with the person-model ids from the custom params. Single-row template
     * entities are saved right away as an empty record. Others copy page values except locked
     * fields not listed by shouldNotIgnoreField, re-apply the person ids and record audited
     * changes. If no pending version was created the record joins the collection and, except for
     * certificates, gets a new id stored as pkid.
     */
    private Map<String, DynamicObjectCollection> buildAddSingleAttachData(String index, String entityName,
                                                                          IFormView view,
                                                                          DynamicObject pageDy,
                                                                          DynamicObjectCollection dynamicObjects,
                                                                          String acrossEntity) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String, Object> perIdMap = buildPersonModelId(formShowParameter);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        DynamicObject dbDy = serviceHelper.generateEmptyDynamicObject();
        PersonModelUtil.setPersonModelValue(dbDy, perIdMap);

        Map<String, DynamicObjectCollection> attachMap = new HashMap<>(16);
        // Single-row template entities are saved immediately as the bare object, with type "2" so
        // no snapshot filtering is applied, and the page values are not copied here.
        if (InfoGroupHelper.isSingleRowTpl(entityName)) {
            dynamicObjects.add(dbDy);
            attachMap.put(entityName, dynamicObjects);
            this.invokeSaveOrUpdate(this.getView(), attachMap, false,
                    HRStringUtils.isEmpty(acrossEntity) ? entityName : acrossEntity, "2");
            return attachMap;
        }
        List<DrawFormFieldDto> allFields = getAllFieldList((String) this.getView().getFormShowParameter().getCustomParam("params"));
        if (this.getView().getEntityId().equals("hspm_pereduexp_mdg")) {
            allFields = getAllFieldList((String) this.getView().getFormShowParameter().getCustomParam("expParams"));
            if (serviceHelper.getEntityName().equals("hrpi_pereduexpcert")) {
                allFields = allFields.stream().filter(dto -> dto.getField().endsWith(index)).collect(Collectors.toList());
            }
        }
        Set<String> notIgnoreField = this.shouldNotIgnoreField();
        List<DrawFormFieldDto> updateFields = allFields.stream().filter(field -> !notIgnoreField.contains(field.getField()) && "edit".equals(field.getLock()))
                .collect(Collectors.toList());
        Set<String> ignoreSet = updateFields.stream().map(DrawFormFieldDto::getField).collect(Collectors.toSet());
        // Type "1" copies page values straight onto dbDy; the empty object passed as the target is
        // not read again.
        this.transferIdentToReal(index, pageDy, dbDy, ignoreSet, serviceHelper, serviceHelper.generateEmptyDynamicObject(), null, acrossEntity, "1");
        // 页面数据中的人员可能只是 id，人员模型仍按页面参数设为引用的数据
        PersonModelUtil.setPersonModelValue(dbDy, perIdMap);
        List<String> auditFieldList = allFields.stream().filter(
                field -> !isFieldHidden(field) && field.isIsAudit() && entityName.equals(field.getOrigPageId())
                        && !field.getClassSimpleName().equals("AttachmentProp")).map(field -> field.getField()).collect(Collectors.toList());
        List<DrawFormFieldDto> auditDtoList = allFields.stream().filter(
                field -> !isFieldHidden(field) && field.isIsAudit() && entityName.equals(field.getOrigPageId())
                        && !field.getClassSimpleName().equals("AttachmentProp")).collect(Collectors.toList());
        // When a pending version was created, the record is not added, so the map stays empty and
        // the later save writes nothing.
        if (!this.putChangeToPageCache(auditDtoList, entityName, auditFieldList, pageDy, dbDy, acrossEntity)) {
            dynamicObjects.add(dbDy);
            switchAddData(dynamicObjects, dbDy);
            attachMap.put(entityName, dynamicObjects);
            if (dbDy.getLong("id") == 0L && !entityName.equals("hrpi_pereduexpcert")) {
                // 新增的数据先生成 id 并记为 pkid：档案首页下保存后页面按 pkid 重新载入，再次保存为修改
                dbDy.set("id", ORM.create().genLongId(entityName));
                this.getView().getFormShowParameter().setCustomParam("pkid", String.valueOf(dbDy.getLong("id")));
            }
        }
        return attachMap;
    }

    /**
     * 修改保存前对待保存数据的处理（如最高学历），默认不处理
     *
     * @param objectCollection 待保存的数据
     * @param dynamicObject    当前修改的数据
     */
    protected void switchUpdateData(DynamicObjectCollection objectCollection, DynamicObject dynamicObject) {
    }

    /**
     * 新增保存前对待保存数据的处理，默认不处理
     *
     * @param objectCollection 待保存的数据
     * @param dynamicObject    新增的数据
     */
    protected void switchAddData(DynamicObjectCollection objectCollection, DynamicObject dynamicObject) {
    }

    /**
     * 删除一条数据（如从页面移除的教育证件）
     *
     * @param entityName 实体
     * @param pk         数据 id
     */
    public void delData(String entityName, Long pk) {
        // Deletes one record through AttacheHandlerService, passing false as its last argument.
        AttacheHandlerService.getInstance().invokeDel(Collections.singletonList(pk), entityName, false);
    }

    /**
     * Fields returned here are copied from the page even when locked; the default set is empty.
     */
    protected Set<String> shouldNotIgnoreField() {
        return new HashSet<>();
    }

    /**
     * Copies page values onto dbDy. Cross-entity mode first rebuilds an entity object from the
     * page's "entity-field" properties and ignores "boid". Otherwise add mode ("1") copies
     * directly, and update mode also handles certificates, person-model ids and pending versions.
     */
    private void transferIdentToReal(String index, DynamicObject pageDy, DynamicObject dbDy, Set<String> ignoreSet,
                                     HRBaseServiceHelper serviceHelper,
                                     DynamicObject sendDy, String type, String acrossEntity, String opType) {
        if (HRStringUtils.isNotEmpty(acrossEntity)) {
            // 跨实体时，根据页面数据构造完整的实体对象，页面中不存在的属性加入忽略集合
            DynamicObject newPageDy = this.buildDbDyFromPageDy(pageDy, ignoreSet, serviceHelper);
            ignoreSet.add("boid");
            this.setCopyUpdateDy(index, dbDy, type, sendDy, ignoreSet, newPageDy);
        } else if (HRStringUtils.isEmpty(acrossEntity)) {
            //新增情况
            if ("1".equals(opType)) {
                HRDynamicObjectUtils.copy(pageDy, dbDy, ignoreSet);
            } else {
                this.setCopyUpdateDy(index, dbDy, type, sendDy, ignoreSet, pageDy);
            }
        }
    }

    /**
     * Builds an entity-shaped object from prefixed page properties, e.g. property "name" of
     * hrpi_pernontsprop reads page key "hrpi_pernontsprop-name"; properties the page lacks are
     * added to ignoreSet so the copy leaves the stored values in place.
     */
    private DynamicObject buildDbDyFromPageDy(DynamicObject pageDy, Set<String> ignoreSet,
                                              HRBaseServiceHelper serviceHelper) {
        DynamicObject newPageDy = serviceHelper.generateEmptyDynamicObject();
        String entityName = newPageDy.getDataEntityType().getName();
        DataEntityPropertyCollection newProp = newPageDy.getDataEntityType().getProperties();
        DataEntityPropertyCollection properties = pageDy.getDataEntityType().getProperties();
        for (IDataEntityProperty prop : newProp) {
            String pageName = prop.getName();
            String uniqueKey = entityName + "-" + pageName;
            if (!properties.containsKey(uniqueKey)) {
                ignoreSet.add(pageName);
                continue;
            }
            Object pageValue = pageDy.get(uniqueKey);
            newPageDy.set(pageName, pageValue);
        }
        return newPageDy;
    }

    /**
     * Copies page values onto dbDy. Certificates then read each field from the page cache "fields"
     * list at "<field>-<index>" and store referenced objects as their primary key. Person-model
     * ids come from all custom params unless type is "erfileid". The result is copied into senDy,
     * and a pending "-3" record is saved again as a no-time version with boid 0.
     */
    private void setCopyUpdateDy(String index, DynamicObject dbDy, String type, DynamicObject senDy,
                                 Set<String> ignoreSet, DynamicObject pageDy) {
        HRDynamicObjectUtils.copy(pageDy, dbDy, ignoreSet);
        if (dbDy.getDataEntityType().getName().equals("hrpi_pereduexpcert")) {
            List<Map<String, Object>> fields =
                    SerializationUtils.fromJsonString(this.getView().getPageCache().get("fields"), List.class);
            List<Object> fieldsStr = fields.stream().map(field -> field.get("number")).collect(Collectors.toList());
            for (Object certField : fieldsStr) {
                String certFieldStr = String.valueOf(certField);
                // Only the part before "-" is the stored field name; the model value is read with
                // this certificate's index, e.g. field "certno-5" and index "61" read "certno-61".
                String dbField = certFieldStr.split("-")[0];
                String modelField = dbField + "-" + index;
                Object value = this.getModel().getDataEntity().get(modelField);
                if (ignoreSet.contains(dbField)) {
                    continue;
                }
                if (value instanceof DynamicObject) {
                    dbDy.set(dbField, ((DynamicObject) value).getPkValue());
                } else {
                    dbDy.set(dbField, value);
                }
            }
        }
        // 设置人员字段
        if (HRStringUtils.isNotEmpty(type) && !"erfileid".equals(type)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            PersonModelUtil.setPersonModelValue(dbDy, customParams);
        }
        // senDy is copied before boid is zeroed, so the returned object keeps the original boid.
        HRDynamicObjectUtils.copy(dbDy, senDy);
        if ("-3".equals(dbDy.getString("datastatus"))) {
            HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
            hisVersionParamBo.setEffImmediately(false);
            hisVersionParamBo.setEntityNumber(dbDy.getDataEntityType().getName());
            hisVersionParamBo.setHisDyns(new DynamicObject[]{dbDy});
            hisVersionParamBo.setOperateType(EnumHisOperateType.NO_TIME_SAVE_VERSION.getType());
            dbDy.set("boid", 0);
            try {
                // A failure to save the pending version is only logged; the caller still receives
                // senDy.
                NoLineTimeHisVersionChangeService.getInstance().handleNoLineData(hisVersionParamBo);
            } catch (Exception exception) {
                logger.error("update_temp_data_error", exception);
            }
        }
    }

    /**
     * Builds the new record and saves it with type "1", so no snapshot filtering is applied; the
     * empty-map case reports success without saving.
     */
    protected Map<String, Object> addAttachData(String index, String entityName, IFormView view,
                                                DynamicObject pageDy,
                                                DynamicObjectCollection dynamicObjects, boolean closeView) {
        Map<String, DynamicObjectCollection> attachMap =
                buildAddSingleAttachData(index, entityName, view, pageDy, dynamicObjects, null);
        return this.invokeSaveOrUpdate(view, attachMap, closeView, entityName, "1");
    }

    protected Map<String, Object> addAttachData(String index, String entityName, IFormView view,
                                                DynamicObject pageDy,
                                                boolean closeView) {
        return this.addAttachData(index, entityName, view, pageDy, new DynamicObjectCollection(), closeView);
    }

    /**
     * 关闭view视图，并且刷新父类的视图，然后发送sendAction
     *
     * @param view       当前视图
     * @param resultMap  结果
     * @param parentView view的父类页面信息
     */
    protected void closeView(IFormView view, Map<String, Object> resultMap, IFormView parentView) {
        if ((Boolean) resultMap.get("success")) {
            List<DrawFormFieldDto> allFields = this.getAllFieldList((String) this.getView().getFormShowParameter().getCustomParam("params"));
            if (this.getView().getEntityId().equals("hspm_pereduexp_mdg")) {
                allFields = this.getAllFieldList((String) this.getView().getFormShowParameter().getCustomParam("expParams"));
                String attachParams = this.getPageCache().get("attachParams");
                if (HRStringUtils.isNotEmpty(attachParams)) {
                    allFields.addAll(this.getAllFieldList(attachParams));
                }
            }

            Map<String, String> renameFields = this.getRenameFields();
            // 设置字段对应的名称
            allFields.forEach(dto -> {
                String newName = renameFields.get(dto.getField());
                if (newName != null) {
                    dto.setName(newName);
                }
            });
            List<String> auditDtoList = new ArrayList<>();
            if (this.getView().getEntityId().equals("hspm_pereduexp_mdg")) {
                String listStr = this.getPageCache().get("showidslist");
                List<String> showIdsList = listStr != null ? SerializationUtils.fromJsonString(listStr, List.class) :
                        new ArrayList<>();
                auditDtoList = allFields.stream().filter((field) -> {
                    if (!field.getField().contains("-")) {
                        return Boolean.TRUE;
                    } else {
                        for (String id : showIdsList) {
                            boolean isShowField = field.getField().split("-")[1].equals(id);
                            if (isShowField) {
                                return Boolean.TRUE;
                            }
                        }
                        return false;
                    }
                }).filter((field) -> field.isIsAudit() && !this.isFieldHidden(field)).map((arg) -> {
                    // Attachment fields of certificates are listed as "<name>" followed by the
                    // localized attachment label, other fields by their plain name.
                    return "AttachmentProp".equals(arg.getClassSimpleName()) ?
                            String.format(ResManager.loadKDString("%s附件", "PereduexpcertDynHelper_10",
                                    "hr-hspm-formplugin"), arg.getName()) : arg.getName();
                }).collect(Collectors.toList());
            } else {
                auditDtoList = allFields.stream().filter(field -> field.isIsAudit() && !this.isFieldHidden(field))
                        .map(arg -> "AttachmentProp".equals(arg.getClassSimpleName()) ? ResManager.loadKDString("附件", "PereduexpcertDynHelper_7", "hr-hspm-formplugin") : arg.getName())
                        .collect(Collectors.toList());
            }
            // Only audited attachment or picture fields lead to the box; if the filtered name list
            // is empty no box is shown and the view stays open.
            long count = allFields.stream().filter(field -> field.isIsAudit())
                    .filter(field -> field.getClassSimpleName().equals("AttachmentProp") ||
                            field.getClassSimpleName().equals("PictureProp")).count();
            if (count > 0 && !BusinessUtils.isPCFilePage(this.getView().getEntityId())) {
                if (auditDtoList != null && auditDtoList.size() > 0) {
                    HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                            ResManager.loadKDString("关闭", "AbstractMobileFormDrawEdit_4", "hr-hspm-formplugin"));
                    view.showConfirm(ResManager.loadKDString("保存成功，如下信息若发生修改，则需返回首页提交审核：", "AbstractMobileFormDrawEdit_5",
                            "hr-hspm-formplugin"), String.join(",", auditDtoList)
                            , MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("confirm",
                                    this), btnNameMaps);
                }
            } else {
                this.excuteCloseView(view);
            }
        } else {
            parentView.showErrorNotification((String) resultMap.get("message"));
        }
    }

    /**
     * 子类重写该方法，可以返回自定义的名称
     *
     * @return 字段标识与自定义名称的映射
     */
    protected Map<String, String> getRenameFields() {
        return new HashMap<>(16);
    }

    /**
     * Marks the form as viewing, then handles the host: under hspm_moberhome it shows a success
     * message; under hspm_moberhome or hspm_myermanfile it redraws itself in place; under any
     * other parent it refreshes the parent, sends pending actions to it and closes.
     */
    private void excuteCloseView(IFormView view) {
        view.getFormShowParameter().setCustomParam("cus_status", "cus_view");
        if (view.getParentView().getEntityId().equals("hspm_moberhome")) {
            view.showMessage(
                    ResManager.loadKDString("保存成功", "BaseInfoDrawMobilePlugin_0",
                            "hr-hspm-formplugin", new Object[0]), "", MessageTypes.ImageWithText_m);
        }
        if (view.getParentView().getEntityId().equals("hspm_moberhome") || view.getParentView().getEntityId().equals("hspm_myermanfile")) {
            view.updateView();
        } else {
            view.getParentView().updateView();
            view.sendFormAction(view.getParentView());
            view.close();
        }
    }

    /**
     * Each value is the parsed custom parameter or null when absent;
     * PersonModelUtil.setPersonModelValue receives the whole map.
     */
    protected Map<String, Object> buildPersonModelId(FormShowParameter formShowParameter) {
        Map<String, Object> values = new HashMap<>();
        values.put("person", HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person")));
        values.put("employee", HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("employee")));
        values.put("cmpemp", HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("cmpemp")));
        values.put("depemp", HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("depemp")));
        return values;
    }

    /**
     * Shows a record's attachments in the panel: those stored for pkid, or the ones stored under a
     * pending entry's newvalue id when such an entry exists for this record, field and entity. The
     * list is pushed to the client and cached both under "attachmentpanelap_std" and in the
     * temporary cache "TampAttCache<pageId>", which saveAttachments reads later.
     */
    protected void setAttachment(String formId, String attachKey) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pkId = (String) formShowParameter.getCustomParam("pkid");
        List<Map<String, Object>> attachments =
                AttachmentServiceHelper.getAttachments(formId, pkId, attachKey);

        String entrycache =
                PageCacheUtils.getHomePageCache(this.getView()).get(tabList.get("groupname") + "-" + "entrycache");
        List<HashMap<String, Object>> collection = new ArrayList<>();
        if (HRStringUtils.isNotEmpty(entrycache)) {
            collection = SerializationUtils.fromJsonString(entrycache, List.class);
        }

        Optional<HashMap<String, Object>> first =
                collection.stream().filter(map -> map.get("dataid").toString().equals(pkId) &&
                                map.get("fieldname").equals(attachKey) && map.get("entityName").equals(formId))
                        .findFirst();
        if (first.isPresent()) {
            Object newValue = first.get().get("newvalue");
            if (newValue != null) {
                attachments =
                        AttachmentServiceHelper.getAttachments(formId, newValue, "attachmentpanelap_std");
            }
        }
        for (Map<String, Object> attachmentMap : attachments) {
            attachmentMap.put("visible", "1111");
        }

        AttachmentPanel attachmentEdit = (AttachmentPanel) this.getView().getControl(attachKey);
        // A missing panel control stops here, before the client and the page caches are updated.
        if (attachmentEdit == null) {
            return;
        }
        IClientViewProxy proxy = (IClientViewProxy) attachmentEdit.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(attachmentEdit.getKey(), "v", attachments);

        this.getView().getPageCache().put("attachmentpanelap_std", SerializationUtils.toJsonString(attachments));

        String cacheJsonString = this.getPageCache().get("TampAttCache" + this.getView().getPageId());
        Map<String, Object> attachmentInfo;
        if (StringUtils.isNotEmpty(cacheJsonString)) {
            attachmentInfo = SerializationUtils.fromJsonString(cacheJsonString, Map.class);
        } else {
            attachmentInfo = new HashMap<>();
        }
        attachmentInfo.put(attachKey, attachments);
        cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
        this.getPageCache().put("TampAttCache" + this.getView().getPageId(), cacheJsonString);
    }

    /**
     * 调用保存或者更新
     *
     * @param view       视图
     * @param attachMap  需要更新的附件数据
     * @param closeView  是否关闭视图
     * @param entityName 实体名称
     * @param type       类型
     * @return 返回map
     */
    protected Map<String, Object> invokeSaveOrUpdate(IFormView view,
                                                     Map<String, DynamicObjectCollection> attachMap,
                                                     boolean closeView, String entityName, String type) {
        if ("0".equals(type)) {
            attachMap = this.handlerFieldValueChange(attachMap, null);
        }
        Map<String, Object> resultMap = null;
        if (attachMap == null || attachMap.size() == 0) {
            // 没有变更的数据，直接展示后关闭；
            HashMap<String, Object> retMap = new HashMap<>();
            retMap.put("success", Boolean.TRUE);
            if (!closeView) {
                return retMap;
            }
            this.closeView(view, retMap, view.getParentView());
            return retMap;
        }
        // A lone pending version was already saved by setCopyUpdateDy, so nothing else is sent for
        // it.
        if (!entityName.equals("across_entity") && attachMap != null && attachMap.size() == 1
                && attachMap.get(entityName).size() == 1
                && "-3".equals(attachMap.get(entityName).get(0).getString("datastatus"))) {
            HashMap<String, Object> retMap = new HashMap<>();
            retMap.put("success", Boolean.TRUE);
            if (!closeView) {
                return retMap;
            }
            this.closeView(view, retMap, view.getParentView());
            return retMap;
        }
        Long personId =
                HRJSONUtils.getLongValOfCustomParam(view.getFormShowParameter().getCustomParam("person"));
        // Checked before saving so it compares against the stored values; the sync message is sent
        // only after the save succeeded.
        boolean syncFlag =
                AttacheHandlerService.getInstance().validateSyncFieldsUpdateChange(attachMap, personId, true);
        try {
            // The bo ids are taken before the save so the change record can tell updated records
            // from new ones.
            Set<Long> updateBoIds = BusinessUtils.getUpdateBoIdGenPkId(attachMap, true);
            logger.info(MessageFormat.format("entityName[{0}] invokeSaveOrUpdate", entityName));
            resultMap = AttacheHandlerService.getInstance().invokeSaveOrUpdate(attachMap);
            logger.info(MessageFormat.format("entityName[{0}] invokeSaveOrUpdate result:[{1}]", entityName,
                    resultMap));
            if (syncFlag) {
                AttacheHandlerService.getInstance().sendChangeInfoSyncToSysUser(Collections.singletonList(personId));
            }
            // Cross-entity saves take the form id from "pagenumber", others from
            // "dialogpagenumber".
            String tmpFormId = "dialogpagenumber";
            if ("across_entity".equals(entityName)) {
                tmpFormId = "pagenumber";
            }
            String formId = AttacheHandlerService.getInstance().getRealFormId(view, tmpFormId, false);
            AttacheHandlerService.getInstance().sendHpfsChgSaveOrUpdateRecord(attachMap, updateBoIds,
                    formId);
        } catch (Exception exc) {
            logger.error("AttachInvokeSaveException===%s", exc);
            view.showErrorNotification(
                    ResManager.loadKDString("“保存”时调用中台服务出现异常，请联系管理员。", "AbstractFormDrawEdit_3", "hr-hspm-formplugin"));
            return resultMap;
        }
        if (!closeView) {
            return resultMap;
        }
        closeView(view, resultMap, view.getParentView());
        return resultMap;
    }


    /**
     * 获取变更的数据
     *
     * @param attachMap
     * @param acrossEntity
     * @return
     */
    private Map<String, DynamicObjectCollection> handlerFieldValueChange(Map<String,
            DynamicObjectCollection> attachMap, String acrossEntity) {
        Map<String, DynamicObjectCollection> retMap = new HashMap<>(16);
        // 进行处理，需要process的数据
        for (Map.Entry<String, DynamicObjectCollection> entry : attachMap.entrySet()) {
            String tempName = entry.getKey();
            DynamicObjectCollection dynamics = attachMap.get(tempName);
            DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
            IPageCache pageCache = this.getView().getPageCache();
            String content = pageCache.get(tempName + "oldDbData");
            String fields = pageCache.get(tempName + "queryFields");
            if (HRStringUtils.isEmpty(content) || HRStringUtils.isEmpty(fields)) {
                retMap.put(tempName, dynamics);
                continue;
            }
            Map<String, Object> pageDbData = SerializationUtils.fromJsonString(content, Map.class);
            List<String> queryFields = SerializationUtils.fromJsonString(fields, List.class);
            DynamicObject dataEntity = this.getModel().getDataEntity();
            for (DynamicObject dynamicObject : dynamics) {
                DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
                for (String field : queryFields) {
                    IDataEntityProperty property = (IDataEntityProperty) properties.get(field);
                    if (property == null) {
                        continue;
                    }
                    String baseName = property.getName();
                    String name = property.getName();
                    boolean readOnly = property.getReadOnly();
                    boolean contKey;
                    if (HRStringUtils.isNotEmpty(acrossEntity)) {
                        contKey = pageDbData.containsKey(tempName + "-" + name);
                        baseName = tempName + "-" + baseName;
                        name = tempName + "-" + name;
                    } else {
                        contKey = pageDbData.containsKey(name);
                    }
                    if (!contKey || readOnly) {
                        continue;
                    }
                    if (DynamicObject.class.equals(property.getPropertyType())) {
                        baseName = baseName + "_id";
                    }
                    boolean sameWord = false;
                    try {
                        // A comparison error is logged and leaves sameWord false, so the record is
                        // treated as changed.
                        sameWord = CommonUtil.customObjectEquals(dataEntity.get(baseName), pageDbData.get(name)
                                , "yyyy-MM-dd");
                    } catch (Exception exc) {
                        logger.error("handlerFieldValueChange===%s===%s", tempName, exc);
                    }
                    if (!sameWord) {
                        // The first differing field is enough; the record is kept and its
                        // remaining fields are not compared.
                        dynamicObjects.add(dynamicObject);
                        break;
                    }
                }
                logger.info(MessageFormat.format("recordDataChanged==={0}" +
                        "==={1}", tempName, this.getModel().getDataChanged()));
            }
            if (dynamicObjects.size() > 0) {
                retMap.put(tempName, dynamicObjects);
            }
        }
        return retMap;
    }

    /**
     * 默认的移除附件
     *
     * @param evt 事件
     */
    protected void defaultRemoveAttachment(UploadEvent evt) {
        // callbackKey 是缓存值的field
        Object[] attachs = evt.getUrls();
        Map<String, Object> attachment = (Map<String, Object>) attachs[0];
        Object removeUid = attachment.get("uid");
        String removeUidString = this.getPageCache().get("removeUid");
        Set<String> removeUidSet = new HashSet<>(attachs.length);
        if (!HRStringUtils.isEmpty(removeUidString)) {
            removeUidSet = SerializationUtils.fromJsonString(removeUidString, Set.class);
        }
        removeUidSet.add(removeUid.toString());
        String callbackKey = evt.getCallbackKey();
        String attachJsonString = this.getPageCache().get(callbackKey);
        this.getPageCache().put("removeUid", SerializationUtils.toJsonString(removeUidSet));
        List<Map<String, Object>> attachments =
                SerializationUtils.fromJsonString(attachJsonString, List.class);
        List<Map<String, Object>> saveAttachments =
                attachments.stream().filter(attach -> !attach.get("uid").equals(removeUid))
                        .collect(Collectors.toList());
        this.getPageCache().put(callbackKey, SerializationUtils.toJsonString(saveAttachments));
        this.getPageCache().put("isAttachChanged", "1");
    }

    /**
     * 默认的上传附件
     *
     * @param evt 事件
     */
    protected void defaultUploadAttachment(UploadEvent evt) {
        Object[] attachs = evt.getUrls();
        List<Map<String, Object>> attachments = new ArrayList<>(attachs.length);
        String callbackKey = evt.getCallbackKey();
        String attachJsonString = this.getPageCache().get(callbackKey);
        if (!HRStringUtils.isEmpty(attachJsonString)) {
            attachments = SerializationUtils.fromJsonString(attachJsonString, List.class);
        }
        List<Map<String, Object>> finalAttachments = attachments;
        Arrays.stream(attachs).map(attObj -> (Map<String, Object>) attObj)
                .forEach(attachment -> finalAttachments.add(attachment));
        this.getPageCache().put(callbackKey, SerializationUtils.toJsonString(finalAttachments));
        this.getPageCache().put("isAttachChanged", "1");
    }

    /**
     * The base form only marks itself as a dialog; subclasses add "cacheingore" or "across_entity"
     * here, and commonIgnoreSet calls this again before reading those flags.
     */
    protected Map<String, Object> diffDialogOrForm() {
        diffMap.put("isdia", Boolean.TRUE);
        return diffMap;
    }

    /**
     * Saves a form that spans several entities. Fields are grouped by source entity, and entities
     * that are neither hspm_ermanfile nor person-model classified are skipped. Each entity's
     * current record is loaded, single-row templates without one are created first, and the
     * updated record plus any redundant name or picture copies are queued. Finally unchanged
     * records are filtered out and everything is saved in one call that closes the view.
     */
    @SuppressWarnings("unchecked")
    public void acrossEntitySaveOrUpdate() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<DrawFormFieldDto> allFieldList = getAllFieldList((String) formShowParameter.getCustomParam("params"));
        Map<String, List<DrawFormFieldDto>> groupParamMap =
                allFieldList.stream().collect(Collectors.groupingBy(DrawFormFieldDto::getOrigPageId));
        Map<String, DynamicObjectCollection> saveOrUpdateMap = new HashMap<>(16);
        for (Map.Entry<String, List<DrawFormFieldDto>> entryMap : groupParamMap.entrySet()) {
            String entityName = entryMap.getKey();
            PersonModelClassificationEnum classification = PersonModelUtil.getClassification(entityName);
            // 既不是花名册也没有人员模型分类的实体，跳过;
            if (!"hspm_ermanfile".equals(entityName) && classification == null) {
                continue;
            }
            String personModelKey = null;
            if (classification != null && !"hspm_ermanfile".equals(entityName)) {
                PersonModelClassificationEnum
                        mainKeyEnum = PersonModelClassificationEnum.getMainKeyByCode(classification.getCode());
                if (mainKeyEnum == null) {
                    continue;
                }
                personModelKey = mainKeyEnum.getMainKey();
            }
            if (!HRStringUtils.isNotEmpty(personModelKey) && !"hspm_ermanfile".equals(entityName)) {
                continue;
            }
            HRBaseServiceHelper expHelper = new HRBaseServiceHelper(entityName);
            QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
            QFilter statusFilter = new QFilter("datastatus", "=", "1");
            QFilter[] filters;
            if ("hspm_ermanfile".equals(entityName)) {
                // 花名册使用erfileid查询，并将erfileid赋值给pkid
                Long erFileId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("erfileid"));
                // A missing id stops the whole save with return, not only this entity, so entities
                // handled earlier are not saved either.
                if (erFileId == null || erFileId == 0L) {
                    return;
                }
                // pkid is set to the file id so later steps that read pkid address this record.
                formShowParameter.setCustomParam("pkid", String.valueOf(erFileId));
                filters = new QFilter[]{qFilter, statusFilter, new QFilter("id", "=", erFileId)};
            } else {
                Long id = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam(personModelKey));
                if (id == null || id == 0L) {
                    return;
                }
                filters =
                        new QFilter[]{qFilter, statusFilter, new QFilter(personModelKey + ".id", "=", id)};
            }
            DynamicObject dbDy = expHelper.loadDynamicObject(filters);
            if (ObjectUtils.isEmpty(dbDy)) {
                if (InfoGroupHelper.isSingleRowTpl(entityName)) {
                    // With "across_entity" the single-row branch saves the new empty record at
                    // once, so loading again finds it.
                    this.buildAddBatchAttachData(saveOrUpdateMap, entityName, "across_entity");
                    dbDy = expHelper.loadDynamicObject(filters);
                }
            }
            // 构建更新或者保存附件实体集合
            this.buildUpdateBatchAttachData(saveOrUpdateMap, entityName, personModelKey, "across_entity");
            // 处理redundance字段的变更
            this.redundanceFieldChange(dbDy, entityName, saveOrUpdateMap);
        }
        // 统计变更的字段信息,对变更的数据进行保存
        saveOrUpdateMap = this.handlerFieldValueChange(saveOrUpdateMap, "across_entity");
        this.invokeSaveOrUpdate(this.getView(), saveOrUpdateMap, true, "across_entity", "2");
    }

    /**
     * 处理冗余字段的变更：姓名变更且无需审核时，同步更新hrpi_person的姓名（及头像）和花名册的姓名；
     * 仅头像变更时，同步更新hrpi_person的头像。
     */
    private void redundanceFieldChange(DynamicObject dbDy, String entityName,
                                       Map<String, DynamicObjectCollection> saveOrUpdateMap) {
        Set<String> redEntitySet = new HashSet<>(16);
        redEntitySet.add("hrpi_pernontsprop");
        redEntitySet.add("hspm_ermanfile");
        if (redEntitySet.contains(entityName)) {
            boolean changePic = false;
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if ("hrpi_pernontsprop".equalsIgnoreCase(entityName)) {
                changePic = fieldIsChange(dbDy, entityName, dataEntity, "headsculpture");
            }
            boolean changeName = fieldIsChange(dbDy, entityName, dataEntity, "name");

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String tabInfo = (String) formShowParameter.getCustomParam("params");
            List<DrawFormFieldDto> fieldList = this.getAllFieldList(tabInfo);
            // The name is copied only when the field "hrpi_pernontsprop-name" is not audited; an
            // audited name change waits for approval.
            boolean nameNeedAudit =
                    fieldList.stream().anyMatch(dto -> dto.getField().equals("hrpi_pernontsprop-name") &&
                            dto.isIsAudit());
            if (changeName && !nameNeedAudit) {
                List<String> updateList = new ArrayList<>(10);
                if (changePic) {
                    updateList.add("headsculpture");
                }
                updateList.add("name");
                this.putNewDyToMap("person", "hrpi_person", entityName,
                        updateList, saveOrUpdateMap);
                // 同步更新花名册文件的名称
                this.putNewDyToMap("erfileid",
                        "hspm_ermanfile", entityName, Collections.singletonList("name"), saveOrUpdateMap);
            } else if (changePic) {
                this.putNewDyToMap("person", "hrpi_person", entityName,
                        Collections.singletonList("headsculpture"), saveOrUpdateMap);
            }
        }
    }

    /**
     * Queues a copy of the stored record of entityName with the listed fields taken from the page
     * under "<pageEntity>-<field>". An hspm_ermanfile record already queued is used as the base
     * instead of a reload; the queued collection replaces whatever the map held for that entity.
     */
    private void putNewDyToMap(String selectType, String entityName, String pageEntityName,
                               List<String> updateFields,
                               Map<String, DynamicObjectCollection> saveOrUpdateMap) {
        DynamicObjectCollection erManFileDys = saveOrUpdateMap.get(entityName);
        DynamicObject pageDy = this.getModel().getDataEntity();
        Object customParam = this.getView().getFormShowParameter().getCustomParam(selectType);
        Long id = HRJSONUtils.getLongValOfCustomParam(customParam);

        HRBaseServiceHelper personHelper = new HRBaseServiceHelper(entityName);
        DynamicObject dbObj = personHelper.generateEmptyDynamicObject();
        DynamicObject dbDy;
        if (erManFileDys != null && erManFileDys.size() > 0 &&
                "hspm_ermanfile".equals(entityName)) {
            dbDy = erManFileDys.get(0);
        } else {
            dbDy = personHelper.loadDynamicObject(initFilter(id));
        }
        HRDynamicObjectUtils.copy(dbDy, dbObj);
        for (String updateField : updateFields) {
            dbObj.set(updateField, pageDy.get(pageEntityName + "-" + updateField));
        }
        DynamicObjectCollection objectCollection = new DynamicObjectCollection();
        objectCollection.add(dbObj);
        saveOrUpdateMap.put(entityName, objectCollection);
    }

    /**
     * A change counts only when the page value is non-empty and differs from the stored text, e.g.
     * page "" against stored "A" is not a change; a page without the prefixed property reports
     * false.
     */
    private boolean fieldIsChange(DynamicObject dbDy, String entityName, DynamicObject dataEntity,
                                  String changeField) {
        boolean change = false;
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        String propertyName = entityName + "-" + changeField;
        if (properties.containsKey(propertyName)) {
            String picField = dataEntity.getString(propertyName);
            String picDbField = dbDy.getString(changeField);
            change = HRStringUtils.isNotEmpty(picField) && !picField.equals(picDbField);
        }
        return change;
    }

    private QFilter[] initFilter(Long id) {
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        QFilter idFilter = new QFilter("id", "=", id);
        return new QFilter[]{qFilter, statusFilter, idFilter};
    }

    /**
     * 日期类型的字段变化监听
     *
     * @param propertyChangedArgs 参数
     */
    protected void dateChanged(PropertyChangedArgs propertyChangedArgs) {
        String fieldKey = propertyChangedArgs.getProperty().getName();
        Object newValue = propertyChangedArgs.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            return;
        }
        switch (fieldKey) {
            case "startdate":
                if (!((Date) newValue).before(HspmDateUtils.getMidnight())) {
                    this.cacheTipTime();
                    this.getView().showTipNotification(ResManager.loadKDString("开始日期应早于当前日期。", "AbstractFormDrawEdit_12", "hr-hspm-formplugin"));
                } else {
                    // 验证开始日期是否大于等于结束日期
                    Date endDate = this.getDateIfExist("enddate");
                    if (endDate != null && !((Date) newValue).before(endDate)) {
                        this.cacheTipTime();
                        this.getView().showTipNotification(ResManager.loadKDString("开始日期应早于结束日期。", "AbstractFormDrawEdit_13", "hr-hspm-formplugin"));
                    }
                }
                break;
            case "enddate":
                if (!((Date) newValue).before(HspmDateUtils.getMidnight())) {
                    this.cacheTipTime();
                    this.getView().showTipNotification(ResManager.loadKDString("结束日期应早于当前日期。", "AbstractFormDrawEdit_14", "hr-hspm-formplugin"));
                } else {
                    // 验证开始日期是否大于等于结束日期
                    Date startDate = this.getDateIfExist("startdate");
                    if (startDate != null && !startDate.before(((Date) newValue))) {
                        this.cacheTipTime();
                        this.getView().showTipNotification(ResManager.loadKDString("开始日期应早于结束日期。", "AbstractFormDrawEdit_13", "hr-hspm-formplugin"));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 验证开始日期、结束日期均早于当前日期，且开始日期早于结束日期
     *
     * @return 验证结果
     */
    protected boolean validateStartEndDate() {
        Date startDate = this.getDateIfExist("startdate");
        Date endDate = this.getDateIfExist("enddate");
        boolean isTip = this.checkTipTime();
        if (startDate != null && !startDate.before(HspmDateUtils.getMidnight())) {
            if (isTip) {
                this.getView().showTipNotification(ResManager.loadKDString("开始日期应早于当前日期。", "AbstractFormDrawEdit_12", "hr-hspm-formplugin"));
            }
            return false;
        }
        if (endDate != null && !endDate.before(HspmDateUtils.getMidnight())) {
            if (isTip) {
                this.getView().showTipNotification(ResManager.loadKDString("结束日期应早于当前日期。", "AbstractFormDrawEdit_14", "hr-hspm-formplugin"));
            }
            return false;
        }
        if (startDate != null && endDate != null && !startDate.before(endDate)) {
            if (isTip) {
                this.getView().showTipNotification(ResManager.loadKDString("开始日期应早于结束日期。", "AbstractFormDrawEdit_13", "hr-hspm-formplugin"));
            }
            return false;
        }
        return true;
    }

    /**
     * Passes when either date is missing or before is strictly earlier than after; equal dates
     * fail.
     */
    protected boolean validDate(Date before, Date after, boolean isTip, String tipString) {
        if (before == null || after == null || before.before(after)) {
            return true;
        }
        if (isTip) {
            this.cacheTipTime();
            this.getView().showTipNotification(tipString);
        }
        return false;
    }

    /**
     * 判断字段是否存在
     *
     * @param key 字段key
     * @return 判断结果
     */
    protected boolean isFieldExist(String key) {
        // Checks all fields of the entity type, including entry fields, not only header
        // properties.
        return this.getModel().getDataEntityType().getAllFields().containsKey(key);
    }

    /**
     * 设置输入限制
     */
    protected void dataFieldInputLimit() {
    }

    /**
     * Lets shared validation run on forms that lack the date field by returning null instead of
     * failing.
     */
    protected Date getDateIfExist(String key) {
        return this.isFieldExist(key) ? this.getModel().getDataEntity().getDate(key) : null;
    }

    /**
     * 缓存tip时间
     */
    protected void cacheTipTime() {
        // Stores the current time in milliseconds for checkTipTime.
        this.getPageCache().put("dateTipTime", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * 检查是否可以弹tip
     *
     * @return 检查结果
     */
    protected boolean checkTipTime() {
        // A tip may show when none was recorded or more than 1000 ms have passed, e.g. a tip at t
        // followed by a check at t+500 gives false.
        String dateTipTime = this.getPageCache().get("dateTipTime");
        return HRStringUtils.isEmpty(dateTipTime)
                || System.currentTimeMillis() - Long.parseLong(dateTipTime) > 1000;
    }


    /**
     * 根据数据类型获取实际的数据
     *
     * @param data   字段的实际值
     * @param number 附表的实体标识  或者   主单的实体 + 字段标识
     * @return 模型中现实的数据
     */
    protected Object getRealData(Object data, String number) {
        if (data instanceof String) {
            return data;
        } else if (data instanceof ILocaleString) {
            return ((ILocaleString) data).size() == 0 ? "" : ((ILocaleString) data).getLocaleValue();
        } else if (data instanceof BigDecimal) {
            // 解决精度和数据长度的问题
            DecimalFormat decimalFormat = new DecimalFormat();
            // 设置保留位数
            decimalFormat.applyPattern("0.0");
            return decimalFormat.format(data);
        } else if (data instanceof Number) {
            // 解决精度和数据长度的问题
            NumberFormat format = NumberFormat.getInstance();
            // 设置数字小数部分保留位数
            format.setMaximumFractionDigits(1);
            return format.format(data);
        } else if (data instanceof Date) {
            return HRDateTimeUtils.format((Date) data, "yyyy-MM-dd", KDDateUtils.getSysTimeZone());
        } else if (data instanceof Boolean) {
            return ((Boolean) data) ? "1" : "0";
        } else if (data instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) data;
            if (PropertyHelper.existProperty(dy, "name")) {
                return ((DynamicObject) data).getString("name");
            } else if (PropertyHelper.existProperty(dy, "number")) {
                return ((DynamicObject) data).getString("number");
            } else {
                // The lookup reads "<number>.<relField>" from the object when present, otherwise
                // queries the base entity by id; an id of 0 gives "".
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
                    // 直接通过ID或者模型去数据库查询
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
     * 获取基础资料对象的名称
     *
     * @param subData 基础资料对象
     * @return 名称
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

}
