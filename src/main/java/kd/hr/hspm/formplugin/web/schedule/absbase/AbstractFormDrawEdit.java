/*
 * Builds a form at run time from the JSON custom parameter "params" (groups of field
 * descriptions), loads the shown values from person-related entities, and saves edits back through
 * AttacheHandlerService. getEntityType registers dynamic properties on a clone of the main entity
 * type, registerListener hooks F7 and upload listeners, beforeBindData draws the flex container
 * and entry grids, and onGetControl supplies controls for the drawn keys. setValueFromDb and
 * assembleValue fill the model and cache the loaded values in the page cache, which beforeClick,
 * the save builders and the attachment methods read back. diffMap, refilled by diffDialogOrForm,
 * and subclass hooks such as getFlexFields and getEntityFields steer every stage.
 */
package kd.hr.hspm.formplugin.web.schedule.absbase;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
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
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.hr.hspm.business.helper.InfoGroupHelper;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.business.service.MultiViewTemplateService;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;
import kd.sdk.hr.hspm.common.utils.PersonModelUtil;
import kd.hr.hspm.common.constants.DynConfigConstants;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.hr.hspm.common.constants.PersonModelClassificationEnum;
import kd.hr.hspm.common.constants.ScheduleDrawConstants;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.utils.ComboItemUtil;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;
import kd.hr.hspm.formplugin.common.ErManFileQfilter;
import kd.hr.hspm.formplugin.web.schedule.service.FieldContainerViewService;
import kd.hr.hspm.formplugin.web.schedule.utils.ApCreateUtils;
import kd.hr.hspm.formplugin.web.schedule.utils.DynamicPanelUtils;
import kd.hr.hspm.formplugin.web.schedule.utils.TemplateEditUtils;
import kd.sdk.hr.hspm.business.helper.BasedataHelper;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;

/**
 * 表单动态绘制插件的基类
 */
