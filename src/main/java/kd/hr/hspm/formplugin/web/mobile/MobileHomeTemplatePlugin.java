/*
 * Drives the employee mobile home page of a personnel file. Before binding it resolves the person
 * and a display-configuration id, either from a preview parameter or from an extension plugin, the
 * HRPI person service and rule matching. It then caches that configuration as JSON, builds the
 * dynamic group panel and fills the header: name and number, position line, company, department
 * head and head picture. Page-cache entries such as personId, cnfjson, flexMap, oldheadpic and
 * multiIds carry state from beforeBindData to the later click, property-change, progress, F7 and
 * confirmation handlers, so those handlers expect binding to have stored them. Head-picture edits
 * go through an optional face check and are then either saved at once or queued under the
 * "0000-entrycache" home-page cache key for approval.
 */
package kd.hr.hspm.formplugin.web.mobile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.service.ocr.HROcrValidateServiceHelper;
import kd.hr.hspm.business.helper.FileHeadHelper;
import kd.hr.hspm.business.mservice.IHspmOcrService;
import kd.hr.hspm.business.mservice.impl.HspmOcrServiceImpl;
import kd.hr.hspm.business.util.HpfsParamUtil;
import kd.hr.hspm.common.entity.ocr.AlgoResultData;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;
import kd.sdk.hr.hspm.business.helper.HomeElyMobHelper;
import kd.sdk.hr.hspm.business.repository.ErmanFileRepository;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.business.service.MultiViewTemplateService;
import kd.sdk.hr.hspm.business.service.PageRegConfigService;
import kd.sdk.hr.hspm.common.enums.ClientTypeEnum;
import kd.sdk.hr.hspm.common.model.FileRelationModel;
import kd.sdk.hr.hspm.common.utils.ApprovalEntityUtils;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.ext.service.employee.IMobileHomePluginService;

/**
 * Besides form events, the class takes progress callbacks through onProgress and F7 selection
 * callbacks through beforeF7Select, both registered on this plugin instance.
 */