@Deprecated
public class AbstractFormDrawEdit extends HRDataBaseEdit implements AfterF7SelectListener, DynConfigConstants,
    ScheduleDrawConstants, UploadListener, BeforeF7SelectListener {

    private final static Log logger = LogFactory.getLog(AbstractFormDrawEdit.class);
    /**
     * Simple class names of field types handled as basedata: registerListener attaches the
     * before-F7 listener only to fields whose DrawFormFieldDto class name is in this set, and
     * records those fields in the fieldCacheEntity page cache entry.
     */
    private final static Set<String> BASE_REG = Collections.unmodifiableSet(
        Sets.newHashSet("OrgProp", "MainOrgProp", "BasedataProp"));
    /**
     * Builds each group's panel in getGroupAp; one instance per plugin, shared by every group
     * drawn.
     */
    private final FieldContainerViewService fieldContainerViewService = new FieldContainerViewService();
    /**
     * Used both as a diffMap key, whose non-empty value switches the feature on, and as the page
     * cache key holding a JSON set of field names; beforeClick passes that set to the input check
     * and commonIgnoreSet adds it to the fields not copied on save.
     */
    private final static String cacheingore="cacheingore";

    /**
     * Per-instance settings read throughout: isdia (a Boolean that is unboxed directly, so it must
     * be present), formid, across_entity, cacheingore and specialcard. diffDialogOrForm puts only
     * isdia and formid; the other keys are not set by the code shown here.
     */
    protected Map<String, Object> diffMap= new HashMap<>();

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // diffMap is refreshed before isdia is read; isdia true yields permission type 0 and false
        // yields 2, and that type goes to every permission check in this method.
        diffDialogOrForm();
        String permType="0";
        if(!(Boolean) diffMap.get("isdia")){
            permType="2";
        }

        if ("btnsave".equals(key)) {
            boolean hasPerm=true;
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            OperationStatus status = formShowParameter.getStatus();
            // Only EDIT and ADDNEW statuses are checked; any other status leaves hasPerm true.
            // Under ADDNEW with isdia false, the item id checked for EDIT is checked as well and
            // its result replaces the first, so only the second answer decides.
            if(status.equals(OperationStatus.EDIT)){
                hasPerm=CommonUtil.permShowClickError(getView(),"4715a0df000000ac",evt,permType);
            }else if(status.equals(OperationStatus.ADDNEW)){
                hasPerm=CommonUtil.permShowClickError(getView(),"47156aff000000ac",evt,permType);

                if(!(Boolean) diffMap.get("isdia")){//主任职 点击编辑、保存按钮需要比对编辑权限
                    hasPerm=CommonUtil.permShowClickError(getView(),"4715a0df000000ac",evt,permType);

                }
            }
            // Without permission the method returns before restoring dates or validating input;
            // the event itself was already handed to permShowClickError.
            if(!hasPerm){
                logger.info("youDonNotHaveTheAccess");
                return;
            }
            // handleMaxDate blanked fields holding the max date when the record was loaded; type 1
            // writes the cached date back into those flagged 0 before the input check runs.
            setOrClearMaxDate("1");
            String param = (String) formShowParameter.getCustomParam("params");
            Set<String> commonSet=new HashSet<>(16);
            String cacheStr=getView().getPageCache().get(cacheingore);

            String ignoreFlag=(String) diffMap.get(cacheingore);
            // The ignore set is used only when diffMap carries the cacheingore flag and the page
            // cache holds a non-empty JSON set; otherwise the input check skips no field.
            if(HRStringUtils.isNotEmpty(ignoreFlag)&&null!=cacheStr&&HRStringUtils.isNotEmpty(cacheStr)){
                commonSet=SerializationUtils.fromJsonString(cacheStr, Set.class);
            }

            logger.info("cachestr=={},ignoreflag=={}",cacheStr,ignoreFlag);

            String acrossEntity=(String)diffMap.get("across_entity");
            List<DrawFormFieldDto> drawFormFields = getAllFieldList(param);
            // A non-empty error clears the listed max-date fields again, cancels the click and
            // shows the message; there is no return, so the pkid check below still runs.
            String error = AttacheHandlerService.getInstance().checkIllegalInput(getView(),this.getModel(),drawFormFields,commonSet,acrossEntity);
            if(HRStringUtils.isNotEmpty(error)){
                setOrClearMaxDate("0");
                evt.setCancel(true);
                this.getView().showErrorNotification(error);
            }

            // For a single-entity edit, checkPkId works against the ids cached under formidset by
            // setValueFromDb; a true result cancels the click.
            if(HRStringUtils.isEmpty(acrossEntity) && OperationStatus.EDIT.equals(status)){//本表单缓存的校验pkid
                boolean permData=AttacheHandlerService.getInstance().checkPkId(getView(),0L,"formidset");
                if(permData){
                    evt.setCancel(true);
                }
            }

        }else if("edit".equals(key)) {//点击编辑按钮进行比对
            // Edit button: without the permission, the view is put back to VIEW status.
            boolean perm=CommonUtil.permShowClickError(getView(),"4715a0df000000ac",evt,permType);
            if(!perm){
                getView().setStatus(OperationStatus.VIEW);
            }
        }
    }

    /**
     * Type 1 restores and type 0 clears the date fields listed in the page cache entry fieldlist.
     * Each field's own cache entry has the form flag_date written by handleMaxDate: with 0_d the
     * field is set back to d, with 1_d it is left alone. Type 0 sets every listed field to null
     * regardless of the flag, and any other type changes nothing. The writes run between beginInit
     * and endInit, the model's initialization mode. Returns early when nothing is cached.
     */
    protected void setOrClearMaxDate(String type){
        IPageCache oldDbData = this.getView().getPageCache();
        String dateStr = oldDbData.get("fieldlist");
        if(HRStringUtils.isEmpty(dateStr)) return;
        List<String> fieldList = (List)SerializationUtils.fromJsonString(dateStr, List.class);
        if(fieldList == null || fieldList.size() == 0) return;
        this.getModel().beginInit();
        for (String maxDateField : fieldList) {
            if("1".equals(type)) {
                String dateStr2 = oldDbData.get(maxDateField);
                if(HRStringUtils.isEmpty(dateStr2)) continue;
                String dateComposeStr = dateStr2;
                // The part before the first underscore is the flag and the part after it is the
                // formatted date.
                String[] dateComposeSplit = dateComposeStr.split("_");
                String canStrEdit = dateComposeSplit[0];
                String oldMaxDate = dateComposeSplit[1];
                if("0".equals(canStrEdit))
                    this.getModel().setValue(maxDateField, oldMaxDate);
            } else if("0".equals(type)) {
                this.getModel().setValue(maxDateField, null);
            }
        }
        this.getModel().endInit();
    }

    /**
     * Runs for both the button key and its label key. Saving sets isNotAllowedExe, which
     * beforeClosed checks, so a saved form closes without the unsaved-changes prompt.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if(key.equals("btnsave") || key.equals("btnsave_label")) {
            getView().getPageCache().put("isNotAllowedExe", "1");//此缓存声明业务变更了，已经保存了
        }else if ("edit".equals(key)||"edit_label".equals(key)) {
            // When judgeIsMain accepts the show parameter, the cancel and save buttons each get a
            // metadata update with key w set to 28.
            boolean main = AttacheHandlerService.getInstance().judgeIsMain(getView().getFormShowParameter());
            //如果是主任职编辑的话，调整保存和取消按钮
            if(main){
                Map<String, Object> map = new HashMap<>(16);
                map.put("w", "28");
                getView().updateControlMetadata("btncancel",map);
                getView().updateControlMetadata("btnsave",map);
            }
        }
    }

    /**
     * Changed data and no isNotAllowedExe flag cancel the close and open the confirm dialog with
     * callback id cancel; otherwise the mutex held for the parent view is released through
     * MutexHelper. confirmCallBack sets the flag before closing, so this check passes on the
     * second attempt.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        String isAlreadyClosed = getPageCache().get("isNotAllowedExe");//保存了就不提示
        if (getModel().getDataChanged() && HRStringUtils.isEmpty(isAlreadyClosed)) {// 未保存提示框
            event.setCancel(true);
            clickCancelChanged("");
        } else {//没变更就释放
            MutexHelper.release(getView().getParentView());
        }
    }

    /**
     * Parses params into field descriptions on every call; certtype is skipped. Fields whose class
     * name is in BASE_REG must have a BasedataEdit control, since the control is cast directly;
     * they get the before-F7 listener and are mapped to their origin page id. Attachment fields
     * get the upload listener only when their control is an AttachmentPanel. The field map is
     * cached as JSON only when non-empty, and beforeF7Select filters only when that cache exists.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        List<DrawFormFieldDto> allFieldList =
            getAllFieldList((String) formShowParameter.getCustomParam("params"));
        Map<String,String> fieldEntity=new HashMap<>(16);
        for(DrawFormFieldDto drawFormFieldDto:allFieldList){
            String field = drawFormFieldDto.getField();
            if(HRStringUtils.equals(field,"certtype")){
                continue;
            }
            if(BASE_REG.contains(drawFormFieldDto.getClassSimpleName())){
                BasedataEdit supEdit = getControl(field);
                supEdit.addBeforeF7SelectListener(this);
                fieldEntity.put(field,drawFormFieldDto.getOrigPageId());
            }
            if ("AttachmentProp".equals(drawFormFieldDto.getClassSimpleName()) && getControl(field) instanceof AttachmentPanel) {
                ((AttachmentPanel) getControl(field)).addUploadListener(this);
            }
        }
        if(fieldEntity.size()>0){
            getView().getPageCache().put("fieldCacheEntity", SerializationUtils.toJsonString(fieldEntity));
        }
    }

    /**
     * An empty actionId gives callback id cancel and any other value gives cancel_main;
     * confirmCallBack tells the two apart. The Cancel button is relabelled to return to editing
     * and Yes to exit directly, the model's change description is shown as details, and the line
     * separator splits the message at %s.
     */
    protected void clickCancelChanged(String actionId) {
        if(HRStringUtils.isEmpty(actionId)){
            actionId="cancel";
        }else{
            actionId="cancel_main";
        }
        HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑","AbstractFormDrawEdit_6","hr-hspm-formplugin",new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
            ResManager.loadKDString("直接退出","AbstractFormDrawEdit_7","hr-hspm-formplugin",new Object[0]));
        String msg = String.format(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？%s若不保存，将丢失这些更改。","AbstractFormDrawEdit_9","hr-hspm-formplugin",new Object[0]),
            System.lineSeparator());// 分隔符
        String changeDesc =  getModel().getChangeDesc();
        this.getView().showConfirm(msg,
            changeDesc, MessageBoxOptions.OKCancel,
            ConfirmTypes.Save, new ConfirmCallBackListener(actionId, this), btnNameMaps);
    }

    /**
     * Only a Yes answer acts; any other answer leaves the form open for editing. For cancel,
     * isNotAllowedExe is set first so the coming close is not stopped again; then a form with
     * isdia false returns to VIEW and refreshes, while a form with isdia true closes. cancel_main
     * always returns to VIEW and refreshes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(),"cancel")){
            if(HRStringUtils.equals("Yes",messageBoxClosedEvent.getResultValue())){
                getView().getPageCache().put("isNotAllowedExe", "1");

                diffDialogOrForm();
                if(!(Boolean) diffMap.get("isdia")){//主任职 返回时候执行
                    this.getView().setStatus(OperationStatus.VIEW);
                    this.getView().invokeOperation("refresh");
                }else{
                    this.getView().close();
                }
            }
        }else if(HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(),"cancel_main")){//主任职 返回时候执行
            if(HRStringUtils.equals("Yes",messageBoxClosedEvent.getResultValue())){
                getView().getPageCache().put("isNotAllowedExe", "1");
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().invokeOperation("refresh");
            }
        }

    }

    /**
     * Order matters: diffMap is refreshed before across_entity and specialcard are read, the tab
     * list hook and the invalid-person check run before drawing, and the group panels, entry grids
     * and customDraw output all go into one container before setApToView sends it to the view
     * under key container. namefield is hidden when the entity has it; option_label is hidden for
     * previews and for businessstatus -1.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        diffDialogOrForm();

        if(getModel().getDataEntityType().getProperties().containsKey("namefield")){
            this.getView().setVisible(false, new String[] {"namefield"});
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String preView=(String) formShowParameter.getCustomParam("preview");//预览
        if(HRStringUtils.isNotEmpty(preView)){
            this.getView().setVisible(false, new String[] {"option_label"});
        }
        String tabInfo =
            (String) formShowParameter.getCustomParam("params");
        // For a cross-entity form the parsed params are replaced by the map built by
        // buildUniqueParam; drawEntity still reads the original params.
        Map<String, Object> tabList = (Map<String, Object>)SerializationUtils.fromJsonString(tabInfo, Map.class);
        if (HRStringUtils.isNotEmpty((String) diffMap.get("across_entity"))) {
            tabList= AttacheHandlerService.getInstance().buildUniqueParam(formShowParameter,"across_entity");
        }
        adjustTabList(tabList);
        notEditableIfInvalid(tabList);//失效人员处理
        FlexPanelAp flexPanelAp = drawFlex(tabList, getView());//表单模板
        drawEntity(flexPanelAp,eventObject);//子表
        customDraw(flexPanelAp,eventObject);//如果有其他不是正常表单模型的特殊处理，则继承后执行
        String businessstatus=(String) formShowParameter.getCustomParam("businessstatus");//主任职 暂存数据
        if(HRStringUtils.equals(businessstatus,"-1")){
            this.getView().setVisible(false, new String[] {"option_label"});
        }
        MultiViewTemplateService.getInstance().setApToView(flexPanelAp, "container", this.getView());
    }

    /**
     * Hook that may edit the parsed tab list in place before the invalid-person check and drawing;
     * the default changes nothing.
     */
    protected void adjustTabList(Map<String, Object> tabList){}
    /**
     * Hides edit and btnsave when the current record's businessstatus is 2. Pages are visited in
     * the order of the set from getRelateOriginalPage. A single-row page is queried by depemp
     * (DEPEMPATTACHED) or employee (EMPATTACHED) plus current version and datastatus 1, and the
     * loop goes on. A multi-row page is queried by pkid, and the method then returns. The first
     * page of any other classification also ends the method, so later pages go unchecked.
     */
    private void notEditableIfInvalid(Map<String, Object> tabList) {
        Set<String> pSet = ParamAnalysisUtil.getRelateOriginalPage(tabList);
        if (CollectionUtils.isEmpty(pSet)) {
            return;
        }
        for (String pageNumber : pSet) {
            PersonModelClassificationEnum classification = PersonModelUtil.getClassification(pageNumber);
            if (classification == PersonModelClassificationEnum.EMPATTACHED ||
                classification == PersonModelClassificationEnum.DEPEMPATTACHED) {
                boolean single = InfoGroupHelper.isSingleRowTpl(pageNumber);//单例模型按人员查询，多例模型按页面id查询
                HRBaseServiceHelper helper = new HRBaseServiceHelper(pageNumber);
                if (single) {
                    Map<String, Object> values = getView().getFormShowParameter().getCustomParams();
                    QFilter qFilter = null;
                    Object depemp = values.get("depemp");
                    Object employee = values.get("employee");
                    // A missing id parameter leaves qFilter null, and no query is made for this
                    // page.
                    if (PersonModelClassificationEnum.DEPEMPATTACHED == classification && (depemp != null)) {
                        qFilter = new QFilter("depemp","=",Long.valueOf(depemp.toString()));
                    } else if (PersonModelClassificationEnum.EMPATTACHED == classification && (employee != null)) {
                        qFilter = new QFilter("employee","=",Long.valueOf(employee.toString()));
                    }
                    if (qFilter != null) {
                        QFilter versionFilter = new QFilter("iscurrentversion","=","1");
                        QFilter statusFilter = new QFilter("datastatus", "=", "1");
                        DynamicObject dynamicObject = helper.queryOne("businessstatus",new QFilter[]{qFilter, versionFilter, statusFilter});
                        if (!HRObjectUtils.isEmpty(dynamicObject)) {
                            if ("2".equals(dynamicObject.get("businessstatus"))) {
                                getView().setVisible(false, new String[] {"edit", "btnsave"});
                            }
                        }
                    }
                } else {
                    String pkId = (String) getView().getFormShowParameter().getCustomParam("pkid");
                    if (HRStringUtils.isNotEmpty(pkId)) {
                        DynamicObject dynamicObject = helper.queryOne("businessstatus", Long.valueOf(pkId));
                        if (!HRObjectUtils.isEmpty(dynamicObject)) {
                            if ("2".equals(dynamicObject.get("businessstatus"))) {
                                getView().setVisible(false, new String[] {"edit", "btnsave"});
                                break;
                            }
                        }
                    }
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * 加载自定义控件元数据
     *
     * @param args
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // Subclasses alter the control metas through changeShowFormData, which runs after the
        // platform's own handling.
        changeShowFormData(args);
    }

    /**
     * 为实体添加元数据属性。
     * 1、注册GetEntityType监听，返回子实体元数据属性
     *
     * @param eventArgs
     */
    public void getEntityType(GetEntityTypeEventArgs eventArgs) {
        //获取主实体类型
        MainEntityType oldMainType = eventArgs.getOriginalEntityType();
        //克隆主实体类型，并注册修改字段属性
        MainEntityType newMainType;
        // Properties are registered on a clone, so the original main type passed in stays
        // unchanged; the clone becomes the form's type at the end. A clone failure is rethrown as
        // a KDException coded with the plugin's simple class name.
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode(this.getClass().getSimpleName(), exp.getMessage()));
        }
        // -- 下面是根据子实体配置进行动态属性注册
        String param =
            (String) getView().getFormShowParameter().getCustomParam("params");
        List<DrawFormFieldDto> drawFormFields = getAllFieldList(param);

        // When entry fields are configured, the main type receives only the flex fields listed
        // under entryentity instead of every parsed field.
        if(getEntityFields().size()>0){
            drawFormFields=getFlexFields().get("entryentity");
        }

        DynamicPanelUtils.registDynamicProps(newMainType, drawFormFields);
        //创建子实体类型，并注册字段属性
        Map<String, List<DrawFormFieldDto>> entityFields = getEntityFields();
        // Each getEntityFields entry becomes an entry type named by its key. Fields are registered
        // by class name, ignoring case: BasedataProp, DateProp and TextProp; any other type gets
        // no property. The entry itself is persisted (dbIgnore false) with one default row while
        // its fields are not, and entryid (Long) and seq (Integer) are added by name and type.
        entityFields.forEach((key, value) -> {
            EntryType newType = new EntryType();
            newType.setName(key);
            for(DrawFormFieldDto drawFormField : value){
                String fieldName = drawFormField.getField();
                String displayName = drawFormField.getName();
                String className = drawFormField.getClassSimpleName();
                if ("BasedataProp".equalsIgnoreCase(className)) {
                    addBaseDataProp(newType, fieldName, displayName, drawFormField);
                }else if ("DateProp".equalsIgnoreCase(className)) {
                    addFieldProp(newType, fieldName, new DateProp(), displayName);
                } else if ("TextProp".equalsIgnoreCase(className)) {
                    addFieldProp(newType, fieldName, new TextProp(), displayName);
                }
            }
            // 创建一个分录对象，并指定value是分录类型
            EntryProp entryProp = new EntryProp(key, newType);
            entryProp.setName(key);
            // 配置显示名
            entryProp.setDisplayName(new LocaleString(ResManager.loadKDString("名称","AbstractFormDrawEdit_10","hr-hspm-formplugin",new Object[0])));
            entryProp.setDbIgnore(false);
            entryProp.setDefaultRows(1);
            // 将分录的一些字段也补全
            // 分录id|Long
            DynamicSimpleProperty idPro = new DynamicSimpleProperty("entryid", Long.class, null);
            // 分录序号|int
            DynamicSimpleProperty seqPro = new DynamicSimpleProperty("seq", Integer.class, null);
            // 这里的entryid和seq是按照名字和类型去注册
            newType.registerSimpleProperty(idPro);
            newType.registerSimpleProperty(seqPro);
            // 注册到主实体中
            newMainType.registerCollectionProperty(entryProp);
        });
        eventArgs.setNewEntityType(newMainType);
    }

    /**
     * Sets the name and display name and marks the property as not stored (dbIgnore true) before
     * registering it as a simple property of the given type.
     */
    private static void addFieldProp(DynamicObjectType mainType, String fieldName,
                                     FieldProp fieldProp, String displayName) {
        fieldProp.setName(fieldName);
        fieldProp.setDisplayName(new LocaleString(displayName));
        fieldProp.setDbIgnore(true);
        mainType.registerSimpleProperty(fieldProp);
    }

    /**
     * Does nothing when the field has no base entity id. Otherwise registers a basedata property
     * referencing that entity's id property, plus a LongProp named field_id; neither is stored.
     * afterF7Select and setBaseDataId look up exactly that name, so field f yields properties f
     * and f_id.
     */
    private static void addBaseDataProp(EntryType mainType, String fieldName,
                                        String displayName, DrawFormFieldDto drawFormField) {
        if (HRStringUtils.isEmpty(drawFormField.getBaseEntityId())) {
            return;
        }
        MainEntityType dataEntityType =
            EntityMetadataCache.getDataEntityType(drawFormField.getBaseEntityId());
        BasedataProp basedataProp = new BasedataProp();
        basedataProp.setName(fieldName);
        basedataProp.setComplexType(dataEntityType);
        basedataProp.setBaseEntityId(drawFormField.getBaseEntityId());
        basedataProp.setRefIdProp(dataEntityType.getProperty("id"));
        basedataProp.setDisplayName(new LocaleString(displayName));
        basedataProp.setDbIgnore(true);
        basedataProp.setAlias("");
        mainType.registerComplexProperty(basedataProp);

        LongProp idProp = new LongProp(true);
        idProp.setName(fieldName + "_id");
        idProp.setDisplayName(new LocaleString(displayName + "_id"));
        idProp.setDbIgnore(true);
        mainType.registerSimpleProperty(idProp);
    }

    /**
     * Called for each control lookup, so params are parsed each time. A newParams page cache
     * entry, when present, replaces the show parameter's params, and the JSON is parsed to a Map
     * and serialized again before getAllFieldList reads it. Every drawn field whose name equals
     * the key goes to TemplateEditUtils.addGetControl; a key that matches an entry key, ignoring
     * case, gets a new EntryGrid bound to this view.
     */
    @Override
    public void onGetControl(OnGetControlArgs controlArgs) {
        String param =
            (String) getView().getFormShowParameter().getCustomParam("params");

        if(getPageCache().get("newParams")!=null){
            param=getPageCache().get("newParams");
        }

        Map tab = (Map) SerializationUtils.fromJsonString(param, Map.class);

        List<DrawFormFieldDto> drawFormFields = getAllFieldList(SerializationUtils.toJsonString(tab));

        drawFormFields.stream().filter(row ->HRStringUtils.equals(row.getField(), controlArgs.getKey())).forEach(row -> {
                TemplateEditUtils.addGetControl(row.getClassSimpleName(), row.getField(), controlArgs,this);
            }
        );

        String key = controlArgs.getKey();
        Map<String, List<DrawFormFieldDto>> entityFields = getEntityFields();
        entityFields.forEach((entryKey, value) -> {
            if(entryKey.equalsIgnoreCase(key)){
                EntryGrid entryGrid = new EntryGrid();
                entryGrid.setKey(key);
                entryGrid.setEntryKey(key);
                entryGrid.setView(getView());
                controlArgs.setControl(entryGrid);
            }
        });
    }

    /**
     * 绘制表单的流式布局容器
     * @param tabList
     * @param view
     * @return
     */
    protected FlexPanelAp drawFlex(Map<String, Object> tabList, IFormView view) {
        // Key and id are both container, matching getFlexContainerId. The default is a column laid
        // out from the start with stretched items; a non-empty specialcard value in diffMap
        // switches to a centered row. The third padding argument becomes 50px, 40px or 20px when
        // the entity id is in FieldContainerViewService's BIG_880_FLEX, MIDDLE_600_FLEX or
        // MIDDLE_600_SPEC_FLEX set, tested in that order.
        List<Map<String, Object>> groups = (List<Map<String, Object>>) tabList.get("groups");
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("container");
        flexPanelAp.setId("container");
        flexPanelAp.setName(new LocaleString("content"));
        flexPanelAp.setDirection("column");
        flexPanelAp.setJustifyContent("flex-start");
        flexPanelAp.setAlignItems("stretch");
        if(HRStringUtils.isNotEmpty((String) getDifferentInfo("specialcard"))){
            flexPanelAp.setJustifyContent("center");
            flexPanelAp.setAlignContent("center");
            flexPanelAp.setAlignItems("center");
            flexPanelAp.setDirection("row");
        }
        flexPanelAp.setGrow(0);
        flexPanelAp.setOverflow("visible");
        if(FieldContainerViewService.BIG_880_FLEX.contains(view.getEntityId())){
            AttacheHandlerService.getInstance().setPadding(flexPanelAp, null, null, "50px", null);
        }else if(FieldContainerViewService.MIDDLE_600_FLEX.contains(view.getEntityId())){
            AttacheHandlerService.getInstance().setPadding(flexPanelAp, null, null, "40px", null);
        }else if(FieldContainerViewService.MIDDLE_600_SPEC_FLEX.contains(view.getEntityId())){
            AttacheHandlerService.getInstance().setPadding(flexPanelAp, null, null, "20px", null);
        }
        drawMainFlex(groups, flexPanelAp, tabList, view);
        return flexPanelAp;
    }

    /**
     * Title labels go straight into the container either way, and every getGroupAp call receives
     * the shared entityId_fieldtotalpanel panel. Normally each group's panel is added after its
     * title. When judgeIsMain is true, no group panel is added; only the shared panel is added,
     * once after all groups, with a 0px margin on the container.
     */
    protected void drawMainFlex(List<Map<String, Object>> groups, FlexPanelAp flexPanelAp, Map<String, Object> tabList,
                                IFormView view) {
        boolean main = AttacheHandlerService.getInstance().judgeIsMain(view.getFormShowParameter());
        FlexPanelAp fieldsetPanelAp = ApCreateUtils.createFieldPanelAp(view.getEntityId() + "_" + "fieldtotalpanel");
        for (int i = 0; i < groups.size(); i++) {
            drawFormTitleFlex(i, groups, flexPanelAp, false);
            FlexPanelAp groupAp = getGroupAp(groups.get(i), i, tabList, view, fieldsetPanelAp);
            if(!main){
                flexPanelAp.getItems().add(groupAp);
            }
        }
        if(main){//主任职所有字段放在同一个面板中
            AttacheHandlerService.getInstance().setMargin(flexPanelAp, null, null, "0px", null);
            flexPanelAp.getItems().add(fieldsetPanelAp);
        }
    }

    /**
     * The isNeedTitle argument is overwritten: a title is drawn only when the custom param
     * tabentry equals tabentry and the entity is not hspm_trialperiod_dv. Labels are keyed label0,
     * label1 and so on by group index and named from gname, then styled by
     * afterCreateFormTitleFlex before being added.
     */
    protected void drawFormTitleFlex(int index, List<Map<String, Object>> groups, FlexPanelAp flexPanelAp,
                                     boolean isNeedTitle) {
        Object type = getView().getFormShowParameter().getCustomParam("tabentry");
        isNeedTitle = "tabentry".equals(type);
        String entityId = getView().getEntityId();
        if(isNeedTitle && !HRStringUtils.equals(entityId, "hspm_trialperiod_dv")){
            LabelAp labelAp = new LabelAp();
            labelAp.setId("label" + index);
            labelAp.setKey("label" + index);
            labelAp.setName(new LocaleString((String) groups.get(index).get("gname")));
            afterCreateFormTitleFlex(labelAp);
            flexPanelAp.getItems().add(labelAp);
        }
    }

    /**
     * Default title style: grey background, bold size-14 text, 40px height and line height, 12px
     * left padding and 10px side margins; override this method to restyle.
     */
    protected void afterCreateFormTitleFlex(LabelAp labelAp) {
        labelAp.setBackColor("#f5f5f5");
        Style style = new Style();
        labelAp.setStyle(style);
        labelAp.setFontSize(14);
        labelAp.setFontWeight("bold");
        Padding padding = new Padding();
        style.setPadding(padding);
        padding.setLeft("12px");
        Margin margin = new Margin();
        style.setMargin(margin);
        margin.setLeft("10px");
        margin.setRight("10px");
        labelAp.setHeight(new LocaleString("40px"));
        labelAp.setLineHeight("40px");
    }

    /**
     * Converts the group's fields and has the view service build its panel keyed
     * containerFlex_index with the group name, passing diffMap and the shared fieldset panel.
     */
    protected FlexPanelAp getGroupAp(Map<String, Object> group, int index, Map<String, Object> tabList, IFormView view,
                                     FlexPanelAp fieldsetPanelAp) {
        List<DrawFormFieldDto> list = formatFlexFields(group, tabList);
        return fieldContainerViewService.redrawAdconAp(list, "containerFlex_" + index, (String) group.get("gname"),
            "perroot", diffMap, view, fieldsetPanelAp);
    }

    /**
     * When getFlexFields is empty, every field of the group is kept; otherwise only fields named
     * in any of its lists. maxcount, scale and precision are parsed from their text form, so 3 or
     * "3" becomes 3 and a missing value becomes 0. isedit must be a Boolean, as it is unboxed. The
     * combo map is rebuilt from the whole tab list for each field and looked up by the field
     * number; refkey becomes the base entity id and pnumber the origin page id.
     */
    public List<DrawFormFieldDto> formatFlexFields(Map<String, Object> group, Map<String, Object> tabList) {
        List<Map<String, Object>> fields = (List<Map<String, Object>>) group.get("fields");
        List<String> allFieldNameList = new ArrayList<>();
        Map<String, List<DrawFormFieldDto>> flexFieldsMap = getFlexFields();
        boolean empty = CollectionUtils.isEmpty(flexFieldsMap);
        if(!empty){
            flexFieldsMap.forEach((key, flexFieldList) -> flexFieldList.stream().map(DrawFormFieldDto::getField)
                .forEach(allFieldNameList::add));
        }
        //未配置流式字段时取全部字段，否则只取流式字段
        return fields.stream().filter(field -> empty || allFieldNameList.contains(field.get("number"))).map(field -> {
            DrawFormFieldDto drawFormFieldDto = new DrawFormFieldDto().setField((String) field.get("number"))
                .setMaxCount(field.get("maxcount") != null ? Integer.parseInt(field.get("maxcount").toString()) : 0)
                .setMaxSize((String) field.get("max")).setMinSize((String) field.get("min"))
                .setScale(field.get("scale") != null ? Integer.parseInt(field.get("scale").toString()) : 0)
                .setPrecision(field.get("precision") != null ? Integer.parseInt(field.get("precision").toString())
                    : 0).setName((String) field.get("displayname"))
                .setClassSimpleName(FieldTypeEnum.geCodeByFieldType((String) field.get("type")).getCodeSimpleName())
                .setLock(((Boolean) field.get("isedit")).booleanValue())
                .setMustInput((Boolean) field.get("isrequired")).setFireUptEvt(true)
                .setOrigPageId((String) field.get("pnumber"))
                .setComboItemList(getComboItemMap(tabList).get(field.get("number")))
                .setBaseEntityId((String) field.get("refkey"));
            return drawFormFieldDto;
        }).collect(Collectors.toList());
    }

    /**
     * Collects combo items for each combo field that has both number and pnumber, keyed by the
     * full number. The lookup name is the number itself, or the part before the first dash for
     * numbers containing businessstatus; a field flagged across_entity whose number has a dash
     * uses the part after the first dash instead. Example: hrpi_x-gender with across_entity looks
     * up gender on page pnumber. Groups with no fields are skipped, and a null or group-less tab
     * list gives an empty map.
     */
    protected Map<String, List<ComboItem>> getComboItemMap(Map<String, Object> tabList) {
        Map<String, List<ComboItem>> map = new HashMap<>(16);
        if (tabList != null && !CollectionUtils.isEmpty((List) tabList.get("groups"))) {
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
     * 保存成功后保存附件
     * @param pkValue
     * @param resultMap
     * @param attachKey
     * @param formId
     */
    protected void successAfterSave(Object pkValue, Map<String, Object> resultMap, String attachKey, String formId) {
        // Without pkValue nothing happens without "data"; an edit whose fields are unchanged saves
        // no record and returns no "data", but its attachments are still saved against pkValue.
        // "success" must be present. Without pkValue the new id is read from data[0].ids[0]. Any
        // failure is logged and shown as a notification, not thrown.
        if (resultMap.get("data") == null && pkValue == null) {
            return;
        }
        if ((Boolean) resultMap.get("success")) {
            try {
                if (pkValue != null) {
                    saveAttachments(formId, Long.parseLong(pkValue.toString()), attachKey);
                } else {
                    Long updateId = (Long) ((List) ((HashMap) ((List) resultMap.get("data")).get(0)).get("ids")).get(0);
                    saveAttachments(formId, updateId, attachKey);
                }
            } catch (Exception exp) {
                this.getView().showErrorNotification(ResManager.loadKDString("附件保存异常，请联系管理员。",
                    "AbstractFormDrawEdit_11", "hr-hspm-formplugin", new Object[0]));
                logger.error("percre attachment save error:", exp);
            }
        }
    }

    /**
     * Nothing is saved unless the page cache holds a list under attachKey. A list under
     * attachmentpanelap_std in this page's TampAttCache entry then replaces it, and the result is
     * always sent under attachmentpanelap_std, whatever attachKey is. Every uid collected in
     * removeUid is removed first; then the list is handed to invokeAttachment for the same page id
     * and record.
     */
    protected void saveAttachments(String pageId, Long pkId, String attachKey) {
        String attachJsonString = getPageCache().get(attachKey);
        if (HRStringUtils.isEmpty(attachJsonString)) {
            return;
        }
        List<Map<String, Object>> attachments = SerializationUtils.fromJsonString(attachJsonString, List.class);
        String cacheJsonString = getPageCache().get("TampAttCache" + getView().getPageId());
        if (StringUtils.isNotBlank(cacheJsonString) && !StringUtils.isEmpty(cacheJsonString)) {
            Map<String, Object> attachmentInfo = SerializationUtils.fromJsonString(cacheJsonString, Map.class);
            List<Map<String, Object>> tempAtts = (List<Map<String, Object>>) attachmentInfo.get("attachmentpanelap_std");
            if (tempAtts != null) {
                attachments = tempAtts;
            }
        }
        Map<String, Object> attachmentInfo = new HashMap<>(16);
        attachmentInfo.put("attachmentpanelap_std", attachments);
        AttacheHandlerService attachmentHandler = AttacheHandlerService.getInstance();
        String removeUidString = getPageCache().get("removeUid");
        Set<String> removeUidSet = new HashSet<>();
        if (!HRStringUtils.isEmpty(removeUidString)) {
            removeUidSet = SerializationUtils.fromJsonString(removeUidString, Set.class);
        }
        removeUidSet.forEach(uid -> attachmentHandler.invokeRemoveAttachment(pageId, pkId, uid));
        attachmentHandler.invokeAttachment(pageId, pkId, "", attachmentInfo);
    }

    /**
     * Matches the key and id that drawFlex gives the container.
     */
    protected String getFlexContainerId() {
        return "container";
    }

    /**
     * 绘制子表
     * @param flexPanelAp
     * @param eventObject
     */
    protected void drawEntity(FlexPanelAp flexPanelAp, EventObject eventObject) {
        // Reads params from the show parameter again, so changes made by adjustTabList,
        // cross-entity params or a newParams cache entry do not reach the entries. Each
        // getEntityFields key becomes an entry grid holding only those of its fields that appear
        // somewhere in params. The grid is wrapped in a non-key entry entity with one default row
        // and empty metadata, and added after the group panels.
        String params = (String) getView().getFormShowParameter().getCustomParam("params");
        Map<String, Object> tabList = (Map<String, Object>) SerializationUtils.fromJsonString(params, Map.class);
        List<Map<String, Object>> groups = (List<Map<String, Object>>) tabList.get("groups");
        Set<String> set = new HashSet<>();
        groups.forEach(group -> {
            List<Map<String, Object>> fields = (List<Map<String, Object>>) group.get("fields");
            List<String> collect = fields.stream().map(ee -> ee.get("number").toString()).collect(Collectors.toList());
            set.addAll(collect);
        });
        Map<String, List<DrawFormFieldDto>> entityFields = getEntityFields();
        entityFields.forEach((key, value) -> {
            EntryAp entryAp = new EntryAp();
            entryAp.setKey(key);
            for (DrawFormFieldDto drawFormFieldDto : value) {
                if (!set.contains(drawFormFieldDto.getField())) {
                    continue;
                }
                EntryFieldAp entryFieldAp = ApCreateUtils.createEntryFieldAp(drawFormFieldDto);
                entryAp.getItems().add(entryFieldAp);
            }
            EntryEntity entryEntity = new EntryEntity();
            entryEntity.setId(key);
            entryEntity.setKey(key);
            entryEntity.setKeyEntry(false);
            entryEntity.setDefaultRows(1);
            entryEntity.setEntityMetadata(new EntityMetadata());
            entryAp.setEntry(entryEntity);
            flexPanelAp.getItems().add(entryAp);
        });
    }

    /**
     * 自定义绘制，由子类实现
     * @param flexPanelAp
     * @param eventObject
     */
    protected void customDraw(FlexPanelAp flexPanelAp, EventObject eventObject) {
        //do nothing
    }

    /**
     * 加载自定义控件元数据时的处理，由子类实现
     * @param args
     */
    protected void changeShowFormData(LoadCustomControlMetasArgs args) {
        //do nothing
    }

    /**
     * 获取除了主表之外的子表字段。
     *
     * @return
     */
    protected Map<String, List<DrawFormFieldDto>> getFlexFields(){
        // The default is empty, which makes formatFlexFields keep every field and assembleValue
        // write every field. A subclass returning a list under entryentity limits assembleValue to
        // those fields, and getEntityType too when getEntityFields is also non-empty.
        return new HashMap<String, List<DrawFormFieldDto>>(16);
    }

    /**
     * 获取除了FLEX之外的子表
     * @return
     */
    protected Map<String, List<DrawFormFieldDto>> getEntityFields(){
        // The default is empty: no entry types, grids or entry F7 handling. It is called many
        // times per request, so an override should return the same fields on each call.
        return new HashMap<String, List<DrawFormFieldDto>>(16);
    }

    /**
     * Entry fields come first, then each group's fields in order; duplicates are kept. params must
     * parse to a map with a groups list.
     */
    public List<DrawFormFieldDto> getAllFieldList(String params) {
        List<DrawFormFieldDto> list = new ArrayList<>();
        getEntityFields().values().forEach(list::addAll);
        Map<String, Object> tabList = (Map<String, Object>) SerializationUtils.fromJsonString(params, Map.class);
        List<Map<String, Object>> groups = (List<Map<String, Object>>) tabList.get("groups");
        groups.forEach(group -> list.addAll(formatFlexFields(group, tabList)));
        return list;
    }
    /**
     * 员工组、归属管理组织字段按档案查询的权限范围过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Filters only when registerListener cached fieldCacheEntity. Names containing empgroup
        // are limited by the empgroup dimension, and names containing affiliateadminorg by the
        // permitted admin orgs, both read for the hspm_erfilequery form. A null org result or
        // all-org permission adds no filter.
        String name=beforeF7SelectEvent.getProperty().getName();

        String fieldEntity=getView().getPageCache().get("fieldCacheEntity");

        if(HRStringUtils.isNotEmpty(fieldEntity)){
            if(name.contains("empgroup")){//员工组
                setEmpGroupFilter(beforeF7SelectEvent);
            }else if(name.contains("affiliateadminorg")) {//归属管理组织范围
                AuthorizedOrgResult result = ErManFileQfilter.getAdminOrgAuth("hspm_erfilequery","affiliateadminorg");
                if(result!=null&&!result.isHasAllOrgPerm()){//拥有全组织权限，不需要控制
                    QFilter filter = new QFilter("id", "in", result.getHasPermOrgs());
                    beforeF7SelectEvent.getCustomQFilters().add(filter);
                }
            }
        }
    }

    /**
     * All-group permission adds nothing. Otherwise the non-empty dimension ids are parsed as longs
     * and an id-in filter is added; with no ids nothing is added, so the list is not narrowed.
     */
    private void setEmpGroupFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        DimValueResult fieldMapQFilter = ErManFileQfilter.getFieldMapQFilter("hspm_erfilequery","empgroup");
        if(fieldMapQFilter.isAll()){//拥有全员工组权限，不需要控制
            return;
        }
        Set<String> dimValues = fieldMapQFilter.getDimValueIds();
        if(dimValues.size()>0){
            Set<Long> pkIds=new HashSet<>(dimValues.size());
            for(String dimValue:dimValues){
                if(HRStringUtils.isNotEmpty(dimValue)){
                    pkIds.add(Long.parseLong(dimValue));
                }
            }
            if(!CollectionUtils.isEmpty(pkIds)){
                QFilter filter = new QFilter("id", "in", pkIds);
                beforeF7SelectEvent.getCustomQFilters().add(filter);
            }
        }
    }

    /**
     * Uses the selected primary keys, or the typed input values when nothing was selected;
     * superior and superior_1010 are left alone. For a field of getEntityFields, the current
     * entryentity row gets the first key in its field_id property, the hbss_sex record loaded by
     * that key in the field itself, and the key again in field_id. That happens only when the
     * entry type has field_id and a key exists, and the method returns in every entry case.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        ListSelectedRowCollection listSelectedRowCollection = afterF7SelectEvent.getListSelectedRowCollection();
        Object[] selectedIds = listSelectedRowCollection.getPrimaryKeyValues();
        Object[] primaryKeyValues = selectedIds.length == 0 ? afterF7SelectEvent.getInputValues().toArray() : selectedIds;
        Control source = (Control) afterF7SelectEvent.getSource();
        String fieldKey = source.getKey();
        if ("superior".equals(fieldKey) || "superior_1010".equals(fieldKey)) {
            return;
        }
        DynamicProperty idProperty = getModel().getDataEntityType().getProperty(fieldKey + "_id");
        if (getEntityFields().size() > 0) {
            List<String> stringList = new ArrayList<>();
            for (String key : getEntityFields().keySet()) {
                List<DrawFormFieldDto> list = getEntityFields().get(key);
                List<String> collect = list.stream().map(DrawFormFieldDto::getField).collect(Collectors.toList());
                stringList.addAll(collect);
            }
            if (stringList.contains(fieldKey)) {
                DynamicProperty idproperty2 = ((EntityType) getModel().getDataEntityType()
                        .getAllEntities().get("entryentity"))
                        .getProperty(fieldKey + "_id");
                if (idproperty2 != null) {
                    if (primaryKeyValues.length == 0) {
                        return;
                    }
                    idproperty2.setValue(getModel().getDataEntity(true)
                            .getDynamicObjectCollection("entryentity")
                            .get(afterF7SelectEvent.getCurrentRowIndex()), primaryKeyValues[0]);

                    Object keyValue = primaryKeyValues[0];

                    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hbss_sex");
                    DynamicObject dynamicObject = hrBaseServiceHelper.loadSingle(keyValue);

                    getModel().getDataEntity(true)
                        .getDynamicObjectCollection("entryentity")
                        .get(afterF7SelectEvent.getCurrentRowIndex()).set(fieldKey, dynamicObject);

                    getModel().getDataEntity(true)
                        .getDynamicObjectCollection("entryentity")
                        .get(afterF7SelectEvent.getCurrentRowIndex()).set(fieldKey + "_id",keyValue);
                }
                return;
            }
        }
        // Main-form fields: a selection or input is written through setControlData. If the field
        // is not required and nothing was selected or typed, the field and its id are cleared and
        // the control is refreshed. The control must be a BasedataEdit.
        if (primaryKeyValues.length != 0) {
            setControlData(primaryKeyValues, fieldKey, idProperty);
        }
        List<Object> inputValues = afterF7SelectEvent.getInputValues();
        boolean mustInput = false;
        IDataEntityProperty property = ((BasedataEdit) getView().getControl(fieldKey)).getProperty();
        if (property instanceof BasedataProp) {
            mustInput = ((BasedataProp) property).isMustInput();
        } else if (property instanceof MulBasedataProp) {
            mustInput = ((MulBasedataProp) property).isMustInput();
        }
        if (!mustInput  && (selectedIds.length == 0 && inputValues.size() == 0)) {
            getModel().setValue(fieldKey, null);
            setControlData(new Object[]{null}, fieldKey, idProperty);
            getView().updateView(fieldKey);
        }
    }

    /**
     * With a field_id property, only the first key is written, directly onto the data entity;
     * without one, the model's setValue receives the whole key array.
     */
    private void setControlData(Object[] primaryKeyValues, String fieldKey, DynamicProperty idProperty) {
        if (idProperty != null) {
            idProperty.setValueFast(getModel().getDataEntity(), primaryKeyValues[0]);
        } else {
            getModel().setValue(fieldKey, primaryKeyValues);
        }
    }
    /**
     * 从数据库取数
     *
     * @param formShowParameter
     * @param entityId
     */
    protected void setValueFromDb(FormShowParameter formShowParameter, String entityId, String typeConstant) {
        // With typeConstant set, fields are grouped by origin page, and each page is queried for
        // the part after the first dash of its dashed names, so hrpi_perserlen-joinworktime
        // queries joinworktime. A page whose record is missing puts the whole view into VIEW
        // status. Without typeConstant, entityId is queried by the numeric pkid for all field
        // names, and a missing record shows an error and returns before caching. Loaded ids are
        // cached as JSON under formidset for beforeClick's checkPkId.
        String pkId =
            (String) formShowParameter.getCustomParam("pkid");
        List<DrawFormFieldDto> allFieldList =
            getAllFieldList((String) formShowParameter.getCustomParam("params"));

        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        Set<Long> pkIds =new HashSet<>(16);
        if (HRStringUtils.isNotEmpty(typeConstant)) {
            Map<String, List<DrawFormFieldDto>> groupParamMap=allFieldList.stream().
                collect(Collectors.groupingBy(DrawFormFieldDto::getOrigPageId));
            for(Map.Entry<String, List<DrawFormFieldDto>> entryMap:groupParamMap.entrySet()){
                List<String> fieldList =new ArrayList<>(10);
                String singleKey=entryMap.getKey();
                List<DrawFormFieldDto> tempDto=entryMap.getValue();
                for(DrawFormFieldDto drawFormFieldDto:tempDto){
                    String field = drawFormFieldDto.getField();
                    if(field.contains("-")){
                        fieldList.add(field.substring(field.indexOf("-")+1));
                    }
                }
                String queryFields = CommonUtil.listToString(fieldList, ',');
                HRBaseServiceHelper helper = new HRBaseServiceHelper(singleKey);
                //按实体分组分别取出相应字段
                DynamicObject dynamicObject = getPersonEntityData(formShowParameter, singleKey, typeConstant, queryFields, helper, qFilter);
                if (dynamicObject!=null) {
                    pkIds.add(dynamicObject.getLong("id"));
                    assembleValue(typeConstant,tempDto, dynamicObject,singleKey,fieldList);
                    specialHandle(dynamicObject,singleKey);
                }else{//未取到数据，页面置为查看状态
                    this.getView().setStatus(OperationStatus.VIEW);
                    logger.info("setValueFromDbParamIsEmpty");
                }
            }
        }else{
            List<String> collect =
                allFieldList.stream().map(DrawFormFieldDto::getField).collect(Collectors.toList());
            String queryFields = CommonUtil.listToString(collect, ',');
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
            QFilter idFilter = new QFilter("id", "=", Long.parseLong(pkId));
            DynamicObject dynamicObject = helper.queryOne(queryFields, new QFilter[] {qFilter, idFilter});
            if (dynamicObject == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面","AbstractFormDrawEdit_0","hr-hspm-formplugin",new Object[0]));
                return;
            }
            pkIds.add(dynamicObject.getLong("id"));
            assembleValue(typeConstant,allFieldList, dynamicObject,entityId,collect);
        }
        if(pkIds.size()>0){
         getView().getPageCache().put("formidset", SerializationUtils.toJsonString(pkIds));
        }
    }

    /**
     * 特殊字段的处理
     * @param dynamicObject
     * @param entityName
     */
    private void specialHandle(DynamicObject dynamicObject, String entityName) {
        // For hrpi_perserlen, comsercount is adjustcomtime plus BusinessUtils.calcYearsDiff
        // between now and firstjoincomdate, and socialworkage and workyear are adjustworktime plus
        // the years since joinworktime; with adjustcomtime 1.5 and 3 years, comsercount is 4.5. A
        // missing adjustment, including one absent from the page, leaves 0. Values go only to
        // prefixed page fields that exist.
        if ("hrpi_perserlen".equals(entityName)) {
            Date firstjoincomdate = (Date)getValueIfExist("firstjoincomdate", dynamicObject, entityName + "-");
            Date joinworktime = (Date)getValueIfExist("joinworktime", dynamicObject, entityName + "-");

            BigDecimal adjustcomtime = (BigDecimal)getValueIfExist("adjustcomtime", dynamicObject, entityName + "-");
            BigDecimal comsercount = new BigDecimal(0);
            if (adjustcomtime != null) {
                comsercount = adjustcomtime.add(BusinessUtils.calcYearsDiff(new Date(), firstjoincomdate));
            }
            BigDecimal workAge = (BigDecimal)getValueIfExist("adjustworktime", dynamicObject, entityName + "-");
            BigDecimal socialworkage = new BigDecimal(0);
            if (workAge != null) {
                socialworkage = workAge.add(BusinessUtils.calcYearsDiff(new Date(), joinworktime));
            }
            BigDecimal workyear = socialworkage;
            setValueIfExist(entityName + "-" + "comsercount", comsercount);
            setValueIfExist(entityName + "-" + "adjustcomtime", getValueIfExist("adjustcomtime", dynamicObject, entityName + "-"));
            setValueIfExist(entityName + "-" + "firstjoincomdate", firstjoincomdate);
            setValueIfExist(entityName + "-" + "joincomdate", getValueIfExist("joincomdate", dynamicObject, entityName + "-"));
            setValueIfExist(entityName + "-" + "workyear", workyear);
            setValueIfExist(entityName + "-" + "adjustworktime", getValueIfExist("adjustworktime", dynamicObject, entityName + "-"));
            setValueIfExist(entityName + "-" + "socialworkage", socialworkage);
            setValueIfExist(entityName + "-" + "joinworktime", joinworktime);
            setValueIfExist(entityName + "-" + "description", getValueIfExist("description", dynamicObject, entityName + "-"));
        } else if ("hrpi_pernontsprop".equals(entityName)) {
            // For hrpi_pernontsprop, age is HRDateTimeUtils.dateDiff in yyyy units from birthday
            // to now, or 0 without a birthday. entservicelen is adjustlength plus the years since
            // startdate, taken from the employee's current hrpi_empentrel record with
            // businessstatus 1; it is written only when that record exists and has an
            // adjustlength.
            Date birthday = (Date)getValueIfExist("birthday", dynamicObject, entityName + "-");
            BigDecimal age = birthday == null ? BigDecimal.ZERO :
                BigDecimal.valueOf(HRDateTimeUtils.dateDiff("yyyy", birthday, new Date()));
            setValueIfExist(entityName + "-" + "age", age);

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_empentrel");
            Long id = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("employee"));
            if (id == null || id == 0) return;
            QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
            QFilter statusFilter = new QFilter("businessstatus", "=", "1");
            QFilter idFilter = new QFilter("employee.id", "=", id);
            DynamicObject query = serviceHelper.queryOne("startdate,adjustlength", new QFilter[] {qFilter, statusFilter, idFilter});
            if (query == null) return;
            Date startdate = query.getDate("startdate");
            BigDecimal adjustlength = query.getBigDecimal("adjustlength");
            BigDecimal entservicelen = new BigDecimal(0);
            if (adjustlength != null){
                entservicelen = adjustlength.add(BusinessUtils.calcYearsDiff(new Date(), startdate));
                setValueIfExist(entityName + "-" + "entservicelen", entservicelen);
            }
        }
    }

    /**
     * Reads the unprefixed key from the loaded record only when the page has the prefixed field:
     * key birthday with prefix hrpi_pernontsprop- needs the page field hrpi_pernontsprop-birthday.
     * Otherwise returns null.
     */
    protected Object getValueIfExist(String key, DynamicObject dynamicObject, String prefix){
        if(getModel().getDataEntityType().getAllFields().containsKey(prefix + key)){
            return dynamicObject.get(key);
        }
        return null;
    }

    /**
     * Writes through the model only when the field exists; other keys are ignored without error.
     */
    protected void setValueIfExist(String key, Object value){
        if(getModel().getDataEntityType().getAllFields().containsKey(key)){
            getModel().setValue(key, value);
        }
    }

    /**
     * Handles each field that is present in the loaded record (names prefixed entityId- when
     * typeConstant is set) and is not an attachment. With flex fields under entryentity,
     * childrennumber is only recorded in the snapshot, and non-flex fields are skipped. Every
     * other value is set in the model from the unprefixed name and recorded; null basedata or org
     * values are recorded as 0, and their id is set through setBaseDataId. handleMaxDate may then
     * blank fields before the snapshot is cached as entityIdoldDbData, with the queried names
     * under entityIdqueryFields.
     */
    protected void assembleValue(String typeConstant,List<DrawFormFieldDto> allFieldList, DynamicObject dynamicObject,String entityId,List<String> fieldList) {
        IPageCache oldDbData = this.getView().getPageCache();
        Map<String, Object> oldObj=new HashMap<>(16);
        for (DrawFormFieldDto dto : allFieldList) {
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            List<String> dbList;
            if (HRStringUtils.isNotEmpty(typeConstant)) {
                dbList = properties.stream().map(prop -> entityId + "-" + prop.getName()).collect(Collectors.toList());
            } else {
                dbList = properties.stream().map(IMetadata::getName).collect(Collectors.toList());
            }
            if(!dbList.contains(dto.getField())||"AttachmentProp".equals(dto.getClassSimpleName())){
                continue;
            }
            if(getFlexFields().get("entryentity")!=null){
                if(dto.getField().equals("childrennumber")){
                    oldObj.put(dto.getField(), dynamicObject.get(dto.getField()));
                    continue;
                }
                List<String> list = getFlexFields().get("entryentity").stream().map(
                    DrawFormFieldDto::getField).collect(Collectors.toList());
                if(!list.contains(dto.getField())){
                    continue;
                }
            }
            Object obj;
            String field = dto.getField();
            if (HRStringUtils.isNotEmpty(typeConstant) && field.contains("-")) {
                obj = dynamicObject.get(field.substring(field.indexOf("-") + 1));
            } else {
                obj = dynamicObject.get(field);
            }
            getModel().setValue(field, obj);
            oldObj.put(field, obj);
            if("BasedataProp".equals(dto.getClassSimpleName())||"OrgProp".equals(dto.getClassSimpleName())){
                if(obj==null){
                    oldObj.put(field, Long.parseLong("0"));
                }
                setBaseDataId(dynamicObject, dto, typeConstant);
            }
        }
        handleMaxDate(allFieldList, oldObj, oldDbData);
        String cacheStr = SerializationUtils.toJsonString(oldObj);
        oldDbData.put(entityId+"oldDbData", cacheStr);
        oldDbData.put(entityId+"queryFields", SerializationUtils.toJsonString(fieldList));
    }

    /**
     * 处理当前页面上的日期如果等于最大日期的话，需要自动转化为空
     * @param allFieldList
     * @param oldObj
     * @param oldDbData
     */
    private void handleMaxDate(List<DrawFormFieldDto> allFieldList,
                               Map<String, Object> oldObj, IPageCache oldDbData) {
        // Every model date property that is drawn and that CommonUtil.getMaxDate accepts is
        // blanked in the model, the data entity and the snapshot. Its value is cached under the
        // field name as flag_date, where the flag is 0 when the field's lock text contains edit
        // and 1 otherwise, and the name is appended to fieldlist for setOrClearMaxDate.
        // PERATTACHED pages are skipped; the scan covers all model fields once per remaining page.
        Set<String> pageNumbers = allFieldList.stream().map(DrawFormFieldDto::getOrigPageId).collect(Collectors.toSet());
        Map<String,String> fieldMap=new HashMap<>(16);
        for(DrawFormFieldDto dto:allFieldList){
            fieldMap.put(dto.getField(),dto.getLock());
        }

        Set<String> fields = fieldMap.keySet();
        List<String> cacheFieldList = new ArrayList<>(10);
        for (String pageNumber : pageNumbers) {
            PersonModelClassificationEnum classification = PersonModelUtil.getClassification(pageNumber);
            if (PersonModelClassificationEnum.PERATTACHED ==classification) {
                continue;
            }
            DataEntityPropertyCollection properties1 = this.getModel().getDataEntityType().getProperties();
            List<ISimpleProperty> simpleProperties = properties1.getSimpleProperties(false);
            for (ISimpleProperty simpleProperty : simpleProperties) {
                String name = simpleProperty.getName();
                if (!fields.contains(name)) {
                    continue;
                }
                if(simpleProperty instanceof DateProp){
                    Date date = this.getModel().getDataEntity().getDate(name);
                    if (!CommonUtil.getMaxDate(date)) {
                        continue;
                    }
                    this.getModel().setValue(name, null);
                    this.getModel().getDataEntity().set(name, null);
                    oldObj.put(name, null);
                    String dateMax = HRDateTimeUtils.format(date);
                    String edit=fieldMap.get(name);
                    String canEdit="1";
                    if(HRStringUtils.isNotEmpty(edit)){
                        if(edit.contains("edit")||"edit".equalsIgnoreCase(edit)){
                            canEdit = "0";
                        }
                    }
                    oldDbData.put(name, canEdit + "_" + dateMax);
                    cacheFieldList.add(name);
                    oldDbData.put("fieldlist", SerializationUtils.toJsonString(cacheFieldList));
                }
            }
        }
    }

    /**
     * Acts only when FieldTypeEnum maps the field's class to a subtype of the basedata class. The
     * page's field_id property, under the full prefixed name, must exist. The record is read under
     * the unprefixed name when typeConstant is set: a loaded object gives its id; otherwise a raw
     * field_id value is written to the id property and also set on the model field, under the
     * prefixed name when typeConstant is set.
     */
    private void setBaseDataId(DynamicObject dynamicObject, DrawFormFieldDto dto, String typeConstant) {
        String classSimpleName = dto.getClassSimpleName();
        Class baseDataClass = FieldTypeEnum.getTypeClassObject(FieldTypeEnum.BASE_DATA.getCode());
        String field = dto.getField();
        String origField=dto.getField();
        if (baseDataClass != null && isBaseDataType(baseDataClass,classSimpleName)) {
            DynamicProperty idProperty = getModel().getDataEntityType().getProperty(dto.getField()
                + "_id");
            if (HRStringUtils.isNotEmpty(typeConstant) && field.contains("-")) {
                field = field.substring(field.indexOf("-") + 1);
            }
            if (dynamicObject.getDynamicObject(field) != null) {
                idProperty.setValue(getModel().getDataEntity(), dynamicObject.getDynamicObject(field).getLong("id"));
            } else if (dynamicObject.get(field + "_id") != null) {
                idProperty.setValue(getModel().getDataEntity(), dynamicObject.get(field + "_id"));
                if(HRStringUtils.isNotEmpty(typeConstant)){
                    getModel().setValue(origField,dynamicObject.get(field + "_id"));
                }else{
                    getModel().setValue(field,dynamicObject.get(field + "_id"));
                }
            }
        }
    }

    /**
     * Adds datastatus 1 to the caller's filter. For erfileid the record is found by the id in the
     * erfileid param. For hrpi_fertilityinfo the filter uses the batchno param plus
     * typeConstant.id, and a missing or 0 batchno gives null. Otherwise the param named by
     * typeConstant, for example employee, gives the filter employee.id. Outside the fertility
     * case, a missing or 0 id returns null.
     */
    protected DynamicObject getPersonEntityData(FormShowParameter formShowParameter, String entityId, String typeConstant, String queryFields, HRBaseServiceHelper helper, QFilter qFilter) {

        QFilter statusFilter;
        DynamicObject dynamicObject;
        //从页面级别区分，是人员，还是file的
        statusFilter = new QFilter("datastatus", "=", "1");
        if ("erfileid".equals(typeConstant)) {
            Long id = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("erfileid"));
            if (id == null || id == 0) return null;
                dynamicObject = helper.queryOne(queryFields, new QFilter[] {qFilter, statusFilter, new QFilter("id", "=", id)});
        } else if ("hrpi_fertilityinfo".equals(entityId)) {
            Long id = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam(typeConstant));
            String batchno = (String) formShowParameter.getCustomParam("batchno");
            if (batchno == null || batchno.equals("0")) return null;
            QFilter batchnoFilter = new QFilter("batchno", "=", batchno);
            dynamicObject = helper.queryOne(queryFields, new QFilter[] {batchnoFilter, qFilter, statusFilter, new QFilter(typeConstant + ".id", "=", id)});
        } else {
            Long id = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam(typeConstant));
            if (id == null || id == 0) return null;
            dynamicObject = helper.queryOne(queryFields, new QFilter[] {qFilter, statusFilter, new
                QFilter(typeConstant + ".id", "=", id)});
        }
        return dynamicObject;
    }

    /**
     * True when the FieldTypeEnum for the simple name maps to a class assignable to the basedata
     * class; unknown names give false.
     */
    private boolean isBaseDataType(Class baseDataClass,String classSimpleName){
        FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldTypeBySimpleCode(classSimpleName);
        if(fieldTypeEnum != null && baseDataClass.isAssignableFrom(FieldTypeEnum
            .getTypeClassObject(fieldTypeEnum.getCode()))){
            return true;
        }
        return false;
    }

    /**
     * 修改单条数据
     * @param entityName
     * @param view
     * @param closeView 是否关闭View
     * @return
     */
    protected Map<String,Object> updateAttachData(String entityName, IFormView view, boolean closeView,String type) {
        // Builds at most one object that merges the page into the current record, then submits it;
        // an empty type looks the record up by pkid, and any other type by that person-model key.
        DynamicObjectCollection objectCollection =
                buildUpdateSingleAttachData(entityName, view,type,null);
            return this.updateAttachData(entityName,view,objectCollection,closeView);
    }

    /**
     * Hook run just before invokeSaveOrUpdate with the entity-to-objects map; an entity whose
     * collection was empty is absent. The default does nothing.
     */
    protected void operateBeforeUpdateAttachData(Map<String,DynamicObjectCollection> attachMap){
        //do nothing
    }
    /**
     * 真正提交数据
     * @param entityName
     * @param view
     * @param dynamicObjects
     * @param closeView
     * @return
     */
    protected Map<String,Object> updateAttachData(String entityName, IFormView view, DynamicObjectCollection dynamicObjects,boolean closeView) {
        // Counts as unchanged when the model has no changes and either no attachment was touched
        // or the entity is hrpi_pereduexp, for which attachment-only changes are ignored.
        // Unchanged returns success with no data, closing the view first when closeView is set.
        // Otherwise a non-empty collection is submitted with operation code 0.
        String isAttachChanged = getPageCache().get("isAttachChanged");
        boolean isEmpty = HRStringUtils.isEmpty(isAttachChanged);
        if (!getModel().getDataChanged()&&(isEmpty||entityName.equals("hrpi_pereduexp"))) {
            //未改变
            logger.info(MessageFormat.format("getNoChange===={0}",entityName));
            HashMap<String, Object> retMap = new HashMap<String, Object>(16);
            retMap.put("success", true);
            if (!closeView) {
                return retMap;
            }
            AttacheHandlerService.getInstance().closeView(view,retMap,view.getParentView());
            return retMap;
        }
        Map<String,DynamicObjectCollection> attachMap=new HashMap<>(16);
        if(dynamicObjects!=null&&dynamicObjects.size()>0){
            attachMap.put(entityName, dynamicObjects);
        }
        operateBeforeUpdateAttachData(attachMap);
        return AttacheHandlerService.getInstance().invokeSaveOrUpdate(view, attachMap,closeView,entityName,"0");
    }

    /**
     * 批量调用自身修改;不会关闭view
     * @param objectCollection
     * @return
     */
    protected Map<String, DynamicObjectCollection> buildUpdateBatchAttachData(Map<String, DynamicObjectCollection>
        objectCollection, String entityName,String type,String acrossEntity) {
        // Replaces any entry for entityName in the caller's map, even with an empty collection,
        // and returns the same map.
        DynamicObjectCollection dynamicObjects = buildUpdateSingleAttachData(entityName, getView(),type,acrossEntity);
        objectCollection.put(entityName, dynamicObjects);
        return objectCollection;
    }
    
    /**
     * 构建修改数据封装
     * @param entityName
     * @param view
     * @return
     */
    protected DynamicObjectCollection buildUpdateSingleAttachData(String entityName, IFormView
        view,String type,String acrossEntity) {
        // Holds the merged object, or nothing when the record or the person id is missing.
        DynamicObjectCollection objectCollection = new DynamicObjectCollection();
        DynamicObject viewCurrDy = createCurrentDy(entityName, view,type,acrossEntity);
        if(viewCurrDy!=null){
            objectCollection.add(viewCurrDy);
        }
        return objectCollection;
    }

    /**
     * With an empty type, loads the record by the pkid custom param, which must be numeric.
     * Otherwise the param named by type gives the id, and the current record with datastatus 1 is
     * loaded through type.id; a missing or 0 id returns null. Both paths hand the record to
     * toCopyUpdateDy.
     */
    protected DynamicObject createCurrentDy(String entityName, IFormView view,String type, String acrossEntity) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        FormShowParameter formShowParameter = view.getFormShowParameter();
        if(HRStringUtils.isEmpty(type)){
            String pkId = (String) formShowParameter.getCustomParam("pkid");
            DynamicObject dbDy = serviceHelper.loadSingle(Long.parseLong(pkId));
            return toCopyUpdateDy(serviceHelper,dbDy,type, acrossEntity,entityName);
        }else{
            Long personid = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam(type));
            if (personid == null || personid == 0) return null;
            QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
            QFilter statusFilter = new QFilter("datastatus", "=", "1");
            DynamicObject dbDy = serviceHelper.loadDynamicObject(new QFilter[] {qFilter, statusFilter, new QFilter(type + ".id", "=", personid)});
            return toCopyUpdateDy(serviceHelper,dbDy,type, acrossEntity,entityName);
        }
    }

    /**
     * Fields locked as edit are excluded from copying. Single-entity forms ignore those names as
     * they stand plus commonIgnoreSet; cross-entity forms ignore only this entity's dashed names,
     * stripped to the part after the dash, and skip commonIgnoreSet when the entity has none. The
     * page is then merged into the record, which is copied into the fresh object senDy, returned
     * even when nothing was copied.
     */
    private DynamicObject toCopyUpdateDy(HRBaseServiceHelper serviceHelper, DynamicObject dbDy,String type, String acrossEntity,String entityName) {
        if(dbDy==null){
            return null;
        }
        DynamicObject senDy = serviceHelper.generateEmptyDynamicObject();
        List<DrawFormFieldDto> drawFormFields =
            getAllFieldList((String) getView().getFormShowParameter().getCustomParam("params"));
        List<DrawFormFieldDto> allFields =
            drawFormFields.stream().filter(field -> "edit".equals(field.getLock()))
                .collect(Collectors.toList());
        Set<String> ignoreDySet =new HashSet<>();
        DynamicObject pageDy=this.getModel().getDataEntity();
        if (HRStringUtils.isEmpty(acrossEntity)) {
            ignoreDySet =allFields.stream().map(DrawFormFieldDto::getField).collect(Collectors.toSet());
            commonIgnoreSet(serviceHelper, ignoreDySet);
        }else{
            Map<String, List<DrawFormFieldDto>> groupParamMap = allFields.stream().collect(Collectors.groupingBy(
                DrawFormFieldDto::getOrigPageId));
            List<DrawFormFieldDto> drawFormFieldDtos = groupParamMap.get(entityName);
            if(drawFormFieldDtos!=null){
                ignoreDySet=
                    drawFormFieldDtos.stream().filter(df -> df.getField().contains("-"))
                        .map(df -> df.getField().substring(df.getField().indexOf("-") + 1)).collect(Collectors.toSet());
                commonIgnoreSet(serviceHelper, ignoreDySet);
            }
        }
        transferIdentToReal(pageDy,dbDy,ignoreDySet, serviceHelper, senDy, type, acrossEntity,"0");
        return senDy;
    }

    /**
     * For hrpi_empentrel, servicelength is taken back out so it is copied. org and org_id are
     * always ignored, and the cached cacheingore set is added when both diffMap's flag and the
     * cache entry are set.
     */
    private void commonIgnoreSet(HRBaseServiceHelper serviceHelper, Set<String> ignoreDySet) {
        if(serviceHelper.getEntityName().equals("hrpi_empentrel")){
            ignoreDySet.remove("servicelength");
        }
        ignoreDySet.add("org");
        ignoreDySet.add("org_id");
        diffDialogOrForm();
        String ignoreFlag=(String) diffMap.get(cacheingore);
        String cacheStr=getView().getPageCache().get(cacheingore);

        if(HRStringUtils.isNotEmpty(ignoreFlag)&&null!=cacheStr&&HRStringUtils.isNotEmpty(cacheStr)){
            Set<String> commonSet= SerializationUtils.fromJsonString(cacheStr, Set.class);
            if(commonSet!=null){
                ignoreDySet.addAll(commonSet);
            }
        }
    }

    /**
     * 把页面数据转为实体数据
     * @param pageDy  页面的Dy
     * @param dbDy  数据库的DY
     * @param ignoreSet
     * @param serviceHelper
     * @param sendDy
     * @param type
     * @param acrossEntity
     */
    private void transferIdentToReal(DynamicObject pageDy, DynamicObject dbDy,
                                     Set<String> ignoreSet, HRBaseServiceHelper serviceHelper, DynamicObject sendDy,
                                     String type, String acrossEntity,String opType) {
        // ismanaged, bare or prefixed, is always copied. On the cross-entity path, page values are
        // first mapped to the entity's own names and boid is ignored. opType 1 copies into the new
        // record and initializes it; any other opType merges into the loaded record and copies
        // that into sendDy. The caller's ignore set is modified.
        ignoreSet.remove("hspm_ermanfile-ismanaged");
        ignoreSet.remove("ismanaged");
        if(HRStringUtils.isNotEmpty(acrossEntity)){//如果是跨表保存的话
            DynamicObject newPageDy=buildDbDyFromPageDy(pageDy, ignoreSet, serviceHelper);
            ignoreSet.add("boid");
            if("1".equals(opType)){//新增
                HRDynamicObjectUtils.copy(newPageDy, dbDy, ignoreSet);
                BasedataHelper.setInitData(dbDy);
            }else{
                setCopyUpdateDy(dbDy, type, sendDy, ignoreSet, newPageDy);
            }
        }else if(HRStringUtils.isEmpty(acrossEntity)){
            if("1".equals(opType)){//新增
                HRDynamicObjectUtils.copy(pageDy, dbDy, ignoreSet);
                BasedataHelper.setInitData(dbDy);
            }else{//修改
                setCopyUpdateDy(dbDy, type, sendDy, ignoreSet, pageDy);
            }
        }
    }

    /**
     * 从页面转变給service用的singleEntity
     * @param pageDy
     * @param ignoreSet
     * @param serviceHelper
     * @return
     */
    private DynamicObject buildDbDyFromPageDy(DynamicObject pageDy,
                                              Set<String> ignoreSet, HRBaseServiceHelper serviceHelper) {
        // For each property of the target entity, reads the page property entityName-name, so
        // joinworktime of hrpi_perserlen reads hrpi_perserlen-joinworktime. Properties the page
        // lacks are added to ignoreSet, so the later copy leaves them untouched instead of writing
        // an empty value.
        DynamicObject newPageDy=serviceHelper.generateEmptyDynamicObject();
        String entityName=newPageDy.getDataEntityType().getName();
        DataEntityPropertyCollection newProp =newPageDy.getDataEntityType().getProperties();
        DataEntityPropertyCollection properties =
            pageDy.getDataEntityType().getProperties();

        for(IDataEntityProperty property:newProp){
            String pageName=property.getName();
            String uniqueKey=entityName+"-"+pageName;
            if(!properties.containsKey(uniqueKey))  {
                ignoreSet.add(pageName);
                continue;
            }
            Object pageValue=pageDy.get(uniqueKey);
            newPageDy.set(pageName,pageValue);
        }
        return newPageDy;
    }

    /**
     * Copies page values into the loaded record, skipping ignored names. Then, unless type is
     * empty or erfileid, its person-model fields are overwritten from the custom params. Finally
     * the whole record is copied into senDy, which is initialized; the loaded record is changed as
     * well.
     */
    protected void setCopyUpdateDy(DynamicObject dbDy, String type,
                                   DynamicObject senDy, Set<String> ignoreSet,DynamicObject pageDy){
        HRDynamicObjectUtils.copy(pageDy, dbDy, ignoreSet);
        if (HRStringUtils.isNotEmpty(type)&&!"erfileid".equals(type)) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            PersonModelUtil.setPersonModelValue(dbDy, customParams);
        }
        HRDynamicObjectUtils.copy(dbDy, senDy);
        BasedataHelper.setInitData(senDy);
    }

    /**
     * 批量新增
     * @param sendMap
     * @param entityName
     */
    protected Map<String,DynamicObjectCollection> buildAddBatchAttachData(Map<String, DynamicObjectCollection> sendMap, String entityName,String acrossEntity) {
        // Uses the model's own data entity as the page source and puts a one-object collection
        // under entityName, replacing any earlier entry.
        DynamicObject dynamicObject = getModel().getDataEntity();
        DynamicObjectCollection objectCollection = new DynamicObjectCollection();
        buildAddSingleAttachData(entityName,getView(),dynamicObject,objectCollection,acrossEntity);
        sendMap.put(entityName, objectCollection);
        return  sendMap;
    }

    /**
     * 单独添加封装对象
     * @param entityName
     * @param view
     * @param pageDy
     * @param dynamicObjects
     * @return
     */
    protected Map<String,DynamicObjectCollection> buildAddSingleAttachData(String entityName, IFormView view, DynamicObject pageDy, DynamicObjectCollection dynamicObjects, String acrossEntity) {
        // Starts from an empty record preset with the person, employee, cmpemp and depemp params,
        // then copies the page in with opType 1, ignoring fields locked as edit. Unlike the update
        // path, org and the cacheingore set are not ignored. The new record is appended to
        // dynamicObjects, and the returned map holds only this entity.
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String, Object> perIdMap = buildPersonModelId(formShowParameter);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        DynamicObject dbDy = serviceHelper.generateEmptyDynamicObject();
        PersonModelUtil.setPersonModelValue(dbDy, perIdMap);
        List<DrawFormFieldDto> allFields =
            getAllFieldList((String) getView().getFormShowParameter().getCustomParam("params"));
        List<DrawFormFieldDto> updateFields =
            allFields.stream().filter(field -> "edit".equals(field.getLock()))
                .collect(Collectors.toList());
        Set<String> ignoreSet =
            updateFields.stream().map(DrawFormFieldDto::getField).collect(Collectors.toSet());
        transferIdentToReal(pageDy,dbDy,ignoreSet, serviceHelper, null, null, acrossEntity,"1");
        Map<String,DynamicObjectCollection> attachMap=new HashMap<>(16);
        dynamicObjects.add(dbDy);
        attachMap.put(entityName,dynamicObjects);
        return attachMap;
    }

    /**
     * 单条新增
     * @param entityName
     * @param view
     * @param closeView
     * @return
     */
    protected Map<String,Object> addAttachData(String entityName, IFormView view,DynamicObject pageDy, DynamicObjectCollection dynamicObjects, boolean closeView) {
        // Passes no cross-entity key, so the page is copied directly; the hook sees the map before
        // it is submitted with operation code 1.
        Map<String, DynamicObjectCollection> attachMap = buildAddSingleAttachData(entityName,view,pageDy,dynamicObjects,null);
        operateBeforeAddAttachData(attachMap);
        return AttacheHandlerService.getInstance().invokeSaveOrUpdate(view, attachMap, closeView, entityName,"1");
    }

    /**
     * Hook for last changes to the map before an add is submitted; the default does nothing.
     */
    protected void operateBeforeAddAttachData(Map<String,DynamicObjectCollection> attachMap){
        //do nothing
    }

    /**
     * 第一次新增
     * @param entityName
     * @param view
     * @param closeView
     * @return
     */
    protected Map<String,Object> addAttachData(String entityName, IFormView view,DynamicObject pageDy, boolean closeView) {
        // Starts from an empty collection, so exactly one new record is submitted.
        return addAttachData(entityName,view,pageDy,new DynamicObjectCollection(),closeView);
    }

    /**
     * 构建唯一人员
     *
     * @param formShowParameter
     * @return
     */
    protected Map<String, Object> buildPersonModelId(FormShowParameter formShowParameter) {
        // Values are whatever getLongValOfCustomParam returns; the other callers here treat that
        // result as possibly null or 0.
        Map<String, Object> values = new HashMap<>(16);
        values.put("person", HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person")));
        values.put("employee", HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("employee")));
        values.put("cmpemp", HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("cmpemp")));
        values.put("depemp", HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("depemp")));
        return values;
    }

    /**
     * 相应附件的回显
     * @param formId
     * @param attachKey
     */
    protected void setAttachment(String formId, String attachKey) {
        // Loads the attachments saved for formId, the pkid param and attachKey, marks them fully
        // visible and pushes them to the client entry attachmentpanel. Without a control under
        // attachKey it stops there, caching nothing. Otherwise the control value v is set, the
        // list is cached under attachmentpanelap_std, and this page's TampAttCache entry gets it
        // under attachKey, merged with what was already there.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String pkId = (String) formShowParameter.getCustomParam("pkid");
        List<Map<String, Object>> attachments =AttachmentServiceHelper.getAttachments(formId, pkId, attachKey);
        AttachmentPanel attachmentEdit = (AttachmentPanel) getView().getControl(attachKey);
        setDownLoadAllBtn(attachments);// 设置附件的操作可见性
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.setEntryProperty("attachmentpanel", "data", attachments);
        if(attachmentEdit == null) return;
        IClientViewProxy proxy = attachmentEdit.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(attachmentEdit.getKey(), "v", attachments);
        getView().getPageCache().put("attachmentpanelap_std", SerializationUtils.toJsonString(attachments));
        String cacheJsonString = getPageCache().get("TampAttCache" + getView().getPageId());
        Map<String, Object> attachmentInfo = StringUtils.isNotEmpty(cacheJsonString)
                ? (Map) SerializationUtils.fromJsonString(cacheJsonString, Map.class) : new HashMap<>();

        attachmentInfo.put(attachKey, attachments);
        cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
        getPageCache().put("TampAttCache" + getView().getPageId(), cacheJsonString);
    }

    /**
     * 设置附件的预览、下载、删除、重命名可见性
     * 
     * @param attachments
     */
    protected void setDownLoadAllBtn(List<Map<String, Object>> attachments) {
        // Each attachment gets visible as four flags in the order preview, download, delete,
        // rename; all are 1, giving 1111. The maps are changed in place, and a null or empty list
        // is left alone.
        if (attachments == null || attachments.size() == 0) {
            return;
        }
        for (Map<String, Object> attachmentMap : attachments) {
            //默认可查看
            String visiablePreview="1";
            //默认可下载
            String visiableDownload="1";
            //默认可删除
            String visiableDelete="1";
            //默认可重命名
            String visiableRename="1";
            attachmentMap.put("visible", visiablePreview + visiableDownload + visiableDelete
                + visiableRename);
        }
    }

    /**
     * 默认的删除
     * @param evt
     */
    protected void defaultRemoveAttachment(UploadEvent evt) {
        // Only the first entry of the event is handled. Its uid joins the removeUid set, which
        // saveAttachments deletes at save time, and is filtered out of the list under the event's
        // callback key, which must already be cached. isAttachChanged then makes updateAttachData
        // treat the form as changed.
        Object[] attachs = evt.getUrls();
        Map<String, Object> attachment = (Map<String, Object>)attachs[0];
        Object removeUid = attachment.get("uid");
        String removeUidString = getPageCache().get("removeUid");
        Set<String> removeUidSet = new HashSet<>(attachs.length);
        if (!HRStringUtils.isEmpty(removeUidString)) {
            removeUidSet = SerializationUtils.fromJsonString(removeUidString, Set.class);
        }
        removeUidSet.add(removeUid.toString());
        String callbackKey = evt.getCallbackKey();
        String attachJsonString = getPageCache().get(callbackKey);
        getPageCache().put("removeUid", SerializationUtils.toJsonString(removeUidSet));
        List<Map<String, Object>> attachments =
                SerializationUtils.fromJsonString(attachJsonString, List.class);
        List<Map<String, Object>> saveAttachments = attachments.stream()
                .filter(attach -> !attach.get("uid").equals(removeUid)).collect(Collectors.toList());
        getPageCache().put(callbackKey,
                SerializationUtils.toJsonString(saveAttachments));
        getPageCache().put("isAttachChanged", "1");
    }

    /**
     * 默认的上传
     * @param evt
     */
    protected void defaultUploadAttachment(UploadEvent evt) {
        // Appends every uploaded entry to the list under the callback key, starting a new list
        // when none is cached; duplicates are not checked. isAttachChanged is set, as on removal.
        Object[] attachs = evt.getUrls();
        List<Map<String, Object>> attachments = new ArrayList<>(attachs.length);
        String callbackKey = evt.getCallbackKey();
        String attachJsonString = getPageCache().get(callbackKey);
        if (!HRStringUtils.isEmpty(attachJsonString)) {
            attachments = SerializationUtils.fromJsonString(attachJsonString, List.class);
        }
        List<Map<String, Object>> finalAttachments = attachments;
        Arrays.stream(attachs).map(attObj -> (Map<String, Object>) attObj).forEach(attachment -> finalAttachments.add(attachment));
        getPageCache().put(callbackKey,
                SerializationUtils.toJsonString(finalAttachments));
        getPageCache().put("isAttachChanged", "1");
    }

    /**
     * Returns what the latest diffDialogOrForm call left in diffMap, or null for a key that is not
     * set.
     */
    protected Object getDifferentInfo(String key){
        return diffMap.get(key);
    }

    /**
     * Puts isdia true and formid (the entity id) into the shared map and returns it. beforeClick,
     * confirmCallBack, beforeBindData and commonIgnoreSet call it before reading diffMap, so
     * values put by an override take effect there.
     */
    protected Map<String,Object> diffDialogOrForm(){
        diffMap.put("isdia",true);
        diffMap.put("formid",getView().getEntityId());
        return diffMap;
    }

    /**
     * 跨表实现的时候保存或者更新出表数据
     */
    public void  acrossEntitySaveOrUpdate() {
        // Does nothing without model changes. Fields are grouped by origin page; only
        // hspm_ermanfile and pages with a person-model classification whose main key is known take
        // part. Each current record is loaded, by erfileid for hspm_ermanfile or through
        // mainKey.id otherwise, and a missing id param stops the whole method, so nothing is
        // submitted. No record means an add; a record means an update plus the redundant-field and
        // service-length follow-ups. The map then passes handlerFieldValueChange and is submitted
        // without closing, with operation code 2.
        if (!getModel().getDataChanged()) {
            return;
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        List<DrawFormFieldDto> allFieldList =
            getAllFieldList((String) formShowParameter.getCustomParam("params"));
        Map<String, List<DrawFormFieldDto>> groupParamMap = allFieldList.stream().collect(
            Collectors.groupingBy(DrawFormFieldDto::getOrigPageId));
        Map<String, DynamicObjectCollection> saveOrUpdateMap = new HashMap<>(16);
        for (Map.Entry<String, List<DrawFormFieldDto>> entryMap : groupParamMap.entrySet()) {
            String entityName = entryMap.getKey();
            PersonModelClassificationEnum classification =
                PersonModelUtil.getClassification(entityName);
            if ("hspm_ermanfile".equals(entityName)||classification != null ) {
                String personModelKey=null;
                if (classification != null &&!"hspm_ermanfile".equals(entityName)) {
                    PersonModelClassificationEnum mainKeyEnum =
                        PersonModelClassificationEnum.getMainKeyByCode(classification.getCode());
                    if (mainKeyEnum == null) {
                        continue;
                    }
                    personModelKey = mainKeyEnum.getMainKey();
                }
                if (HRStringUtils.isNotEmpty(personModelKey)||"hspm_ermanfile".equals(entityName)) {
                    HRBaseServiceHelper expHelper = new HRBaseServiceHelper(entityName);
                    QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
                    QFilter statusFilter = new QFilter("datastatus", "=", "1");
                    DynamicObject dbDy;
                    if ("hspm_ermanfile".equals(entityName)) {
                        Long erFileId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("erfileid"));
                        if (erFileId == null || erFileId == 0) return;
                        // Setting pkid is needed: hspm_ermanfile has no person-model key, so its
                        // update goes through createCurrentDy with an empty type, which loads by
                        // pkid.
                        formShowParameter.setCustomParam("pkid",String.valueOf(erFileId));
                        dbDy = expHelper.loadDynamicObject(new QFilter[] {qFilter, statusFilter ,new QFilter("id", "=", erFileId)});
                    } else {
                        Long id = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam(personModelKey));
                        if (id == null || id == 0) return;
                        dbDy = expHelper.loadDynamicObject(new QFilter[]{qFilter, statusFilter, new QFilter(personModelKey + ".id", "=", id)});
                    }
                    if (ObjectUtils.isEmpty(dbDy)) {
                        buildAddBatchAttachData(saveOrUpdateMap, entityName,"across_entity");
                    } else {
                        buildUpdateBatchAttachData(saveOrUpdateMap, entityName, personModelKey,"across_entity");
                        //dataentity中有name和pic的比较.基本信息种有个姓名的变更，此时人员信息种的就需要保持一致。
                        redundanceFieldChange(dbDy, entityName, saveOrUpdateMap);
                        if ("hrpi_perserlen".equals(entityName)) {//工龄信息
                            changeAdjustTime(dbDy,entityName,saveOrUpdateMap);
                        } else if ("hrpi_pernontsprop".equals(entityName)) {
                            changeBeginServiceDate(dbDy,entityName,saveOrUpdateMap);
                        }
                    }
                }
            }
        }
        saveOrUpdateMap = AttacheHandlerService.getInstance().handlerFieldValueChange(getView(), saveOrUpdateMap,"across_entity");//处理字段变化的特殊需求

        AttacheHandlerService.getInstance().invokeSaveOrUpdate(getView(),saveOrUpdateMap,false,"across_entity","2");
    }

    /**
     * 非特有人员基本信息页面 入司日期改变
     * @param dbDy
     * @param entityName
     * @param saveOrUpdateMap
     */
    private void changeBeginServiceDate(DynamicObject dbDy, String entityName, Map<String,
        DynamicObjectCollection> saveOrUpdateMap) {
        // This runs only when the page's beginservicedate differs from the record. The pending
        // hrpi_perserlen object, or else a copy of the employee's current record, gets joinworktime
        // set to that date. workyear and
        // socialworkage become adjustworktime plus the years since that date. Example:
        // adjustworktime 2 and 5 years give 7. The same value becomes servicelen on the pending
        // hrpi_pernontsprop objects, which must already be in the map.
        DynamicObject dataEntity = getModel().getDataEntity();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();

        String propertyName = entityName + "-" + "beginservicedate";
        if (properties.containsKey(propertyName)) {
            Date joinDate = dataEntity.getDate(propertyName);
            Date dbJoinDate = dbDy.getDate("beginservicedate");
            if(!HRObjectUtils.equals(joinDate,dbJoinDate)){
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_perserlen");
                Long employee = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("employee"));
                QFilter qFilter = new QFilter("iscurrentversion", "=", "1").and(new QFilter("datastatus", "=", "1")).
                    and(new QFilter("employee.id", "=", employee));
                DynamicObject sourceDy = helper.loadDynamicObject(qFilter);
                if (sourceDy == null) {
                    return;
                }
                DynamicObject destDy = helper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(sourceDy, destDy);
                destDy.set("joinworktime", joinDate);
                // adjustworktime must be present on the loaded record, as it is added without a
                // null check; this first computation does not use the page value.
                BigDecimal adjustTime = sourceDy.getBigDecimal("adjustworktime");
                BigDecimal serviceLen = adjustTime.add(BusinessUtils.calcYearsDiff(new Date(), joinDate));
                destDy.set("workyear", serviceLen);
                destDy.set("socialworkage", serviceLen);
                BasedataHelper.setInitData(destDy);

                DynamicObjectCollection collection = saveOrUpdateMap.get("hrpi_perserlen");
                // An hrpi_perserlen object already built for this save keeps its page edits.
                if (collection != null && collection.size() > 0) {
                    DynamicObject pendingDy = collection.get(0);
                    serviceLen = pendingDy.getBigDecimal("adjustworktime").add(BusinessUtils.calcYearsDiff(new Date(), joinDate));
                    pendingDy.set("joinworktime", joinDate);
                    pendingDy.set("workyear", serviceLen);
                    pendingDy.set("socialworkage", serviceLen);
                } else {
                    collection = new DynamicObjectCollection();
                    collection.add(destDy);
                    saveOrUpdateMap.put("hrpi_perserlen", collection);
                }

                DynamicObjectCollection nontProps = saveOrUpdateMap.get("hrpi_pernontsprop");
                for(DynamicObject nonTsProp : nontProps){
                    nonTsProp.set("servicelen", serviceLen);
                }
            }
        }
    }

    /**
     * 工龄信息修改时同步更新相关工龄
     * @param dbDy
     * @param entityName
     * @param saveOrUpdateMap
     */
    private void changeAdjustTime(DynamicObject dbDy, String entityName, Map<String,
        DynamicObjectCollection> saveOrUpdateMap) {
        // This runs when either adjustment changed, or merely when the page has joinworktime. The
        // pending hrpi_pernontsprop object, or else a copy of the person's current record, gets entservicelen
        // (adjustcomtime plus years since firstjoincomdate) and/or servicelen (adjustworktime plus
        // years since joinworktime). The pending hrpi_perserlen object must be in the map; it
        // receives comsercount, or workyear and socialworkage.
        DynamicObject dataEntity = getModel().getDataEntity();
        boolean companyTimeChanged = fieldIsChange(dbDy, entityName, dataEntity, "adjustcomtime");
        boolean workTimeChanged = fieldIsChange(dbDy, entityName, dataEntity, "adjustworktime");

        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();

        String keyJoinTime = entityName + "-" + "joinworktime";
        boolean containJoinTime = properties.containsKey(keyJoinTime);

        if (companyTimeChanged || workTimeChanged || containJoinTime) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_pernontsprop");
            Long person =
                HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("person"));
            QFilter qFilter = new QFilter("iscurrentversion", "=", "1").and(new QFilter("datastatus", "=", "1")).
                and(new QFilter("person.id", "=", person));
            DynamicObjectCollection pendingProps = saveOrUpdateMap.get("hrpi_pernontsprop");
            boolean hasPending = pendingProps != null && pendingProps.size() > 0;
            DynamicObject sourceDy = hasPending ? null : helper.loadDynamicObject(qFilter);
            DynamicObject destDy = hasPending ? pendingProps.get(0) : helper.generateEmptyDynamicObject();
            if (sourceDy != null) {
                HRDynamicObjectUtils.copy(sourceDy,destDy);
            }

            if(companyTimeChanged){//公司工龄变更
                Date joinDate = dataEntity.getDate(entityName+"-"+"firstjoincomdate");//首次入司日期
                // fieldIsChange reports a change only for a non-empty page value, so adjustTime is
                // not null here.
                BigDecimal adjustTime = dataEntity.getBigDecimal(entityName+"-"+"adjustcomtime");
                BigDecimal serviceLen = adjustTime.add(BusinessUtils.calcYearsDiff(new Date(), joinDate));
                destDy.set("entservicelen", serviceLen);

                DynamicObjectCollection col = saveOrUpdateMap.get("hrpi_perserlen");
                DynamicObject com = col.get(0);
                com.set("comsercount",serviceLen);
            }
            if (workTimeChanged) {//总工龄
                Date joinDate = dataEntity.getDate(entityName+"-"+"joinworktime");//参加工作时间
                BigDecimal adjustTime = dataEntity.getBigDecimal(entityName+"-"+"adjustworktime");
                BigDecimal serviceLen = adjustTime.add(BusinessUtils.calcYearsDiff(new Date(), joinDate));
                destDy.set("servicelen", serviceLen);

                DynamicObjectCollection col = saveOrUpdateMap.get("hrpi_perserlen");
                DynamicObject com = col.get(0);
                com.set("workyear", serviceLen);
                com.set("socialworkage", serviceLen);
            }

            try {

                // joinworktime is compared at day precision, yyyy-MM-dd; an exception from the
                // comparison is logged, and beginservicedate keeps the copied value.
                if(containJoinTime&&!CommonUtil.customObjectEquals(dataEntity.get(keyJoinTime), dbDy.get("joinworktime"),"yyyy-MM-dd")){//参加工作时间变更
                    Date joinTime = dataEntity.getDate(entityName + "-" + "joinworktime");
                    destDy.set("beginservicedate", joinTime);
                }
            }catch( Exception esc){
                logger.error("parse date error",esc);

            }

            // A person with neither a pending nor a current hrpi_pernontsprop gets none; the
            // hrpi_perserlen values above are still updated.
            if (!hasPending && sourceDy == null) {
                return;
            }
            BasedataHelper.setInitData(destDy);

            DynamicObjectCollection collection = new DynamicObjectCollection();
            collection.add(destDy);
            // This replaces any hrpi_pernontsprop entry already in the map, carrying its pending object over.
            saveOrUpdateMap.put("hrpi_pernontsprop", collection);
        }
    }

    /**
     * 冗余字段的变更，包含非特有人员基本信息中的headsculpture,name （name unique）
     * @param dbDy
     * @param entityName
     * @param saveOrUpdateMap
     */
    private void redundanceFieldChange(DynamicObject dbDy, String entityName, Map<String,
        DynamicObjectCollection> saveOrUpdateMap) {
        // Acts only for hrpi_pernontsprop and hspm_ermanfile, and headsculpture is compared only
        // for the former. A name change updates hrpi_person's name, plus headsculpture when that
        // changed too, and the name on the person's hspm_ermanfile records; a picture change alone
        // updates hrpi_person only.
        Set<String> redEntitySet=new HashSet<>(16);
        redEntitySet.add("hrpi_pernontsprop");//非特有人员
        redEntitySet.add("hspm_ermanfile");//花名册
        if(!redEntitySet.contains(entityName)){
            return;
        }
        boolean changePic=false;
        DynamicObject dataEntity = getModel().getDataEntity();

        if ("hrpi_pernontsprop".equalsIgnoreCase(entityName)) {
            changePic = fieldIsChange(dbDy, entityName, dataEntity, "headsculpture");
        }
        boolean changeName = fieldIsChange(dbDy, entityName, dataEntity, "name");

        if(changeName){
            List<String> updateList=new ArrayList<>(10);
            if(changePic){
                updateList.add("headsculpture");
            }
            updateList.add("name");
            putNewDyToMap("hrpi_person", entityName, updateList, saveOrUpdateMap);
            putNewDyToMap("hspm_ermanfile", entityName, Collections.singletonList("name"), saveOrUpdateMap);
        }else if(changePic){
            putNewDyToMap("hrpi_person", entityName, Collections.singletonList("headsculpture"), saveOrUpdateMap);
        }

    }

    /**
     * Replaces the map entry for entityName, even with an empty collection. For hspm_ermanfile,
     * every current record of the person with businessstatus 1 is updated: the one whose id equals
     * the erfileid param reuses the object already pending in the map, if any, so earlier page
     * edits are kept, and the rest get fresh copies. Other entities load the single current record
     * whose id equals the person param.
     */
    private void putNewDyToMap(String entityName, String pageEntityName , List<String> updateFields, Map<String, DynamicObjectCollection> saveOrUpdateMap) {
        DynamicObject pageDy=getModel().getDataEntity();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("person");
        Long id = HRJSONUtils.getLongValOfCustomParam(customParam);
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper(entityName);
        DynamicObjectCollection objectCollection = new DynamicObjectCollection();
        if("hspm_ermanfile".equals(entityName)){
            Long fileIdParam=HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("erfileid"));
            long fileId=fileIdParam==null?0L:fileIdParam;
            QFilter busFilter = new QFilter("businessstatus", "=", "1");
            DynamicObject[] dbDys = personHelper.loadDynamicObjectArray(initFilter("person", id, busFilter));
            if (dbDys != null && dbDys.length > 0) {
                DynamicObject dynamicObject = null;
                DynamicObjectCollection dynamicObjects = saveOrUpdateMap.get(entityName);
                if (dynamicObjects != null && dynamicObjects.size() > 0) {
                    dynamicObject = dynamicObjects.get(0);
                }
                for (DynamicObject dbFileDy : dbDys) {
                    if (dynamicObject != null &&fileId != 0L&&dbFileDy.getLong("id")==fileId){
                        for(String updateField:updateFields){
                            dynamicObject.set(updateField, pageDy.get(pageEntityName + "-" + updateField));
                        }
                        logger.info("putNewDyToMapHandleFile");
                        objectCollection.add(dynamicObject);
                    } else {
                       buildSingleDy(pageEntityName, updateFields, pageDy, objectCollection, dbFileDy, personHelper);
                    }
                }
            }
        } else {
            DynamicObject dbDy = personHelper.loadDynamicObject(initFilter("id", id, null));
            buildSingleDy(pageEntityName, updateFields, pageDy, objectCollection, dbDy, personHelper);
        }
        saveOrUpdateMap.put(entityName, objectCollection);
    }

    /**
     * A null record adds nothing. Otherwise a fresh copy gets each listed field from the page's
     * prefixed field and is initialized before being added.
     */
    private void buildSingleDy(String pageEntityName, List<String> updateFields, DynamicObject pageDy, DynamicObjectCollection objectCollection, DynamicObject dbFileDy, HRBaseServiceHelper personHelper) {
        if(dbFileDy==null){
            return;
        }
        DynamicObject mulDbDy = personHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(dbFileDy, mulDbDy);
        for(String updateField:updateFields){
            mulDbDy.set(updateField, pageDy.get(pageEntityName + "-" + updateField));
        }
        BasedataHelper.setInitData(mulDbDy);
        objectCollection.add(mulDbDy);
    }

    /**
     * 校验内容是否变更
     * @param dbDy
     * @param entityName
     * @param dataEntity
     * @param changeField
     * @return
     */
    private boolean fieldIsChange(DynamicObject dbDy, String entityName, DynamicObject dataEntity, String changeField) {
        // Compares string forms. True only when the page has the prefixed property and its value
        // is non-empty and differs: a page name Li against a stored Lee is a change, and an
        // emptied page value is not.
        boolean change=false;
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        String propertyName = entityName + "-" + changeField;
        if (properties.containsKey(propertyName)) {
            String picField = dataEntity.getString(propertyName);
            String picDbField = dbDy.getString(changeField);
            if (HRStringUtils.isNotEmpty(picField) && !picField.equals(picDbField)) {
               change=true;
            }
        }
        return change;
    }

    /**
     * Current version and datastatus 1, plus field = id; busFilter, when given, is joined to the
     * id filter with and.
     */
    private QFilter[] initFilter(String field, Long id, QFilter busFilter) {
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        QFilter idFilter = new QFilter(field, "=", id);
        if(busFilter!=null){
            idFilter.and(busFilter);
        }
        return new QFilter[] {qFilter, statusFilter, idFilter};
    }


    /**
     * 调整开始日期和结束日期 -> 开始日期小于当前系统日期，结束日期也小于当前系统日期
     *
     * @param propertyChangedArgs
     */
    protected void dateChanged(PropertyChangedArgs propertyChangedArgs) {
        // Only the first change entry is read, and a null value is ignored. A start date must be
        // before HspmDateUtils.getMidnight() and before enddate; an end date must be before that
        // midnight value and after startdate. Equal dates fail, as before is strict. A failure
        // records the tip time and shows a tip, but the new value stays.
        String fieldKey = propertyChangedArgs.getProperty().getName();
        Object newValue = propertyChangedArgs.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            return;
        }

        switch (fieldKey) {
            case "startdate":
                if (!((Date)newValue).before(HspmDateUtils.getMidnight())) {
                    cacheTipTime();
                    this.getView().showTipNotification(ResManager.loadKDString("开始日期应早于当前日期。","AbstractFormDrawEdit_12","hr-hspm-formplugin",new Object[0]));
                    return;
                }
                Date endDate = getDateIfExist("enddate");
                if (endDate != null && !((Date)newValue).before(endDate)) {
                    cacheTipTime();
                    this.getView().showTipNotification(ResManager.loadKDString("开始日期应早于结束日期。","AbstractFormDrawEdit_13","hr-hspm-formplugin",new Object[0]));
                    return;
                }
                break;
            case "enddate":
                if (!((Date)newValue).before(HspmDateUtils.getMidnight())) {
                    cacheTipTime();
                    this.getView().showTipNotification(ResManager.loadKDString("结束日期应早于当前日期。","AbstractFormDrawEdit_14","hr-hspm-formplugin",new Object[0]));
                    return;
                }
                Date startDate = getDateIfExist("startdate");
                if (startDate != null && !startDate.before((Date)newValue)) {
                    cacheTipTime();
                    this.getView().showTipNotification(ResManager.loadKDString("开始日期应早于结束日期。","AbstractFormDrawEdit_13","hr-hspm-formplugin",new Object[0]));
                    return;
                }
                break;
            default:break;
        }
    }

    /**
     * 校验开始结束日期
     */
    protected boolean validateStartEndDate( ) {
        // Checks the start date, the end date, then their order, returning false at the first
        // failure. Tips are shown only when none was shown within the last second, so a tip just
        // raised by dateChanged is not repeated; the result is false either way.
        Date startDate = getDateIfExist("startdate");
        Date endDate = getDateIfExist("enddate");
        boolean isTip = this.checkTipTime();
        if (startDate != null && !startDate.before(HspmDateUtils.getMidnight())) {
            if(isTip) {
                this.getView().showTipNotification(ResManager.loadKDString("开始日期应早于当前日期。","AbstractFormDrawEdit_12","hr-hspm-formplugin",new Object[0]));
            }
            return false;
        }

        if (endDate != null && !endDate.before(HspmDateUtils.getMidnight())) {
            if(isTip) {
                this.getView().showTipNotification(ResManager.loadKDString("结束日期应早于当前日期。","AbstractFormDrawEdit_14","hr-hspm-formplugin",new Object[0]));
            }
            return false;
        }

        if (startDate != null && endDate != null && !startDate.before(endDate)) {
            if(isTip) {
                this.getView().showTipNotification(ResManager.loadKDString("开始日期应早于结束日期。","AbstractFormDrawEdit_13","hr-hspm-formplugin",new Object[0]));
            }
            return false;
        }
        return true;
    }

    /**
     * 校验开始结束日期
     * @param before 如开始日期
     * @param after  如结束日期
     * @param isTip  是否进行提示
     * @return
     */
    protected boolean validDate(Date before, Date after, boolean isTip, String tipString ) {
        // True when either date is null; equal dates fail. With isTip, the time is recorded before
        // tipString is shown, which suppresses validateStartEndDate's tips for a second.
        if (before != null && after!= null && !before.before(after)) {
            if(isTip) {
                this.cacheTipTime();
                this.getView().showTipNotification(tipString);
            }
            return false;
        }
        return true;
    }

    /**
     * Looks the key up in the model type's field map, so on cross-entity forms the prefixed name
     * must be given in full.
     */
    protected boolean isFieldExist(String key){
        return getModel().getDataEntityType().getAllFields().containsKey(key) ? true : false;
    }

    /**
     * These getters return null for a field the form lacks instead of failing, so optional fields
     * can be read the same way.
     */
    protected Date getDateIfExist(String key){
        return isFieldExist(key) ? getModel().getDataEntity().getDate(key) : null;
    }

    protected Integer getIntegerIfExist(String key){
        return isFieldExist(key) ? getModel().getDataEntity().getInt(key) : null;
    }

    protected BigDecimal getBigDecimalIfExist(String key){
        return isFieldExist(key) ? getModel().getDataEntity().getBigDecimal(key) : null;
    }

    /**
     * Stores the current time in milliseconds under dateTipTime, which checkTipTime reads.
     */
    protected void cacheTipTime(){
        this.getPageCache().put("dateTipTime", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * True when no tip was recorded or the last one is over 1000 ms old: after a tip at time t, a
     * check at t+800 gives false and one at t+1500 gives true.
     */
    protected boolean checkTipTime(){
        String dateTipTime = this.getPageCache().get("dateTipTime");
        return HRStringUtils.isEmpty(dateTipTime) || System.currentTimeMillis() - Long.parseLong(dateTipTime) > 1000L;
    }

    /**
     * 保存按钮的通用处理：按 cus_status 新增（cus_addnew）或修改（cus_edit）页签映射实体的数据，保存成功后保存附件
     * @param evt
     */
    protected void commonSaveClickEvent(EventObject evt) {
        // Only btnsave acts, and only for cus_status cus_addnew or cus_edit; other statuses do
        // nothing. An add passes the new id, read from data[0].ids[0] of the result, as the record
        // key for attachments; an edit passes the pkid param. Both paths close the view and save
        // attachments only when isSuccess accepts the result.
        Control source = (Control) evt.getSource();
        if (!"btnsave".equals(source.getKey())) {
            return;
        }
        String status = (String) getView().getFormShowParameter().getCustomParam("cus_status");
        String formId = getPageMappingFormId();
        if ("cus_addnew".equals(status)) {
            Map<String, Object> result = addAttachData(formId, getView(), getModel().getDataEntity(), true);
            if (AttacheHandlerService.isSuccess(result)) {
                Long newId = (Long) ((List) ((HashMap) ((List) result.get("data")).get(0)).get("ids")).get(0);
                successAfterSave(newId, result, getAttachmentKey(), formId);
            }
        } else if ("cus_edit".equals(status)) {
            Map<String, Object> result = updateAttachData(formId, getView(), true, null);
            if (AttacheHandlerService.isSuccess(result)) {
                successAfterSave(getView().getFormShowParameter().getCustomParam("pkid"), result, getAttachmentKey(), formId);
            }
        }
    }

    /**
     * 页签映射的实体（页面参数 params 的 mappingFormid）
     * @return
     */
    protected String getPageMappingFormId() {
        return ParamAnalysisUtil.getMappingFormId(ParamAnalysisUtil.getParams(getView().getFormShowParameter()));
    }

    /**
     * 附件面板的标识
     * @return
     */
    protected String getAttachmentKey() {
        // The same key that setAttachment caches under and that saveAttachments always sends.
        return "attachmentpanelap_std";
    }

    protected Object getModelVal(String key) {
        return getModel().getValue(key);
    }

    protected void setModelVal(String key, Object value) {
        getModel().setValue(key, value);
    }

    protected void setModelEmptyVal(String key) {
        getModel().setValue(key, null);
    }

}