public class MobileHomeTemplatePlugin extends AbstractMobFormPlugin implements UploadListener, ProgresssListener, BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(MobileHomeTemplatePlugin.class);
    /**
     * Entry ids sent to the custom record button in initFileRecordButton; the front end sends the
     * chosen id back as the event args that customEvent compares against. This one opens the
     * change records.
     */
    private static final String FILE_UPDATE_RECORD = "001";
    /**
     * Sent back by the record button to open the audit records instead.
     */
    private static final String FILE_APPROVE_RECORD = "002";
    /**
     * Used both as the key of the custom control that receives the menu payload and as the key
     * that customEvent filters on.
     */
    private static final String FILE_RECORD_BUTTON = "filerecordbutton";


    /**
     * When HomeElyMobHelper classifies the show parameter as the older self-service entry, the
     * form opens with rights already granted. Every entry gets the checkRightAppId custom
     * parameter set to "hssc", whichever branch is taken.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        if (HomeElyMobHelper.isOldHss(e.getFormShowParameter())) {
            e.getFormShowParameter().setHasRight(true);
        }
        // 走员工档案此参数
        e.getFormShowParameter().setCustomParam("checkRightAppId", "hssc");
    }

    @Override
    public void beforeBindData(EventObject args) {

        // A non-empty isNotSigned value means the privacy agreement has not been signed. Binding
        // then stops right after hiding the audit-record menu item, so no configuration is loaded,
        // cnfjson stays empty, and the cnfjson readers in afterBindData return early.
        String isNotSigned = getPageCache().get("isNotSigned");
        if (HRStringUtils.isNotEmpty(isNotSigned)) {
            showMenu(false);
            return;
        }

        showMenu(true);

        // The mobile toolbar is hidden on every bound page; submitting happens through the buttons
        // that ApprovalHelper shows or hides.
        getView().setVisible(false, "mtoolbarap");
        long cnfId = 0L;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // 是否是预览-点击预览，会传递cnfId
        String previewCnfId = (String) formShowParameter.getCustomParam("cnfId");
        boolean isPreview = HRStringUtils.isNotEmpty(previewCnfId);
        String isPre = null;
        if (isPreview) {
            this.getPageCache().put("ispreview", "1");
            cnfId = Long.parseLong(previewCnfId);
            isPre = "1";
        } else {
            // getConfigInfo writes its own errorinfo text on failure. Here only the content area
            // is hidden, so the user sees that error message instead of an empty page.
            Tuple<Boolean, Long> cnfInfo = this.getConfigInfo();
            if (!cnfInfo.item1) {
                getView().setVisible(Boolean.FALSE, new String[]{"contentflex"});
                return;
            }
            cnfId = cnfInfo.item2;
        }

        // A zero id means no scheme was resolved, for example when the rule engine hands back 0.
        // Returning here leaves errorflex unhidden, because it is only hidden further down once a
        // configuration is found.
        if (cnfId == 0L) {
            return;
        }
        // The configuration is requested for the employee-mobile client type. The result carries
        // at least "mainentry" (the info groups) and "headentity" (the header fields), which the
        // rest of the class reads.
        Map<String, Object> infoGroupConfig = PageRegConfigService.getInstance().getInfoGroupConfig(cnfId, ClientTypeEnum.EMPLOYEE_MOBILE.getCode(), isPre);
        logger.info("getcnfid:{}", cnfId);
        logger.info("getinfoGroupConfig:{}", infoGroupConfig);
        if (infoGroupConfig == null || infoGroupConfig.size() == 0) {
            getView().setVisible(Boolean.FALSE, new String[]{"contentflex"});
            return;
        }


        //--------组配置---------
        List<Map<String, Object>> groups = (List<Map<String, Object>>) infoGroupConfig.get("mainentry");
        Map<String, String> flexMap = Maps.newHashMapWithExpectedSize(20);
        for (Map<String, Object> group : groups) {
            String key = (String) group.get("targetkey");
            String pageNumber = (String) group.get("pagenumber");
            flexMap.put(key, pageNumber);
        }

        // cnfjson is what initHyperLinkVector, initVisibleNotPassLabel, isHeadNeedAuditOrIsEdit,
        // createMainPanelAp and click deserialize later. It must be stored before
        // createMainPanelAp runs two lines below, because that method reads it back from the cache
        // instead of taking the map as an argument.
        IPageCache pageCache = getView().getPageCache();
        pageCache.put("flexMap", SerializationUtils.toJsonString(flexMap));
        pageCache.put("cnfjson", SerializationUtils.toJsonString(infoGroupConfig));
        getView().setVisible(Boolean.FALSE, new String[]{"errorflex"});
        // Seeds the approval-related page cache from the same configuration, before the panel and
        // header are built.
        ApprovalEntityUtils.initCacheFromEntry(getView(), infoGroupConfig);
        FlexPanelAp flexPanelAp = createMainPanelAp();

        // personId is written to the cache only by getConfigInfo. On the preview path that method
        // is not called, so the panel is shown but the header, the head-picture lock and the
        // submit-button handling are skipped unless an earlier call already cached an id.
        String personId = getView().getPageCache().get("personId");
        MultiViewTemplateService.getInstance().setApToView(flexPanelAp, "flexpanelapdyn", getView());
        if (HRStringUtils.isEmpty(personId)) {
            return;
        }

        // 这里是设置头像信息
        setHeadValue(infoGroupConfig);
        // While any entry of this page is still in audit, the head picture cannot be changed,
        // whatever the isedit setting applied in setHeadValue.
        if (CommonUtil.existAuditingEntry(getView())) {
            getView().setEnable(Boolean.FALSE, new String[]{"headsculpture"});
        }
        // 根据审批状态控制提交按钮的显示
        ApprovalHelper.handleSubmitButtonVisible(getView());
    }

    /**
     * Runs after beforeBindData, so cnfjson is already cached when a configuration was found. The
     * order is: not-pass marks, client callback registration, record-button payload, submit
     * listener, hiding vector icons, and finally the first-open confirmation.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 展示各信息组的不通过标识
        initVisibleNotPassLabel();
        // Registers the callback name that clientCallBack later recognises and hands to
        // HomeElyMobHelper.handleCardAddOp.
        getView().addClientCallBack("handleCardAddOp");
        initFileRecordButton();
        // 初始化操作时提交相关
        ApprovalHelper.setSubmitButtonVisibleListener(getView(), this);
        initHyperLinkVector();
        // 首页
        ApprovalHelper.showConfirmWhenFirstOpen(false, getView());

    }


    /**
     * Hides the "<targetkey>-vec" icon of every group mapped to hrpi_trialperiod or
     * hrpi_perserlen, matching click, which refuses to open these groups from their cards. For
     * example, targetkey "ABC" with mappingFormid hrpi_perserlen hides "abc-vec".
     */
    private void initHyperLinkVector() {
        String cnfStr = this.getView().getPageCache().get("cnfjson");
        if (HRStringUtils.isNotEmpty(cnfStr)) {
            Map<String, Object> infoGroupConfig = SerializationUtils.fromJsonString(cnfStr, Map.class);
            List<Map<String, Object>> mainEntryList = (List<Map<String, Object>>) infoGroupConfig.get("mainentry");
            for (Map<String, Object> map : mainEntryList) {
                String formId = (String) map.get("mappingFormid");
                String targetKey = (String) map.get("targetkey");
                if (formId.equals("hrpi_trialperiod") || formId.equals("hrpi_perserlen")) {
                    getView().setVisible(Boolean.FALSE, new String[]{targetKey.toLowerCase(Locale.ROOT)+"-vec"});
                }
            }

        }
    }

    /**
     * Only events from the record button are handled; any args other than the two entry ids are
     * ignored.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        if (FILE_RECORD_BUTTON.equals(key)) {
            String eventArgs = e.getEventArgs();
            if (FILE_UPDATE_RECORD.equals(eventArgs)) {
                ApprovalHelper.viewChangeRecord(getView());
            } else if (FILE_APPROVE_RECORD.equals(eventArgs)) {
                ApprovalHelper.viewAuditRecord(getView());
            }
        }
    }

    /**
     * Builds the payload the custom button control renders as a two-item menu: code "200",
     * eventStatus and eventName "init", and a data list of {id, name} pairs. approveMap carries
     * FILE_UPDATE_RECORD with the change-record label and updateRecordMap carries
     * FILE_APPROVE_RECORD with the audit-record label, so the ids come back in customEvent in that
     * pairing.
     */
    private void initFileRecordButton() {
        CustomControl customButtonControl = (CustomControl)this.getView().getControl(FILE_RECORD_BUTTON);
        Map<String, Object> returnDataMap = Maps.newHashMapWithExpectedSize(4);
        returnDataMap.put("code", "200");
        returnDataMap.put("eventStatus", "init");
        returnDataMap.put("eventName", "init");
        List<Map<String, String>> list = Lists.newArrayListWithExpectedSize(2);

        Map<String, String> approveMap = Maps.newHashMapWithExpectedSize(2);
        approveMap.put("id", FILE_UPDATE_RECORD);
        approveMap.put("name", ResManager.loadKDString("档案修改记录", "MobileHomeTemplatePlugin_14", "hr-hspm-formplugin", new Object[0]));
        list.add(approveMap);

        Map<String, String> updateRecordMap = Maps.newHashMapWithExpectedSize(2);
        updateRecordMap.put("id", FILE_APPROVE_RECORD);
        updateRecordMap.put("name", ResManager.loadKDString("档案审批记录", "MobileHomeTemplatePlugin_15", "hr-hspm-formplugin", new Object[0]));
        list.add(updateRecordMap);

        returnDataMap.put("data", list);
        customButtonControl.setData(returnDataMap);
    }

    /**
     * 根据审批结果显示或隐藏各信息组的不通过标识
     */
    private void initVisibleNotPassLabel() {
        // Shows or hides each group's "<targetkey lowercased>notpass" mark according to
        // ApprovalHelper.isNotPasss; for example, targetkey "EDU1" toggles "edu1notpass". It is
        // called from afterBindData and again from onProgress, and returns at once when no
        // configuration was cached.
        String cnfStr = this.getView().getPageCache().get("cnfjson");
        if (HRStringUtils.isEmpty(cnfStr)) {
            return;
        }
        Map<String, Object> infoGroupConfig = SerializationUtils.fromJsonString(cnfStr, Map.class);
        List<Map<String, Object>> tabEntryList = (List<Map<String, Object>>) infoGroupConfig.get("mainentry");
        for (Map<String, Object> map : tabEntryList) {
            // String.valueOf turns a missing targetkey or groupname into the text "null" instead
            // of failing.
            String targetKey = String.valueOf(map.get("targetkey"));
            String groupName =  String.valueOf(map.get("groupname"));
            if (ApprovalHelper.isNotPasss(getView(),targetKey,groupName)) {
                getView().setVisible(true,targetKey.toLowerCase(Locale.ROOT)+"notpass");
            }else{
                getView().setVisible(false,targetKey.toLowerCase(Locale.ROOT)+"notpass");
            }
        }
    }

    /**
     * Only the handleCardAddOp callback registered in afterBindData is acted on; other callback
     * names pass through.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if ("handleCardAddOp".equals(e.getName())) {
            HomeElyMobHelper.handleCardAddOp(getView());
        }
    }

    /**
     * The menu item exists only on mobile views, so on any other view type this does nothing.
     */
    private void showMenu(boolean isVisible) {
        if (getView() instanceof IMobileView) {
            ((IMobileView) getView()).setMenuItemVisible(isVisible, "auditrecord");
        }
    }

    /**
     * Handles two fields: headsculpture, which runs the face check and then saves or queues the
     * picture, and selectinfogroup, which opens the page for the group picked in the F7 started by
     * click.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The "headsculpture" cache flag is set to "false" when a face check rejects a picture and
        // the field is rolled back. The next property change then only clears the flag and
        // returns. The "true" written on the exception path does not trigger this skip, because
        // only a value that parses to false does.
        String headsculpturesuccess = getPageCache().get("headsculpture");
        if (headsculpturesuccess != null && !Boolean.parseBoolean(headsculpturesuccess)) {
            getPageCache().remove("headsculpture");
            return;
        }
        String name = e.getProperty().getName();
        // A cleared value, such as a removed picture, is ignored entirely, so nothing is saved or
        // queued.
        if (e.getChangeSet()[0].getNewValue() == null) {
            return;
        }
        String headsculpture = e.getChangeSet()[0].getNewValue() + "";
        // 头像修改
        if ("headsculpture".equals(name)) {
            // The full image URL is used only in the log line below; the OCR call and the save
            // both use the raw stored value.
            String value = HspmOcrServiceImpl.getImageFullUrl(headsculpture + "");
            logger.info("headocr=={}===={}==={}", HROcrValidateServiceHelper.checkOcrLicenseGroup(), headsculpture, value);
            String msgIOErr = ResManager.loadKDString("人脸识别失败，无法修改头像。", "HeadDrawPlugin_0", "hr-hspm-formplugin", new Object[0]);
            try  {
                // When OCR is off or the licence check fails, the picture skips face detection and
                // goes straight to the audit-or-save decision below.
                if (HpfsParamUtil.isOpenOcr() && HROcrValidateServiceHelper.checkOcrLicenseGroup()) { //判断是否开启ocr | 判断appkey是否过期
                    this.getView().showLoading(new LocaleString(ResManager.loadKDString("OCR人脸识别中，请稍候。", "HeadDrawPlugin_6", "hr-hspm-formplugin", new Object[0])));
                    AlgoResultData algoResultData = IHspmOcrService.getInstance().detectFaceImage(headsculpture);
                    logger.info("PersonInfoEditPlugin#beforeDoOperation algoResultData: {}", algoResultData);
                    // A missing result, a non-zero error code or an empty data payload all count
                    // as a failed recognition and roll the field back.
                    if (algoResultData == null || algoResultData.getErrorCode() != 0 || algoResultData.getData() == null) {
                        getView().showTipNotification(ResManager.loadKDString("人脸识别失败，无法修改头像。", "HeadDrawPlugin_0", "hr-hspm-formplugin", new Object[0]));
                        //重置头像
                        getPageCache().put("headsculpture","false");
                        // The rollback restores the change set's old value between beginInit and
                        // endInit, the same pattern used when setHeadValue loads the picture.
                        getModel().beginInit();
                        getModel().setValue("headsculpture", e.getChangeSet()[0].getOldValue());
                        getModel().endInit();
                        return;
                    }

                    // The data payload is read as a map, and face_number must be exactly "1" as
                    // text. For example, 0 faces or 2 faces both reject the picture and roll it
                    // back.
                    if (!"1".equals(((Map<?, ?>) algoResultData.getData()).get("face_number").toString())) {
                        getView().showTipNotification(ResManager.loadKDString("图片必须包含单个人像。", "HeadDrawPlugin_1", "hr-hspm-formplugin", new Object[0]));
                        //重置头像
                        getPageCache().put("headsculpture","false");
                        getModel().beginInit();
                        getModel().setValue("headsculpture", e.getChangeSet()[0].getOldValue());
                        getModel().endInit();
                        return;
                    }
                }
                String personId = getView().getPageCache().get("personId");
                // When the header config marks the picture as needing audit, the change is
                // appended to the pending list for group "0000" instead of being written. The old
                // value comes from oldheadpic, which setHeadValue cached.
                if (isHeadNeedAuditOrIsEdit("isaudit")) {
                    // The pending list is read from the home-page cache; when none exists yet,
                    // addMapToCollect receives an empty list to start from.
                    String entrycache = PageCacheUtils.getHomePageCache(getView()).get("0000-entrycache");
                    List<HashMap<String, Object>> collection = new ArrayList<>();
                    if (HRStringUtils.isNotEmpty(entrycache)) {
                        collection = SerializationUtils.fromJsonString(entrycache, List.class);
                    }
                    BusinessUtils.addMapToCollect(getView(), Long.valueOf(personId), "headsculpture", headsculpture, getView().getPageCache().get("oldheadpic"), collection,
                        "hrpi_person");
                    getView().showTipNotification(ResManager.loadKDString("修改后的头像需先提交审核，审核通过后方可生效。", "MobileHomeTemplatePlugin_9", "hr-hspm-formplugin", new Object[0]));
                } else {
                    // Without audit, the picture is stored at once for the cached person id.
                    AttacheHandlerService.getInstance().saveHeadsCulpture(personId, headsculpture);
                }

            } catch (Exception exc) {
                // Any failure in OCR, queuing or saving is logged, reported with the
                // face-recognition error text, and the field is restored to the old value.
                logger.error(msgIOErr, exc);
                getView().showErrorNotification(msgIOErr);
                //重置头像
                getPageCache().put("headsculpture", String.valueOf(true));
                getModel().beginInit();
                getModel().setValue("headsculpture", e.getChangeSet()[0].getOldValue());
                getModel().endInit();
                return;
            } finally {
                // Runs on every path, including the early returns, so the loading mask shown
                // before OCR is always removed.
                this.getView().hideLoading();
            }
            // Reached only after a successful save or queue, so any leftover flag is cleared.
            getPageCache().remove("headsculpture");
        } else if ("selectinfogroup".equals(name)) {
            // The picker's chosen name is only checked for being non-empty. The page actually
            // opened is the one cached as selectinfogroupnumber when the "-addvec" click started
            // the picker.
            if (e.getChangeSet()[0].getNewValue() instanceof DynamicObject) {
                DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
                String selectGroupType = newValue.getString("name");
                String pageName = getPageCache().get("selectinfogroupnumber");
                if (HRStringUtils.isNotEmpty(selectGroupType) && HRStringUtils.isNotEmpty(pageName)) {
                    HomeElyMobHelper.showFilePage(getView(), pageName, ShowType.Floating, "");
                }

            }
        }
    }

    /**
     * Counts header-config rows whose number is "headsculpture" and whose given flag is exactly
     * Boolean.TRUE. For example, a row {number: headsculpture, isedit: true, isaudit: false} gives
     * true for "isedit" and false for "isaudit". It needs cnfjson in the page cache.
     */
    private boolean isHeadNeedAuditOrIsEdit(String field) {
        String cnfStr = this.getView().getPageCache().get("cnfjson");
        Map<String, Object> infoGroupConfig = SerializationUtils.fromJsonString(cnfStr, Map.class);
        List<Map<String, Object>> headEntity = (List<Map<String, Object>>) infoGroupConfig.get("headentity");
        long isEdit = headEntity.stream().filter(s -> s.get("number").equals("headsculpture") && Boolean.TRUE.equals(s.get(field))).count();
        return isEdit > 0;
    }

    /**
     * Fills the header from database rows selected by the header config. It runs only when a
     * person id is cached, and it changes the live configuration map only temporarily, after
     * cnfjson has already been serialized.
     */
    private void setHeadValue(Map<String, Object> infoGroupConfig) {
        // This is the same list object held in infoGroupConfig, so the row added below is visible
        // to FileHeadHelper and is removed again before headFields is derived.
        List<Map<String, Object>> headEntity = (List<Map<String, Object>>) infoGroupConfig.get("headentity");
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String personId = getView().getPageCache().get("personId");
        if (HRStringUtils.isEmpty(personId)) {
            return;
        }
        // Loading the primary file sets the custom parameters on the show parameter, including the
        // erfileid that handleDepName reads later.
        DynamicObject erFileDy = ErmanFileRepository.getPrimaryErmanFile(Long.parseLong(personId));
        HomeElyMobHelper.setCustomParams(formShowParameter, erFileDy);
        Map<String, Object> typeMap = new HashMap<>(2);
        typeMap.put("number", "apositiontype");
        typeMap.put("source", "hrpi_empposorgrel");
        // The extra row makes the query load the assignment type from hrpi_empposorgrel, which
        // handlePositionLine needs to choose between standard position, position and job.
        headEntity.add(typeMap);
        Map<String, DynamicObject> stringDynamicObjectMap = FileHeadHelper.queryDataFromDb(headEntity, formShowParameter);
        headEntity.remove(typeMap);
        if (stringDynamicObjectMap.size() > 0) {
            DynamicObject empPosDy = stringDynamicObjectMap.get("hrpi_empposorgrel");
            DynamicObject personDy = stringDynamicObjectMap.get("hrpi_person");
            if (personDy != null) {
                // Joins name and number with two spaces. For example, name "A" and number "100"
                // give "A  100"; when only one is present it is shown alone, and when both are
                // empty the usernameflex container is hidden.
                String nameNumber = "";
                if (HRStringUtils.isNotEmpty(personDy.getString("name"))) {
                    nameNumber += personDy.getString("name");
                }
                if (HRStringUtils.isNotEmpty(personDy.getString("number"))) {
                    if (nameNumber.length() > 0) {
                        nameNumber += "  " + personDy.getString("number");
                    } else {
                        nameNumber += personDy.getString("number");
                    }
                }
                if (HRStringUtils.isNotEmpty(nameNumber)) {
                    setLabelText("username", nameNumber);
                } else {
                    getView().setVisible(Boolean.FALSE, new String[]{"usernameflex"});
                }
                // The stored picture is kept as the old value that propertyChanged attaches to a
                // queued head-picture change.
                getView().getPageCache().put("oldheadpic",personDy.getString("headsculpture"));
                // The picture field stays editable only when the header config sets isedit on the
                // headsculpture row.
                if (!isHeadNeedAuditOrIsEdit("isedit")) {
                    getView().setEnable(Boolean.FALSE, new String[]{"headsculpture"});
                }
                // Loads the stored picture between beginInit and endInit, with updateView pushing
                // it to the client.
                getModel().beginInit();
                getModel().setValue("headsculpture", personDy.getString("headsculpture"));
                getView().updateView("headsculpture");
                getModel().endInit();
                // When changes need audit, a pending entry in the home-page cache for this person,
                // field headsculpture and entity hrpi_person replaces the displayed picture, so
                // the user sees the picture awaiting approval. An empty pending value leaves the
                // stored picture in place.
                if (isHeadNeedAuditOrIsEdit("isaudit")) {
                    String entrycache = PageCacheUtils.getHomePageCache(getView()).get("0000-entrycache");
                    List<HashMap<String, Object>> collection = new ArrayList<>();
                    if (HRStringUtils.isNotEmpty(entrycache)) {
                        collection = SerializationUtils.fromJsonString(entrycache, List.class);
                    }
                    Optional<HashMap<String, Object>> first = collection.stream().filter(s -> s.get("dataid").toString().equals(personId) && s.get("fieldname").equals("headsculpture") && s.get("entityName").equals("hrpi_person")).findFirst();
                    if (first.isPresent()) {
                        String newValue = (String)first.get().get("newvalue");
                        if (!HRStringUtils.isEmpty(newValue)){
                            getModel().beginInit();
                            getModel().setValue("headsculpture", newValue);
                            getModel().endInit();
                        }
                    }
                }

            }
            // The numbers of the configured header fields; the apositiontype row was already
            // removed, so it is not in this list.
            List<Object> headFields = headEntity.stream().map(key -> key.get("number")).collect(Collectors.toList());
            if (empPosDy != null) {
                handlePositionLine(headFields, empPosDy);
                String company = null;
                // The company label is filled only when it is configured and the relation has a
                // company; otherwise setLabelText hides companyflex.
                if (headFields.contains("company") && empPosDy.get("company") != null) {
                    company = empPosDy.getDynamicObject("company").getString("name");
                }
                setLabelText("company", company);
            }
            handleDepName(headFields);
        }
    }

    /**
     * Shows the first department-head entry for the file as "<localized label>： <name>". When
     * depname is not configured, no entries exist or the name is empty, depnameflex is hidden
     * instead.
     */
    private void handleDepName(List<Object> headFields) {
        /*
        格式：部门负责人： 姓名
         */
        String depname = null;
        if (headFields.contains("depname")) {
            // erfileid was set on the show parameter by HomeElyMobHelper.setCustomParams in
            // setHeadValue, which always runs before this method.
            Long fileId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("erfileid"));
            FileRelationModel fileRelationModel = FileHeadHelper.getFileRelationInfo(fileId);
            logger.info("MobileHomeTemplatePlugin.handleDepName.fileRelationModel{}",fileRelationModel);
            List<Map<String, Object>> depChargeInfoList = fileRelationModel.getDepChargeInfoList();
            if(depChargeInfoList != null && depChargeInfoList.size()>0) {
                Map<String, Object> depMap = depChargeInfoList.get(0);
                logger.info("MobileHomeTemplatePlugin.handleDepName.fileRelationModel.first{}",depMap);
                if (depMap != null) {
                    depname = (String) depMap.get("name");
                }
            }
        }
        if (HRStringUtils.isNotEmpty(depname)) {
            StringBuilder sb = new StringBuilder(ResManager.loadKDString("部门负责人","MobileHomeTemplatePlugin_12","hr-hspm-formplugin",new Object[0]));
            sb.append("： ");
            sb.append(depname);
            depname = sb.toString();
        }
        setLabelText("depname", depname);
    }

    /**
     * Builds "<admin org> · <position name>". The position object is chosen by apositiontype: "0"
     * takes stdposition, "1" position and "2" job, each only if that field is configured. For
     * example, org "Sales" with type "1" and position "Lead" gives "Sales · Lead", position alone
     * gives "Lead", and neither hides positionflex.
     */
    private void handlePositionLine(List<Object> headFields, DynamicObject empPosDy) {
        // 行政组织 ·岗位名称
        String value = ""; // 行政组织
        if (headFields.contains("adminorg") && empPosDy.getDynamicObject("adminorg") != null) {
            DynamicObject adminorg = empPosDy.getDynamicObject("adminorg");
            if (HRStringUtils.isNotEmpty(adminorg.getString("name"))) {
                value += adminorg.getString("name");
            }
        }

        DynamicObject positionDyn = null;//岗位名称
        String apositonType = empPosDy.getString("apositiontype");//任职类型
        // Any other assignment type leaves positionDyn null, so only the org name, if any, is
        // shown.
        if ("0".equals(apositonType)) {
            // 标准岗位
            if (headFields.contains("stdposition")) {
                positionDyn = empPosDy.getDynamicObject("stdposition");
            }
        } else if ("1".equals(apositonType)) {
            //岗位
            if (headFields.contains("position")) {
                positionDyn = empPosDy.getDynamicObject("position");
            }
        } else if ("2".equals(apositonType)) {
            //职位
            if (headFields.contains("job")) {
                positionDyn = empPosDy.getDynamicObject("job");
            }
        }
        if (positionDyn != null && HRStringUtils.isNotEmpty(positionDyn.getString("name"))) {
            String positionName = positionDyn.getString("name");
            if (HRStringUtils.isNotEmpty(value)) {
                value += " · " + positionName;
            } else {
                value = positionName;
            }
        }

        setLabelText("position", value);
    }

    /**
     * 从移动端个人档案扩展插件中获取人员内码和配置方案内码；
     * 人员内码为空时从HRPI人员服务获取，配置方案内码为空时通过业务规则匹配配置方案。
     *
     * @return 是否获取成功及配置方案内码
     */
    private Tuple<Boolean, Long> getConfigInfo() {
        // cnfId stays 0 on each failure return, which beforeBindData treats as "no configuration"
        // after hiding the content area.
        Long cnfId = 0L;
        try {
            Map<String, Object> result = Maps.newHashMapWithExpectedSize(2);
            // The extension proxy lets an installed IMobileHomePluginService supply the person and
            // configuration ids. When no extension fills the map, result stays empty and both ids
            // stay 0.
            HRPluginProxy<IMobileHomePluginService> hrPluginProxy = HRPlugInProxyFactory.create(null,
                    IMobileHomePluginService.class,
                    "kd.sdk.hr.hspm.formplugin.web.file.ermanfile.ext.service.employee.IMobileHomePluginService", null);
            hrPluginProxy.callReplace(hrPlugin-> {
                result.putAll(((IMobileHomePluginService) hrPlugin).openAssignMobileFile());
                return null;
            });
            // 获取配置方案
            long personId = 0L;
            long configId = 0L;
            // 如果扩展插件返回非空，则取其人员内码和配置方案内码。
            // 人员内码存在时，跳过从人员服务接口获取人员内码。
            if (!CollectionUtils.isEmpty(result)) {
                // The values are cast to Long, so an extension has to put Long values under these
                // keys.
                personId = (Long)result.getOrDefault("personId", 0L);
                configId = (Long)result.getOrDefault("configId", 0L);
            }
            // Only when no person id came from an extension is the HRPI person service called for
            // the logged-in user.
            if (personId == 0L) {
                Map<String, Object> resultPerson = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getPersonModelId");
                logger.info("getPersonModelIdResp{}", resultPerson);
                if (resultPerson == null || resultPerson.size() == 0) {
                    getModel().setValue("errorinfo", ResManager.loadKDString("登录用户获取的人员信息为空。", "MobileHomeTemplatePlugin_0", "hr-hspm-formplugin", new Object[0]));
                    return Tuple.create(Boolean.FALSE, cnfId);
                }
                Map<String, Object> idData = (Map<String, Object>) resultPerson.get("data");
                logger.info("idData{}", idData);
                // The reply's "data" map must carry a non-zero "person" value; an empty reply, an
                // empty map and a zero id each set their own errorinfo text.
                if (idData == null || idData.size() == 0 || (Long) idData.get("person") == 0L) {
                    getModel().setValue("errorinfo", ResManager.loadKDString("登录用户获取的人员ID为空。", "MobileHomeTemplatePlugin_1", "hr-hspm-formplugin", new Object[0]));
                    return Tuple.create(Boolean.FALSE, cnfId);
                }
                personId = (Long) idData.get("person");
            }

            IPageCache pageCache = getView().getPageCache();
            logger.info("personId{}", String.valueOf(personId));
            // Cached before the file lookup, so personId is present in the cache even when the
            // check just below fails.
            pageCache.put("personId", String.valueOf(personId));
            DynamicObject erFileDy = ErmanFileRepository.getPrimaryErmanFile(personId);
            if (erFileDy == null) {
                getModel().setValue("errorinfo", ResManager.loadKDString("登录用户获取的人员档案为空。", "MobileHomeTemplatePlugin_2", "hr-hspm-formplugin", new Object[0]));
                return Tuple.create(Boolean.FALSE, cnfId);
            }

            Tuple<Boolean, Long> tuple;
            // 当配置方案id没有值时，重新计算获取配置方案
            if (configId != 0L) {
                tuple = Tuple.create(Boolean.TRUE, configId);
            }else{
                // The rule engine is keyed by "hspm" plus the employee-mobile client code. item1
                // false means no rule matched and a default scheme id is returned. That case only
                // shows a tip, and the method still reports success with that default id.
                tuple = AttacheHandlerService.getInstance().handleRuleEngine(getView(), erFileDy.getLong("id"), erFileDy, "hspm" + ClientTypeEnum.EMPLOYEE_MOBILE.getCode(), ClientTypeEnum.EMPLOYEE_MOBILE.getCode(), null, false);
            }
            cnfId = tuple.item2;
            Boolean getRule = tuple.item1;
            if (!getRule) {
                this.getView().showTipNotification(ResManager.loadKDString("没有匹配的业务规则，当前页面将为您显示默认方案。若不符合要求，请联系管理员调整业务规则。", "MultiViewTemplatePlugin_1"
                        , "hr-hspm-formplugin", new Object[0]));
            }

        } catch (Exception exc) {
            // Any exception in the steps above lands here, sets errorinfo, and reports failure.
            // cnfId is 0 unless the failure happened after it was assigned.
            getModel().setValue("errorinfo", ResManager.loadKDString("调用获取人员信息异常。", "MobileHomeTemplatePlugin_3", "hr-hspm-formplugin", new Object[0]));
            logger.error("getPersonModelIdError", exc);
            return Tuple.create(Boolean.FALSE, cnfId);
        }
        return Tuple.create(Boolean.TRUE, cnfId);
    }

    /**
     * Callers depend on each label key having a container named key + "flex". For example,
     * setLabelText("company", null) hides "companyflex", and so does a key that has no Label
     * control.
     */
    private void setLabelText(String key, String value) {
        Label label;
        if (!HRStringUtils.isNotEmpty(value) || (label = (Label) this.getControl(key)) == null) {
            getView().setVisible(Boolean.FALSE, new String[]{key + "flex"});
            return;
        }
        label.setText(value);
    }

    /**
     * 创建主面板布局Ap
     *
     * @return 主面板
     */
    public FlexPanelAp createMainPanelAp() {
        // Reads the configuration back from cnfjson, so beforeBindData must cache it first. The
        // result is a full-width row flex wrapping the group panel, which beforeBindData installs
        // as "flexpanelapdyn".
        String cnfStr = this.getView().getPageCache().get("cnfjson");
        Map<String, Object> infoGroupConfig = SerializationUtils.fromJsonString(cnfStr, Map.class);
        FlexPanelAp mainFlex = ((HRFlexPanelAp.Builder) new HRFlexPanelAp.Builder("dynglobalpanel").setWrap(false).setDirection("row").setGrow(1).setShrink(1).setAlignItems("stretch").setMarginBottom("10px")).setWidth("100%").build();
        mainFlex.getItems().add(buildPanelAp(infoGroupConfig));
        return mainFlex;
    }

    /**
     * 构建flexPanelAp，具备关联信息标签及标签内容显示。
     *
     * @param infoGroupConfig config
     * @return panelAp
     */
    public FlexPanelAp buildPanelAp(Map<String, Object> infoGroupConfig) {
        // The returned panel wraps only the associated-info panel built from the "mainentry"
        // groups.
        TabAp tabAp = new TabAp();
        tabAp.setKey("tabap");
        tabAp.setId("tabap");
        tabAp.setName(new LocaleString("tabap"));
        List<Map<String, Object>> tabEntryList = (List<Map<String, Object>>) infoGroupConfig.get("mainentry");
        FlexPanelAp rightPanelAp = new HRFlexPanelAp.Builder("dynglobalpanel").build();
        rightPanelAp.getItems().add(buildAssociPanel(tabEntryList));
        return rightPanelAp;
    }

    /**
     * Lets MultiViewTemplateService resolve group label clicks first, then supplies Label controls
     * for the record keys and for any key containing "lbl" or "vec". Each label routes its clicks
     * to click(). For example, "abc-vec" gets a Label keyed "abc-vec" that opens page "ABC".
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        FormView view = (FormView)this.getView();
        logger.info(MessageFormat.format("key:{0}", args.getKey()));
        MultiViewTemplateService.getInstance().setLabelClick(args, view,this, "mainentry");
        String key = args.getKey();
        if ("auditrecord".equals(key)) {
            Label relateLabel = new Label();
            relateLabel.setKey("auditRecord");
            relateLabel.setView(this.getView());
            relateLabel.addClickListener(this);
            args.setControl(relateLabel);
        }else if ("changeRecord".equalsIgnoreCase(key)) {
            Label relateLabel = new Label();
            relateLabel.setKey("changeRecord");
            relateLabel.setView(this.getView());
            relateLabel.addClickListener(this);
            args.setControl(relateLabel);
        }

        // This check also runs after the two record branches, so for a key matching both, the
        // label created here is the one set last.
        if (key.contains("lbl") || key.contains("vec")) {
            Label relateLabel = new Label();
            relateLabel.setKey(key);
            relateLabel.setView(this.getView());
            relateLabel.addClickListener(this);
            args.setControl(relateLabel);
        }
    }

    /**
     * 创建关联信息面板
     *
     * @param mainEntryList 配置项
     * @return 关联信息面板
     */
    private FlexPanelAp buildAssociPanel(List<Map<String, Object>> mainEntryList) {
        // A non-growing column flex holding the relate-page panel that HomeElyMobHelper builds
        // from the group list.
        FlexPanelAp relatePanel = new HRFlexPanelAp.Builder("dynglobalpanel").setForeColor("#333333").setGrow(0).setShrink(0).setWrap(false).setDirection("column").setJustifyContent("center").setWidth("100%").build();
        FlexPanelAp relatePageInfoPanelAp = HomeElyMobHelper.createRelatePageInfoPanelAp(getView(), mainEntryList);
        relatePanel.getItems().add(relatePageInfoPanelAp);
        return relatePanel;
    }


    @Override
    public void registerListener(EventObject eventObject) {
        // Registers click handling for the fixed buttons. The F7 listener on selectinfogroup is
        // what lets beforeF7Select fill the picker before it opens.
        this.addClickListeners(new String[]{"submit","auditrecord", "changerecord" ,"close","abandon"});

        ApprovalHelper.setSubmitButtonVisibleListener(getView(), this);

        BasedataEdit selectinfogroup = (BasedataEdit)this.getView().getControl("selectinfogroup");
        selectinfogroup.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        // Routing order: submit, the two record views, close, abandon, then "-addvec" keys, then
        // card keys, then "lbl"/"vec" keys, and finally keys found in flexMap.
        String key = ((Control) evt.getSource()).getKey();
        logger.info(MessageFormat.format("click key:{0}", key));

        // Submit only asks for confirmation; the actual submit happens in confirmCallBack under
        // the submit confirmation's callback id.
        if ("submit".equals(key)) {
            ApprovalHelper.submitConfirm(getView(), this);
            return;
        }
        // Each record view can be reached from its label, its vector icon, or the Label created in
        // onGetControl.
        if (key.equals("auditrecord-lbl") || key.equals("auditrecord-vec") ||key.equals("auditRecord")) {
            ApprovalHelper.viewAuditRecord(getView());
            return;
        } else if (key.equals("changerecord-lbl") || key.equals("changerecord-vec") || key.equals("changeRecord")) {
            ApprovalHelper.viewChangeRecord(getView());
            return;
        } else if(key.equals("close")){
            // The closeHeadTipsPanel flag stops refreshHeadPicture from showing the rejection tips
            // again during later progress refreshes.
            this.getView().setVisible(false,"headtipspanel");
            this.getView().setVisible(false,"notpassvector");
            this.getView().getPageCache().put("closeHeadTipsPanel","true");
        }else if (key.equals("abandon")) {
            // The confirmation carries the model's change description and uses callback id
            // "abandon", which confirmCallBack handles. Neither close nor abandon returns here, so
            // their keys still reach the checks below.
            String changeDesc = this.getModel().getChangeDesc();
            getView().showConfirm(ResManager.loadKDString("操作放弃后，将恢复原始值，是否继续？", "AbstractMobileFormDrawEdit_8",
                    "hr-hspm-formplugin", new Object[0]), changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                    new ConfirmCallBackListener("abandon", this));
        }

        // Adding a card is blocked while an entry is in audit. Otherwise the suffix is stripped,
        // so "ABC-addvec" gives page key "ABC".
        if (key.endsWith("-addvec")) {
            if (CommonUtil.existAuditingEntry(getView())) {
                getView().showConfirm(ResManager.loadKDString("该审批单据已在审批流程中，无法新增审批单。","AbstractMobCardEdit_6", "hr-hspm-formplugin", new Object[0]),MessageBoxOptions.None);
                return;
            }
            String pageKey = key.substring(0, key.length() - "-addvec".length());
            // 判断是否显示选择方案对话框
            Map<String, Object> groupMap = HomeElyMobHelper.getMultivewConfigInfoGroup(getView(), pageKey);
            List<Map<String, Object>> groups = ParamAnalysisUtil.getGroups(groupMap);
            // With more than one group, and when the page is not an education page, the group
            // names and page key are cached and the picker is cleared and opened programmatically.
            // beforeF7Select then builds the list rows, and propertyChanged opens the page. With
            // zero or one group, the key falls through to the "vec" branch, which opens "ABC"
            // directly.
            if (!CollectionUtils.isEmpty(groups) && groups.size() > 1 && !HomeElyMobHelper.isEduPage(groupMap)) {
                List<String> list = groups.stream().map(val -> (String) val.get("gname")).collect(Collectors.toList());
                getPageCache().put("selectinfogroup", SerializationUtils.toJsonString(list));
                getPageCache().put("selectinfogroupnumber", pageKey);
                getModel().setValue("selectinfogroup", null);
                BasedataEdit selectinfogroup = (BasedataEdit)this.getControl("selectinfogroup");
                selectinfogroup.click();
                return;
            }
        }
        if (key.startsWith("infogroupcard_")) {
            // "infogroupcard_abc" gives target "abc". It is compared with the configured targetkey
            // ignoring case, and the page opened is the upper-cased "ABC".
            String targetKey = key.substring(key.indexOf('_') + 1);
            String cnfStr = this.getView().getPageCache().get("cnfjson");
            Map<String, Object> infoGroupConfig = SerializationUtils.fromJsonString(cnfStr, Map.class);
            List<Map<String, Object>> mainentryList = (List<Map<String, Object>>) infoGroupConfig.get("mainentry");
            Optional<Map<String,Object>> configOp = mainentryList.stream().filter(s -> (targetKey != null && targetKey.equalsIgnoreCase((String) s.get("targetkey")))).findFirst();
            if (configOp.isPresent()) {
                Object formId = configOp.get().get("mappingFormid");
                if ("hrpi_trialperiod".equals(formId)||"hrpi_perserlen".equals(formId)) {
                    return;
                }
            }
            HomeElyMobHelper.showFilePage(this.getView(), key.substring(key.indexOf('_') + 1).toUpperCase(), ShowType.Floating, "");
        } else if (key.contains("lbl") || key.contains("vec")) {
            // The part before the first hyphen, upper-cased, names the page; for example,
            // "xyz-lbl" opens "XYZ".
            HomeElyMobHelper.showFilePage(this.getView(), key.split("-")[0].toUpperCase(), ShowType.Floating, "");
        } else {
            // Any other key opens a page only when it is one of the target keys stored in flexMap
            // by beforeBindData.
            String flexMapStr = this.getPageCache().get("flexMap");
            if (HRStringUtils.isNotEmpty(flexMapStr)) {
                Map<String, String> flexMap = SerializationUtils.fromJsonString(flexMapStr, Map.class);
                if (!CollectionUtils.isEmpty(flexMap) && flexMap.containsKey(key)) {
                    HomeElyMobHelper.showFilePage(this.getView(), key, ShowType.Floating, "");
                }
            }
        }
    }

    /**
     * Menu actions are refused while the privacy agreement is unsigned. Otherwise the item key is
     * matched case-insensitively to the audit or change record view.
     */
    @Override
    public void contextMenuClick(ContextMenuClickEvent evt) {
        super.contextMenuClick(evt);
        logger.info("contextMenuClick method");
        String isNotSigned = getPageCache().get("isNotSigned");
        if (HRStringUtils.isNotEmpty(isNotSigned)) {
            this.getView().showConfirm(ResManager.loadKDString("您未签署隐私协议，暂时无法执行该操作。", "MobileHomeTemplatePlugin_4",  "hr-hspm-formplugin", new Object[0]), MessageBoxOptions.None);
            return;
        }
        if (evt.getItemKey().equalsIgnoreCase("auditrecord")) {
            ApprovalHelper.viewAuditRecord(this.getView());
        } else if (evt.getItemKey().equalsIgnoreCase("changerecord")) {
            ApprovalHelper.viewChangeRecord(this.getView());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent closedEvent) {
        super.beforeClosed(closedEvent);
        logger.info("beforeClosed....");
        // Closing is cancelled and a confirmation shown when unsubmitted audit data exists. The
        // HomePageClose flag set by the confirmation callback lets the second close attempt pass.
        if (!"true".equals(this.getView().getPageCache().get("HomePageClose")) && ApprovalHelper.existAuditInfo(getView())) {
            ConfirmCallBackListener confirm = new ConfirmCallBackListener("HomePageCloseCallBack", this);
            String msg = ResManager.loadKDString("检测到您有未提交审核的更改内容，是否直接退出？若直接退出，将丢失这些更改。", "MobileHomeTemplatePlugin_5",  "hr-hspm-formplugin", new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirm);
            closedEvent.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only Yes or OK proceeds; cancelling any of the confirmations does nothing.
        if (!MessageBoxResult.Yes.equals(result) && !MessageBoxResult.OK.equals(result)) {
            return;
        }
        String key = messageBoxClosedEvent.getCallBackId();
        // The submit confirmation raised by ApprovalHelper.submitConfirm is answered here by
        // submitting.
        if ("ApprovalSubmitCallBack".equals(key)) {
            ApprovalHelper.submit(getView());
        } else if ("HomePageCloseCallBack".equals(key)) {
            // Pending data is deleted and the HomePageClose flag is set before close, so
            // beforeClosed does not ask again. The parent view, if any, is notified first.
            logger.info("HomePageCloaseCallBack...");
            ApprovalHelper.delCacheData(getView());
            IFormView view = getView();
            view.getPageCache().put("HomePageClose", "true");
            if (getView().getParentView() != null) {
                logger.info(MessageFormat.format("backtoparentview:[{0}]", getView().getParentView().getEntityId()));
                view.sendFormAction(getView().getParentView());
            }
            view.close();
        } else if ("abandon".equals(key)) {
            // 清理缓存数据、清理暂存数据
            PageCacheUtils.getHomePageCache(getView()).remove("0000-entrycache");
            // Abandon drops the cached head change and the stored group-"0000" approval rows,
            // syncs the remaining cache to the database, refreshes the view and hides the
            // rejection tips.
            deleteHeadData();
            
            ApprovalHelper.updateSyncCacheToDataBase(getView());
            getView().updateView();
            getView().setVisible(Boolean.FALSE, new String[]{"headtipspanel"});
            getView().setVisible(Boolean.FALSE, new String[]{"notpassvector"});
        }
    }

    private void deleteHeadData() {
        // 如果人员档案id在审批流中则需要删除
        String personId = getView().getPageCache().get("personId");
        // Works on the first current approval bill of the cached person; there is nothing to do
        // without a person id or a bill.
        if (HRStringUtils.isEmpty(personId)) {
            return;
        }
        DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(Long.valueOf(personId));
        if (currentEntry == null || currentEntry.length == 0) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hspm_infoapproval");
        DynamicObject dynamicObject = currentEntry[0];
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        Iterator<DynamicObject> iterator = entryentity.iterator();
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            // Removes every group-"0000" row, meaning the head-picture changes, and clears the
            // matching home-page cache entry.
            if (next.get("firstgroupnum").equals("0000")) {
                PageCacheUtils.getHomePageCache(getView()).remove("0000-entrycache");
                iterator.remove();
            }
        }
        // The trimmed bill is saved first. When it has no rows left, it is unsubmitted, deleted,
        // and the cached submitVerson is dropped.
        serviceHelper.updateOne(dynamicObject);
        if (entryentity.size() == 0) {
            OperationServiceImpl operationService = new OperationServiceImpl();
            operationService.localInvokeOperation("unsubmit", new DynamicObject[]{dynamicObject}, OperateOption.create());
            serviceHelper.deleteOne(dynamicObject.getPkValue());
            PageCacheUtils.getHomePageCache(getView()).remove("submitVerson");
        }
    }

    private List<QFilter> setQFilter(String formId) {
        ArrayList<QFilter> qFilters = new ArrayList<>();
        if (formId.contains("hspm_empposorgrel")) {
            QFilter primaryFilter = new QFilter("isprimary", "=","1");
            QFilter statusFilter = new QFilter("businessstatus", "=","1");
            QFilter versionFilter = new QFilter("iscurrentversion","=","1");
            qFilters.add(primaryFilter);
            qFilters.add(statusFilter);
            qFilters.add(versionFilter);
        } else if (formId.contains("hspm_pereduexp")) {
            QFilter qFilter = new QFilter("ishighestdegree","=","1");
            qFilters.add(qFilter);
        } else if (formId.contains("hspm_preworkexp")) {
        }
        return qFilters;
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {

        // Preview pages skip the refresh, because beforeBindData set ispreview and no person state
        // applies.
        String ispreview = this.getPageCache().get("ispreview");
        if (HRStringUtils.isNotEmpty(ispreview)) {
            return;
        }
        IFormView view = getView();
        // Refreshes, in order, the submit button, the head-picture state and the not-pass marks.
        ApprovalHelper.handleSubmitButtonVisible(view);
        refreshHeadPicture(view);
        initVisibleNotPassLabel();
    }

    private void refreshHeadPicture(IFormView view) {
        // Re-applies the isedit setting first; the bill checks below may then disable the field
        // again.
        boolean isEdit = isHeadNeedAuditOrIsEdit("isedit");
        if (isEdit) {
            view.setEnable(Boolean.TRUE, new String[]{"headsculpture"});
        } else {
            view.setEnable(Boolean.FALSE, new String[]{"headsculpture"});
        }
        String personIdStr = view.getPageCache().get("personId");
        // Needs the cached personId; the refresh stops when no in-process bill or no bill rows
        // exist.
        DynamicObject bill = ApprovalHelper.getInProcessWorkFlowBill(Long.parseLong(personIdStr));
        if (bill == null) {
            return;
        }
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryentity)) {
            return;
        }
        for (DynamicObject object : entryentity) {
            String targetkey =String.valueOf(object.get("firstgroupnum"));
            // Only head-picture rows are examined. When the bill status is "G" and the row's
            // status is true, the rejection reason is shown, falling back to a localized "no
            // reason" text, and the tips appear unless the user closed them.
            if (targetkey.equals("0000")) {
                // 表示头像部分已经修改
                String reason = HRStringUtils.isNotEmpty(object.getString("reason")) ? object.getString("reason") : ResManager.loadKDString("未填写不通过理由", "AbstractMobileFormDrawEdit_3", "hr-hspm-formplugin", new Object[0]);
                if ("G".equals(bill.getString("billstatus")) && object.getBoolean("status")) {
                    setLabelText( "notpassinfo", String.format(ResManager.loadKDString("您的头像已被驳回，不通过原因：%s", "MobileHomeTemplatePlugin_13", "hr-hspm-formplugin", new Object[0]),reason));
                    String closeHeadTipsPanel = view.getPageCache().get("closeHeadTipsPanel");
                    if(closeHeadTipsPanel == null){
                        view.setVisible(true,"headtipspanel");
                        view.setVisible(true,"notpassvector");
                    }

                }
            }
        }

        // For any other bill status the head picture is locked while the bill is in process.
        if(!"G".equals(bill.getString("billstatus"))) {
            view.setEnable(Boolean.FALSE, new String[]{"headsculpture"});
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit basedataEdit = (BasedataEdit)beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        // Fills the group picker for the "-addvec" flow from the group names that click cached.
        // Without them the picker opens unchanged.
        if ("selectinfogroup".equals(key)) {
            ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            String groupNames = this.getPageCache().get("selectinfogroup");
            if (HRStringUtils.isEmpty(groupNames)) {
                return;
            }
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hspm_selectinfogroup");
            List<String> groupList = SerializationUtils.fromJsonStringToList(groupNames, String.class);
            String multiIds = this.getPageCache().get("multiIds");
            // Row ids are generated once per page, and again for a picker with more groups than
            // ids kept, and kept in multiIds. Later opens delete the
            // rows with those ids and save them again with the current group names, so the picker
            // lists only this click's groups.
            long[] ids = null;
            // For example, a first open with groups [A, B] generates 2 ids. A later open with 3
            // groups generates 3 new ids, because 2 < 3. An open with 1 group deletes both stored
            // rows, saves one row under the first id, and filters on both ids.
            if (HRStringUtils.isEmpty(multiIds) || multiIds.split(",").length < groupList.size()) {
                ids = ORM.create().genLongIds("hspm_multiviewconfig", groupList.size());
                StringBuilder multiIdsBuilder = new StringBuilder();
                for (long id : ids) {
                    if (multiIdsBuilder.length() > 0) {
                        multiIdsBuilder.append(',');
                    }
                    multiIdsBuilder.append(id);
                }
                this.getPageCache().put("multiIds", multiIdsBuilder.toString());
            } else {
                String[] idStrs = multiIds.split(",");
                ids = new long[idStrs.length];
                Long[] delIds =new Long[idStrs.length];
                for (int index = 0; index < idStrs.length; index++) {
                    ids[index] = Long.parseLong(idStrs[index]);
                    delIds[index]= Long.valueOf(idStrs[index]);
                }
                baseServiceHelper.delete(delIds);
            }
            DynamicObjectCollection collection = new DynamicObjectCollection();
            for (int index = 0; index < groupList.size(); index++) {
                DynamicObject dynamicObject = baseServiceHelper.generateEmptyDynamicObject();
                dynamicObject.set("name", groupList.get(index));
                dynamicObject.set("id", ids[index]);
                dynamicObject.set("notid", ids[index]);
                // Every row is saved as a top-level group with groupid "0", and notid mirrors the
                // id.
                dynamicObject.set("groupid", "0");
                // 不处理子方案
                collection.add(dynamicObject);
            }
            baseServiceHelper.save(collection);
            List<QFilter> fieldFilters = new ArrayList<>();
            // The id filter restricts the list to the rows just saved. It is appended when the
            // list already has filters, and set as the only filter otherwise.
            fieldFilters.add(new QFilter("id", "in",ids));
            if (CollectionUtils.isEmpty(listShowParameter.getListFilterParameter().getQFilters())) {
                listShowParameter.getListFilterParameter().setQFilters(fieldFilters);
            } else {
                listShowParameter.getListFilterParameter().getQFilters().addAll(fieldFilters);
            }
            // The group names JSON also travels to the list form as a custom parameter.
            listShowParameter.setCustomParam("selectinfogroup", this.getPageCache().get("selectinfogroup"));
        }
    }
}
