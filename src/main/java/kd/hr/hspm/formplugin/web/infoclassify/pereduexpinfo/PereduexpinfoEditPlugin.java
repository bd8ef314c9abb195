/*
 * Drives the edit form for one person's education experience, including a dynamic set of
 * education-certificate panels. preOpenForm builds the certificate-type field definitions and
 * stores them as JSON custom parameters. getEntityType, loadCustomControlMetas, onGetControl and
 * createControlIndex read those parameters to add properties, layout and runtime controls for each
 * type. Two page-cache maps carry state between events: "advconap_" holds which certificate panels
 * are active, and "attachment_" holds which saved attachment uids are queued for removal.
 * beforeBindData resets both maps, afterBindData and the dialog callbacks fill them, and
 * beforeDoOperation plus saveOrUpdateAfterDoOperation turn them into operatetype values,
 * attachment uploads and removals on save.
 */
package kd.hr.hspm.formplugin.web.infoclassify.pereduexpinfo;

import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.ehcache.syncstatus.MemoryCacheSyncStatusMange;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.domian.service.infoclassify.IPereduexpinfoService;
import kd.sdk.hr.hspm.common.constants.HspmCommonConstants;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.dto.PereduexpcertDynDto;
import kd.sdk.hr.hspm.common.enums.PereduexpinfoFieldEnum;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.hr.hspm.formplugin.web.infoclassify.basic.InfoClassifyEditPlugin;
import kd.hr.hspm.formplugin.web.schedule.utils.DynamicPanelUtils;
import kd.hr.hspm.formplugin.web.schedule.utils.TemplateEditUtils;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.ext.service.edu.cert.EduCertExtHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 教育经历编辑插件
 */
public class PereduexpinfoEditPlugin extends InfoClassifyEditPlugin implements AfterF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(PereduexpinfoEditPlugin.class);
    /**
     * 添加教育证件类型label
     */
    private static final String LABEL_HREFADDCERT = "hrefaddcert";

    /**
     * 教育证件分页
     */
    private static final String TBMAIN_PEREDUEXPCERT = "tbmain_pereduexpcert";

    /**
     * 添加教育证件按钮
     */
    private static final String BTN_ADDCERT = "btnaddcert";

    /**
     * 教育证件信息panel
     */
    private static final String FLEXPANEL_PEREDUEXPCERT = "flexpanel_pereduexpcert";

    /**
     * 是否维护教育证件信息提示标签
     */
    private static final String PERCRETIPS = "percretips";

    /**
     * 选择教育证件类型回调
     */
    private static final String CHOOSEEDUCERTTYPE_CLOSECALLBACK = "chooseEducerttypeCloseCallBack";

    /**
     * 选择教育证件类型与附件回调
     */
    private static final String CHOOSEEDUATTACH_CLOSECALLBACK = "chooseEduattachCloseCallBack";

    /**
     * 附件字段由程序赋值的标识前缀
     */
    private static final String PREFIX_EDITATTACHMENTFIELDSET = "editAttachmentFieldSet_";

    /**
     * 教育证件信息动态列表参数
     */
    private static final String PEREDUEXPCERT_DYN_LIST = "PEREDUEXPCERT_DYN_LIST";

    /**
     * 所有字段参数
     */
    private static final String ALL_FIELDS = "allFields";

    /**
     * 教育证件信息动态列表类型参数
     */
    private static final String PEREDUEXPCERT_TYPE_LIST = "PEREDUEXPCERT_TYPE_LIST";

    /**
     * 文件服务器附件路径
     */
    private static final String ATTACH_FILE_POSITION = "/download.do?path=/";

    /**
     * 文件服务器附件路径分隔符
     */
    private static final String ATTACH_FILE_PATH_REG = "path=/";

    /**
     * Backend service used to load the experience record, look up per-type certificate records,
     * count a person's existing records and remove attachments.
     */
    private final IPereduexpinfoService pereduexpinfoService = IPereduexpinfoService.getInstance();
    /**
     * 教育经历信息动态列表帮助类
     */
    private final PereduexpcertDynHelper pereduexpcertDynHelper = new PereduexpcertDynHelper();

    /**
     * 教育经历信息ocr帮助类
     */
    private final PereduexpinfoOcrHelper pereduexpinfoOcrHelper = new PereduexpinfoOcrHelper();

    /**
     * Runs before the form opens. It builds every certificate type's DTO from an empty seed list,
     * lets the extension point replace field lists, and publishes three custom parameters that
     * later lifecycle events depend on.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        //教育证件类型信息
        List<PereduexpcertDynDto> pereduexpcertDynDtos = pereduexpcertDynHelper.buildPereduexpcertDynList(Lists.newArrayList());
        //根据扩展服务重置教育证件字段信息
        resetFieldDtoWithReplacePoint(pereduexpcertDynDtos);
        // When no certificate types exist, none of the three parameters is set. Every later method
        // that reads them returns early, so the form shows no dynamic certificate panels.
        if (!pereduexpcertDynDtos.isEmpty()) {
            //将教育证件信息列表序列化后传递给前端页面
            args.getFormShowParameter().setCustomParam(PEREDUEXPCERT_DYN_LIST, SerializationUtils.toJsonString(pereduexpcertDynDtos));

            //所有字段的基础数据
            List<DrawFormFieldDto> drawFormFields = pereduexpcertDynHelper.getAllFieldsByDrawFormFieldDto(pereduexpcertDynDtos);

            // 将所有字段以json数组形式传递给前端用于创建动态实体、生成模板、生成面板
            args.getFormShowParameter().setCustomParam(ALL_FIELDS, SerializationUtils.toJsonString(drawFormFields));

            // Only the type ids are stored here. checkCerttype later uses this snapshot to reject
            // types added after the form opened.
            List<Long> certtypeList = pereduexpcertDynDtos.stream().map(PereduexpcertDynDto::getCerttype).collect(Collectors.toList());
            args.getFormShowParameter().setCustomParam(PEREDUEXPCERT_TYPE_LIST, SerializationUtils.toJsonString(certtypeList));
        }
    }

    /**
     * 根据扩展服务返回的字段信息重置教育证件字段列表
     * @param pereduexpcertDynDtos pereduexpcertDynDtos
     */
    private void resetFieldDtoWithReplacePoint(List<PereduexpcertDynDto> pereduexpcertDynDtos) {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so each DTO must carry
        // a distinct certificate type id.
        Map<Long, List<DrawFormFieldDto>> certIdVsDtoListMap = pereduexpcertDynDtos.stream().
                collect(Collectors.toMap(dyn -> dyn.getCerttype(), dyn -> dyn.getCertFieldList()));
        // The extension helper receives "0" and the type-to-fields map, and returns a map with the
        // same kind of keys.
        Map<Long, List<DrawFormFieldDto>> resultCertIdVsDtoListMap = EduCertExtHelper.getEduCertDto("0", certIdVsDtoListMap);

        for (PereduexpcertDynDto pereduexpcertDynDto : pereduexpcertDynDtos) {
            long certtype = pereduexpcertDynDto.getCerttype();
            List<DrawFormFieldDto> drawFormFieldDtoList = resultCertIdVsDtoListMap.get(certtype);

            // An empty or missing replacement keeps the DTO's original field list. Only a
            // non-empty list from the extension overrides it.
            if (!CollectionUtils.isEmpty(drawFormFieldDtoList)) {
                pereduexpcertDynDto.setCertFieldList(drawFormFieldDtoList);
            }
        }
    }

    /**
     * Adds the certificate panels' runtime metadata to the client layout under the container key
     * "flexpanel_pereduexpcertdy". createControlIndex and beforeBindData look up that same key.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        String pereduexpcertDynDtoStr = (String) formShowParameter.getCustomParam(PEREDUEXPCERT_DYN_LIST);
        if (HRStringUtils.isEmpty(pereduexpcertDynDtoStr)) {
            return;
        }
        //加载教育证件分组panel
        FlexPanelAp flexPanelAp = pereduexpcertDynHelper.loadMetas(pereduexpcertDynDtoStr, formShowParameter);
        // Holds only the container id and the generated child items. This is the shape
        // args.getItems() takes for a custom control patch.
        Map<String, Object> flexMap = new HashMap<>(2);
        flexMap.put("id", "flexpanel_pereduexpcertdy");
        flexMap.put("items", flexPanelAp.createControl().get("items"));
        args.getItems().add(flexMap);
    }

    /**
     * Extends the form's entity type with one property per dynamic certificate field. Without this
     * step, model.set on keys such as "number_1030" or "attachment_1030" would have no property to
     * write.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        super.getEntityType(args);
        String allFields = (String) this.getView().getFormShowParameter().getCustomParam(ALL_FIELDS);

        if (HRStringUtils.isEmpty(allFields)) {
            return;
        }
        List<Map<String, Object>> fieldMapList = SerializationUtils.fromJsonString(allFields, List.class);
        List<DrawFormFieldDto> drawFormFields = pereduexpcertDynHelper.getAllFields(fieldMapList);

        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // Cloning keeps the original type untouched. All registrations below go onto the copy,
            // which becomes the new entity type at the end.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode(this.getClass().getSimpleName(), exp.getMessage()));
        }

        // The existing "attachment_temp" property serves as a template. Every dynamic attachment
        // field is cloned from it.
        DynamicProperty attachmentTemp = newMainType.getProperty("attachment_temp");

        drawFormFields.stream().filter(drawFormField -> HRStringUtils.equals(drawFormField.getClassSimpleName(), "AttachmentProp")).forEach(drawFormField -> {
            try {
                // For a field named "attachment_1030", the clone and its collection item type are
                // both renamed "attachment_1030". Accepted file extensions are limited to jpg,
                // png, jpeg and pdf. The property is then registered as a collection property.
                AttachmentProp cloneAttachmentProp = (AttachmentProp) attachmentTemp.clone();
                cloneAttachmentProp.setName(drawFormField.getField());
                cloneAttachmentProp.setExtendName(".jpg,.png,.jpeg,.pdf");
                DynamicObjectType dynamicCollectionItemPropertyType = cloneAttachmentProp.getDynamicCollectionItemPropertyType();
                dynamicCollectionItemPropertyType.setName(drawFormField.getField());
                dynamicCollectionItemPropertyType.setExtendName(drawFormField.getField());

                newMainType.registerCollectionProperty(cloneAttachmentProp);
            } catch (CloneNotSupportedException exp) {
                throw new KDException(exp, new ErrorCode(this.getClass().getSimpleName(), exp.getMessage()));
            }
        });

        // The whole field list, attachments included, is passed on here for the remaining dynamic
        // properties.
        DynamicPanelUtils.registDynamicProps(newMainType, drawFormFields);
        args.setNewEntityType(newMainType);
    }

    /**
     * Supplies runtime controls for the dynamic keys, which the form metadata does not declare.
     * Attachment fields get an AttachmentEdit, other fields are built by TemplateEditUtils, and
     * "deletecert_" keys get a clickable label.
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String allFields = (String) this.getView().getFormShowParameter().getCustomParam(ALL_FIELDS);

        if (HRStringUtils.isEmpty(allFields)) {
            return;
        }
        List<Map<String, Object>> fieldMapList = SerializationUtils.fromJsonString(allFields, List.class);
        List<DrawFormFieldDto> drawFormFields = pereduexpcertDynHelper.getAllFields(fieldMapList);

        // The field name is lowercased with Locale.ROOT before comparing, so a field "Number_1030"
        // matches the control key "number_1030".
        drawFormFields.stream().filter(field -> HRStringUtils.equals(field.getField().toLowerCase(Locale.ROOT), args.getKey())).forEach(field -> {
            if (HRStringUtils.equals(field.getClassSimpleName(), "AttachmentProp")) {
                AttachmentEdit attachmentField = new AttachmentEdit();
                attachmentField.setKey(field.getField());
                attachmentField.setDisplayProp("name");
                attachmentField.setEditSearchProp("name");
                attachmentField.setView(this.getView());
                args.setControl(attachmentField);
            } else {
                // The DTO is set on TemplateEditUtils.DRAWFIELD_TL before addGetControl is called
                // with the field's class name and key.
                TemplateEditUtils.DRAWFIELD_TL.set(field);
                TemplateEditUtils.addGetControl(field.getClassSimpleName(), field.getField(), args, this);
            }
        });

        // Delete labels are created on demand and given this plugin as click listener. click()
        // then hides the matching certificate panel.
        if (args.getKey().contains("deletecert_")) {
            args.setControl(TemplateEditUtils.getLabel(args.getKey(), this));
            Label label = (Label) args.getControl();
            label.addClickListener(this);
        }
    }

    /**
     * New records also need the dynamic controls indexed, since loadData builds no entity for
     * ADDNEW.
     */
    @Override
    public void afterCreateNewData(EventObject args) {
        super.afterCreateNewData(args);
        //创建字段索引
        createControlIndex(this.getView());
    }

    /**
     * The toolbar item listener routes the add-certificate button to itemClick. The label listener
     * routes "hrefaddcert" to click.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        //控件监听事件
        addItemClickListeners(TBMAIN_PEREDUEXPCERT);
        //添加证件类型标签监听事件
        Label hrefaddcertLabel = (Label) this.getView().getControl(LABEL_HREFADDCERT);
        // The cast and call assume the form metadata contains the "hrefaddcert" label control.
        hrefaddcertLabel.addClickListener(this);
    }

    @Override
    public void loadData(LoadDataEventArgs args) {
        super.loadData(args);
        BillView view = (BillView) this.getView();
        //构造教育经历实体
        if (view.getStatus() != OperationStatus.ADDNEW) {
            // For any status other than ADDNEW, the data entity is built by the service from the
            // primary key instead of the default loader. The model's entity type already includes
            // the dynamic properties, so the service can fill certificate fields too.
            Long pkId = (Long) args.getPkId();
            DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
            //加载教育信息数据
            pereduexpinfoService.getPereduexpinfoAndSetValue(pkId, dataEntity);
            // The id is written after the service call, so the entity carries the requested
            // primary key whatever the service set.
            dataEntity.set("id", pkId);
            args.setDataEntity(dataEntity);
        }
    }

    /**
     * Same indexing as afterCreateNewData, covering records opened for view or edit.
     */
    @Override
    public void afterLoadData(EventObject args) {
        super.afterLoadData(args);
        //创建字段索引
        createControlIndex(this.getView());
    }

    /**
     * 创建字段索引
     */
    private void createControlIndex(IFormView formView) {
        // Rebuilds the certificate panels from the serialized DTO list and appends their runtime
        // controls to "flexpanel_pereduexpcertdy". It then registers them with the view so
        // getControl can find them. It runs after both create and load, so every status gets the
        // index.
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        String pereduexpcertDynDtoStr = (String) formShowParameter.getCustomParam(PEREDUEXPCERT_DYN_LIST);
        if (HRStringUtils.isEmpty(pereduexpcertDynDtoStr)) {
            return;
        }
        //加载教育证件分组panel
        FlexPanelAp flexPanelAp = pereduexpcertDynHelper.loadMetas(pereduexpcertDynDtoStr, formShowParameter);
        Container fldPanel = (Container) formView.getControl("flexpanel_pereduexpcertdy");
        // Items are appended rather than replaced, so each call adds a fresh set of built controls
        // to the container.
        fldPanel.getItems().addAll(((Container) flexPanelAp.buildRuntimeControl()).getItems());
        //为动态添加的控件创建索引
        formView.createControlIndex(fldPanel.getItems());
    }

    /**
     * Resets certificate state before binding: it hides every certificate panel and clears both
     * page-cache maps. afterBindData then shows only the panels that have saved records.
     */
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        BillView view = (BillView) this.getView();
        //教育证件维护提示
        pereduexpinfoOcrHelper.initOcrTipsFlex(view);

        //隐藏教育证件信息面板
        Container container = (Container) this.getView().getControl("flexpanel_pereduexpcertdy");
        // Only Container children are treated as certificate panels. Each key must hold the type
        // id after its first underscore, as in "advconap_1030".
        List<Control> items = container.getItems();
        for (Control item : items) {
            if (item instanceof Container) {
                // For "advconap_1030", index 1 of the split is "1030". hideAdvconap also removes
                // the required-input flag for that panel.
                String educerttypeIdStr = item.getKey().split("_")[1];
                hideAdvconap(educerttypeIdStr);
            }
        }

        // Both maps restart empty on every bind. Marks from an earlier bind of the same page are
        // dropped.
        initAdvconapCert();
        initRemoveAttachment();
    }

    /**
     * Restores the saved state for a record. It sets school-record editability, loads each saved
     * certificate's attachments into its field, and marks those types active. super.afterBindData
     * runs last, after all of this.
     */
    @Override
    public void afterBindData(EventObject event) {
        BillView view = (BillView) this.getView();
        OperationStatus operationStatus = view.getStatus();
        // ADDNEW skips certificate loading, because no certificate records exist yet for an
        // unsaved experience.
        if (operationStatus != OperationStatus.ADDNEW) {
            //获取教育经历实体对象
            DynamicObject dataEntity = this.getModel().getDataEntity();
            //获取教育经历id
            Long pkId = (Long) dataEntity.getPkValue();
            //如果是修改
            if (operationStatus == OperationStatus.EDIT) {
                //根据所选学校判断是否可编辑
                long graduateschoolId = dataEntity.getLong("graduateschool.id");
                // Only EDIT re-evaluates the school-record field. VIEW leaves it as loaded.
                setSchoolrecord(graduateschoolId);
            }
            //查看状态下，证件类型分页隐藏
            if (operationStatus == OperationStatus.VIEW) {
                // In VIEW status the certificate tab that holds the add button is hidden, so no
                // certificate types can be added.
                this.getView().setVisible(Boolean.FALSE, TBMAIN_PEREDUEXPCERT);
            }

            //根据教育经历id获取证件类型列表信息
            Map<Long, DynamicObject> pereduexpcertDyMap = pereduexpinfoService.queryMapPereduexpcert(pkId);
            // Keys are certificate type ids and values are the saved certificate records. An empty
            // map leaves all panels hidden and the tips label visible.
            if (!pereduexpcertDyMap.isEmpty()) {
                for (Map.Entry<Long, DynamicObject> entry : pereduexpcertDyMap.entrySet()) {
                    //教育证件类型
                    Long certtypeId = entry.getKey();

                    LOGGER.info("personBatchEduCert---{}", entry.getValue());
                    // getAttachments may rewrite long URLs into file paths before they are posted
                    // to the control.
                    List<Map<String, Object>> attachments = getAttachments(entry.getValue());
                    if (attachments != null && !attachments.isEmpty()) {
                        LOGGER.info("attachmentsBatchEduUrl---{}", attachments.get(0).get("url"));
                        //标记附件字段由程序赋值，不触发识别
                        getPageCache().put(PREFIX_EDITATTACHMENTFIELDSET + certtypeId, "1");
                        // The flag is set before the post back, because posting the attachments
                        // fires propertyChanged on "attachment_<id>". The flag makes that change
                        // skip OCR for data that is already saved.
                        setAttachmentField(certtypeId, attachments);
                    }

                    //展示证件类型面板
                    showAdvconap(certtypeId);
                    //存储证件类型标识
                    putAdvconapCert(certtypeId);
                }
                // With at least one saved certificate, the "maintain certificates" tip is hidden
                // and the view scrolls to the certificate panel.
                this.getView().setVisible(Boolean.FALSE, PERCRETIPS);
                this.getView().scrollIntoView(FLEXPANEL_PEREDUEXPCERT);
            }
        } else {
            //新增页面校外学校记录不可编辑
            this.getView().setEnable(Boolean.FALSE, "schoolrecord");
        }
        // super.afterBindData is deliberately called after the panels and attachments are set,
        // rather than first.
        super.afterBindData(event);
    }

    /**
     * 获取附件
     *
     * @param dy  教育经历证件
     * @return 附件
     */
    private List<Map<String, Object>> getAttachments(DynamicObject dy) {
        // Loads the saved certificate record's attachments from the "attachmentpanelap_std" panel.
        // Only URLs over 500 characters are rewritten, into a decoded file path with lastModified
        // cleared. Shorter URLs are returned unchanged.
        Long pereduexpcertId = (Long) dy.getPkValue();
        List<Map<String, Object>> attachments =  AttachmentServiceHelper.getAttachments(PereduexpinfoFieldEnum.HRPI_PEREDUEXPCERT.getFormKey(), pereduexpcertId, "attachmentpanelap_std", false);
        if (attachments != null && attachments.size() > 0) {
            attachments.forEach(
                    attach -> {
                        try {
                            String url = (String) attach.get("url");
                            if (HRStringUtils.isNotEmpty(url) && url.length() > 500) {
                                //置空上次修改时间，并将url换成文件路径
                                attach.put("lastModified", null);
                                // The URL is decoded twice: once here for the whole string, then
                                // again for the part after "path=". For example, "%252F" becomes
                                // "%2F" and then "/".
                                attach.put("url", getPathfromDownloadUrl(URLDecoder.decode(url, "UTF-8")));
                            }
                        } catch (IOException err) {
                            // A decoding failure is only logged. That attachment keeps whatever
                            // values it already had, and the others are still processed.
                            LOGGER.error("tranferError", err);
                        }
                    }
            );
        }
        return attachments;
    }

    private String getPathfromDownloadUrl(String url) throws IOException {
        // StringUtils.substringAfter returns an empty string when "path=" is absent. In that case
        // the decoded result is also empty.
        String path = StringUtils.substringAfter(url, "path=");
        return URLDecoder.decode(path, "UTF-8");
    }

    /**
     * 设置附件字段
     *
     * @param attachments 附件
     * @param certtypeId  证件类型id
     */
    private void setAttachmentField(Long certtypeId, List<Map<String, Object>> attachments) {
        // Puts the given attachments into the certificate's attachment control. Matching uids are
        // first deleted from the attachment base data via the helper, so posting them again does
        // not leave duplicate rows for the same uid.
        if (!attachments.isEmpty()) {
            //根据附件uid移除附件字段存储的附件
            Set<Object> uid = attachments.stream().map(att -> att.get("uid")).collect(Collectors.toSet());
            PereduexpcertDynHelper.BD_ATTACHMENT_HELPER.deleteByFilter(new QFilter[]{new QFilter("uid", "in", uid)});

            // The control key follows the "attachment_<typeId>" pattern registered in
            // getEntityType and created in onGetControl.
            AttachmentEdit attachmentEdit = (AttachmentEdit) this.getControl("attachment_" + certtypeId);
            // Passing -1, -1 to postBack is how the attachment list is pushed into the control
            // here.
            attachmentEdit.postBack(attachments, -1, -1);
        }
    }

    /**
     * 校外经历
     *
     * @param graduateschoolId 校外学校
     */
    private void setSchoolrecord(long graduateschoolId) {
        // Only the constant OTHER_SCHOOL_BOID enables schoolrecord. Any other school clears the
        // value first and then disables the field, so no stale text is kept.
        if (graduateschoolId == HspmCommonConstants.OTHER_SCHOOL_BOID) {
            this.getView().setEnable(Boolean.TRUE, "schoolrecord");
        } else {
            this.getModel().getDataEntity().set("schoolrecord", null);
            this.getView().setEnable(Boolean.FALSE, "schoolrecord");
        }
    }


    /**
     * Reacts to the school, highest-degree and person fields, plus any dynamic "attachment_<id>"
     * field. The switch and the attachment branch are independent, and all cases read only the
     * first entry of the change set.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity();

        Object oldValue = args.getChangeSet()[0].getOldValue();
        Object newValue = args.getChangeSet()[0].getNewValue();

        switch (key) {
            // A cleared school is handled like a non-other school: the value is cleared and the
            // field disabled. updateView then refreshes schoolrecord in both branches.
            case "graduateschool":
                DynamicObject graduateschoolDy = (DynamicObject) newValue;
                if (graduateschoolDy == null) {
                    this.getModel().getDataEntity().set("schoolrecord", null);
                    this.getView().setEnable(Boolean.FALSE, "schoolrecord");
                } else {
                    long graduateschoolId = graduateschoolDy.getLong("id");
                    setSchoolrecord(graduateschoolId);
                }
                this.getView().updateView("schoolrecord");
                break;
            case "ishighestdegree":
                // An empty new value shows nothing and returns, which also skips the attachment
                // branch below. Only the value "1" shows the tip.
                if(HRObjectUtils.isEmpty(newValue)){
                    return;
                }
                if(HRStringUtils.equals((String)newValue,"1")){
                    this.getView().showTipNotification(ResManager.loadKDString("本教育经历将成为最高学历。", "PereduexpinfoEditPlugin_3", "hr-hspm-formplugin", new Object[0]));
                }
                break;
            case "person":
                DynamicObject personDy = (DynamicObject) newValue;
                // Setting a person sets the highest-degree default: "1" when the service count of
                // that person's existing records is 0, and cleared otherwise. A null person
                // returns immediately.
                if (personDy == null) {
                    return;
                }
                //当前员工是否录入了教育信息
                int count = pereduexpinfoService.queryExistsByPersonId(personDy.getLong("id"));
                //无相关记录
                if (count == 0) {
                    //赋值为是
                    dataEntity.set("ishighestdegree", "1");
                } else {
                    dataEntity.set("ishighestdegree", null);
                }
                this.getView().updateView("ishighestdegree");
                break;
            default:
                break;
        }

        // Handles dynamic attachment fields. For "attachment_1030", Long.parseLong of split index
        // 1 gives 1030. Any other key containing "attachment_" must also have a numeric second
        // segment.
        if (key.contains("attachment_")) {
            long educerttypeId = Long.parseLong(key.split("_")[1]);
            DynamicObjectCollection attachmentOldValue = (DynamicObjectCollection) oldValue;
            // When an attachment is replaced, the old first attachment's uid is queued for
            // removal. This happens only if a saved certificate record exists, and operatetype is
            // left unchanged because the flag is false.
            if (!(HRObjectUtils.isEmpty(attachmentOldValue) || attachmentOldValue.isEmpty())) {
                DynamicObject attachmentOldDy = attachmentOldValue.get(0).getDynamicObject("fbasedataid");
                //记录已保存证件中被替换的附件
                removeEducerttypeAttachment(dataEntity, educerttypeId, attachmentOldDy.getString("uid"), false);
            }
            // A cleared field returns here, so no OCR runs for a removal.
            DynamicObjectCollection attachmentValue = (DynamicObjectCollection) newValue;
            if (attachmentValue == null || attachmentValue.isEmpty()) {
                return;
            }
            String editAttachmentFieldFlag = getPageCache().get(PREFIX_EDITATTACHMENTFIELDSET + educerttypeId);
            // A "1" flag means the code itself just set this field. The flag is consumed so the
            // next user upload is recognized again.
            if (HRStringUtils.isNotEmpty(editAttachmentFieldFlag) && HRStringUtils.equals(editAttachmentFieldFlag, "1")) {
                getPageCache().remove(PREFIX_EDITATTACHMENTFIELDSET + educerttypeId);
                return;
            }
            // Only the first attachment's URL is sent to OCR, which fills the certificate fields
            // of that panel.
            DynamicObject attachmentDy = attachmentValue.get(0).getDynamicObject("fbasedataid");
            //根据附件url识别证件信息
            pereduexpinfoOcrHelper.setOCRValue(this.getView(), educerttypeId, attachmentDy.getString("url"));
        }
    }

    /**
     * Adds the college table "hbss_college" to the list returned by the parent class.
     */
    @Override
    protected List<String> getHisBaseDataEntityList() {
        //在原有的基础上加上学校信息表
        List<String> hisBaseDataEntityList = super.getHisBaseDataEntityList();
        hisBaseDataEntityList.add("hbss_college");
        return hisBaseDataEntityList;
    }

    /**
     * Handles two kinds of clicks. The add label opens the certificate-with-attachment dialog,
     * listing which types already have files. A "deletecert_<id>" label hides that panel, clears
     * its values and attachment, and marks the type "0".
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (HRStringUtils.equals(LABEL_HREFADDCERT, key)) {
            //获取已经存在附件的教育证件类型列表
            Set<String> educerttypeIdSet = hasAttachmentEducerttypeIdSet(dataEntity);
            //添加教育证件标签
            FormShowParameter showParameter = openEducerttypeAttachForm(educerttypeIdSet);
            this.getView().showForm(showParameter);
        } else if (key.contains("deletecert_")) {
            // For "deletecert_1030", index 1 of the split is "1030". That id drives the hide,
            // clear and unmark steps below.
            LOGGER.info("PereduexpinfoEditPlugin#click key: {}", key);
            String educerttypeIdStr = key.split("_")[1];
            //隐藏教育证件面板
            hideAdvconap(educerttypeIdStr);
            //清空教育证件面板的值
            cleanAdvconapValue(Long.parseLong(educerttypeIdStr));
            //移除教育证件
            removeAdvconapCert(educerttypeIdStr);
            // checkAdvconapCert is true when no type is still marked "1". The tips label reappears
            // once the last certificate is removed.
            this.getView().setVisible(checkAdvconapCert(), PERCRETIPS);
        }
    }

    /**
     * 获取已经存在附件的教育证件类型列表
     *
     * @param dataEntity 实体
     * @return 已经存在附件的教育证件类型列表
     */
    private Set<String> hasAttachmentEducerttypeIdSet(DynamicObject dataEntity) {
        // Collects the ids of active ("1") certificate types whose attachment field is non-empty.
        // Removed ("0") types are ignored, and an empty map gives an empty set.
        Map<String, Object> advconapCertMap = SerializationUtils.fromJsonString(getPageCache().get("advconap_"), Map.class);
        Set<String> educerttypeIdSet = new HashSet<>();
        if (!advconapCertMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : advconapCertMap.entrySet()) {
                String itemKey = entry.getKey();
                String operatetype = (String) entry.getValue();
                if (HRStringUtils.equals(operatetype, "1")) {
                    String educerttypeIdStr = itemKey.split("_")[1];
                    DynamicObjectCollection attachmentfield = dataEntity.getDynamicObjectCollection("attachment_" + educerttypeIdStr);
                    if (!attachmentfield.isEmpty()) {
                        educerttypeIdSet.add(educerttypeIdStr);
                    }
                }
            }
        }
        return educerttypeIdSet;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_ADDCERT.equals(itemKey)) {
            //添加教育证件标签
            ListShowParameter showParameter = openEducerttypeForm();
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 添加教育证件类型与附件页面
     *
     * @return 教育证件类型与附件页面参数
     */
    public FormShowParameter openEducerttypeAttachForm(Set<String> educerttypeIdSet) {
        // Builds the modal "hspm_eduattach" dialog, passing the already-attached type ids as JSON
        // under "hasAttachEducerttype". Its close is routed to closedCallBack under
        // CHOOSEEDUATTACH_CLOSECALLBACK.
        FormShowParameter showParameter = new FormShowParameter();
        // 设置弹出页面的表单标识
        showParameter.setFormId("hspm_eduattach");
        //已经有附件的教育证件类型
        showParameter.setCustomParam("hasAttachEducerttype", SerializationUtils.toJsonString(educerttypeIdSet));
        // 设置关闭回调
        showParameter.setCloseCallBack(new CloseCallBack(this, CHOOSEEDUATTACH_CLOSECALLBACK));
        //有新增页面权限就可以编辑
        showParameter.setHasRight(true);

        //设置弹窗大小
        OpenStyle style = getOpenStyle();
        // Both dialogs share the 880 by 600 modal style from getOpenStyle.
        showParameter.setOpenStyle(style);
        return showParameter;
    }

    /**
     * 添加教育证件类型页面
     *
     * @return 教育证件类型页面参数
     */
    public ListShowParameter openEducerttypeForm() {
        // Builds a multi-select lookup list over "hbss_educerttype". The selection returns to
        // closedCallBack under CHOOSEEDUCERTTYPE_CLOSECALLBACK.
        ListShowParameter showParameter = new ListShowParameter();
        // 设置单据标识
        showParameter.setBillFormId("hbss_educerttype");
        // 设置列表标识
        showParameter.setFormId("bos_listf7");
        // 设置多选
        showParameter.setMultiSelect(true);
        //不限于只展示已审核的数据
        showParameter.setShowApproved(false);
        // Opens the list in lookup mode, so the selected rows are returned to the caller rather
        // than opened.
        showParameter.setLookUp(true);

        //不显示默认的标题
        showParameter.setShowTitle(false);
        // 设置关闭回调
        showParameter.setCloseCallBack(new CloseCallBack(this, CHOOSEEDUCERTTYPE_CLOSECALLBACK));
        //有新增页面权限就可以编辑
        showParameter.setHasRight(true);

        //列表过滤条件
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        // Only rows with enable "1" and status "C" are listed. setShowApproved(false) lifts the
        // default approved-only filter, and these two filters apply instead.
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));

        //设置弹窗大小
        OpenStyle style = getOpenStyle();
        showParameter.setOpenStyle(style);
        return showParameter;
    }

    /**
     * Builds a new style object on each call, so each dialog gets its own OpenStyle.
     */
    private OpenStyle getOpenStyle() {
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("880px");
        cssValue.setHeight("600px");
        style.setInlineStyleCss(cssValue);
        //设置弹出形式
        style.setShowType(ShowType.Modal);
        return style;
    }


    /**
     * Handles the two dialog callbacks. Both first validate every chosen type against
     * PEREDUEXPCERT_TYPE_LIST, and a single unknown type aborts the whole batch before any panel
     * changes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (CHOOSEEDUCERTTYPE_CLOSECALLBACK.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (HRObjectUtils.isEmpty(returnData)) {
                return;
            }
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            List<String> existsEducerttypeList = new ArrayList<>();
            // The separate validation pass means a selection of, say, 1030 plus an unknown type
            // changes nothing. checkCerttype has already shown the error notification.
            for (ListSelectedRow row : selectedRows) {
                Long educerttypeId = (Long) row.getPrimaryKeyValue();
                //校验选择教育证件类型未发生变化
                if (!checkCerttype(educerttypeId)) {
                    LOGGER.info("PereduexpinfoEditPlugin#closedCallBack CHOOSEEDUCERTTYPE_CLOSECALLBACK educerttypeId has not flexAp: {}", educerttypeId);
                    return;
                }
            }
            // Types already active are collected by name instead of shown again. Every other
            // selected type gets its panel shown and is marked "1".
            for (ListSelectedRow row : selectedRows) {
                Long educerttypeId = (Long) row.getPrimaryKeyValue();
                LOGGER.info("PereduexpinfoEditPlugin#closedCallBack chooseEducerttypeCloseCallBack row.getPrimaryKeyValue: {}", educerttypeId);

                //证件类型若已经存在，弹窗提示
                if (containsAdvconapCert(educerttypeId)) {
                    existsEducerttypeList.add(row.getName());
                    continue;
                }
                //展示教育证件类型面板
                showAdvconap(educerttypeId);
                //存储教育证件类型标识
                putAdvconapCert(educerttypeId);
                this.getView().setVisible(Boolean.FALSE, "percretips");
                //教育证件类型切换到可视区域
                this.getView().scrollIntoView(FLEXPANEL_PEREDUEXPCERT);
            }
            // Duplicates are reported once, joined with commas, after all rows are processed.
            if (!existsEducerttypeList.isEmpty()) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("教育证件类型“%s”已存在，请勿重复添加。", "PereduexpinfoEditPlugin_0", "hr-hspm-formplugin", new Object[0]),
                                HRStringUtils.arrayToString(existsEducerttypeList.toArray(), ",")));
            }
        } else if (CHOOSEEDUATTACH_CLOSECALLBACK.equals(actionId)) {
            // Reads "idandindexmapstr", which maps an index to a certificate type id, and
            // "attachmap", which maps the same index to attachment maps, from this form's page
            // cache. A missing map returns with no change.
            String idAndIndexMapStr = getPageCache().get("idandindexmapstr");
            if (HRStringUtils.isEmpty(idAndIndexMapStr)) {
                return;
            }
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Long pkId = (Long) dataEntity.getPkValue();
            Map<String, String> attachIndexAndCerttypeIdMap = SerializationUtils.fromJsonString(idAndIndexMapStr, Map.class);
            //获取json对象文件
            Map<String, List<Map<String, Object>>> indexAttachMapList = SerializationUtils.fromJsonString(getPageCache().get("attachmap"), Map.class);
            if (CollectionUtils.isEmpty(indexAttachMapList)) {
                return;
            }
            // Like the other callback, any type not known at form open stops the whole callback
            // before anything changes.
            for (Map.Entry<String, String> entry : attachIndexAndCerttypeIdMap.entrySet()) {
                String educerttypeIdStr = entry.getValue();
                long educerttypeId = Long.parseLong(educerttypeIdStr);
                //校验选择教育证件类型未发生变化
                if (!checkCerttype(educerttypeId)) {
                    LOGGER.info("PereduexpinfoEditPlugin#closedCallBack CHOOSEEDUATTACH_CLOSECALLBACK educerttypeId has not flexAp: {}", educerttypeId);
                    return;
                }
            }
            for (Map.Entry<String, String> entry : attachIndexAndCerttypeIdMap.entrySet()) {
                String index = entry.getKey();
                String educerttypeIdStr = entry.getValue();
                // An index with no attachments is skipped, so its type is neither shown nor
                // marked.
                List<Map<String, Object>> attachmentMapList = indexAttachMapList.get(index);
                if (CollectionUtils.isEmpty(attachmentMapList)) {
                    continue;
                }
                LOGGER.info("PereduexpinfoEditPlugin#closedCallBack chooseEduattachCloseCallBack row.getPrimaryKeyValue: {}", educerttypeIdStr);

                long educerttypeId = Long.parseLong(educerttypeIdStr);

                // Unlike the type-only callback, an already active type is not an error here. Its
                // panel stays open and its attachment is replaced.
                if (!containsAdvconapCert(educerttypeId)) {
                    //展示教育证件类型面板
                    showAdvconap(educerttypeId);
                    //存储教育证件类型标识
                    putAdvconapCert(educerttypeId);
                    this.getView().setVisible(Boolean.FALSE, "percretips");
                    //教育证件类型切换到可视区域
                    this.getView().scrollIntoView(FLEXPANEL_PEREDUEXPCERT);
                }

                //设置附件
                List<Map<String, Object>> attachments = buildAttachmentDataFromEdit(PereduexpinfoFieldEnum.HRPI_PEREDUEXPCERT.getFormKey(), attachmentMapList);

                //根据教育经历id与教育证件类型标识，获取教育经历证件id
                DynamicObject pereduexpcertDy = pereduexpinfoService.getPereduexpcertIdByPereduexpIdAndCerttypeId(pkId, Long.parseLong(educerttypeIdStr));
                // For a saved experience that already has a record for this type, only the first
                // attachment map gets billPkId. buildAttachmentDataFromEdit(String, List) sets no
                // billPkId itself.
                if (!HRObjectUtils.isEmpty(pereduexpcertDy)) {
                    long pereducertId = pereduexpcertDy.getLong("id");
                    attachments.get(0).put("billPkId", pereducertId);
                }

                //解析展示在附件中
                getPageCache().put(PREFIX_EDITATTACHMENTFIELDSET + educerttypeId, "1");
                // The flag makes the propertyChanged fired by this post back skip OCR. OCR then
                // runs once below, using the first attachment's URL.
                setAttachmentField(educerttypeId, attachments);
                //根据附件url识别证件信息
                pereduexpinfoOcrHelper.setOCRValue(this.getView(), educerttypeId, (String) attachments.get(0).get("url"));
            }
        }
    }

    /**
     * 校验选择教育证件类型未发生变化
     * @param educerttypeId 教育证件类型
     * @return 是否
     */
    private boolean checkCerttype(Long educerttypeId) {
        // Returns true only if the id was in the type list captured at form open. A missing list
        // or an unknown id returns false and shows an error asking the user to reopen the page.
        String pereduexpcerTypeListStr = (String) getView().getFormShowParameter().getCustomParam(PEREDUEXPCERT_TYPE_LIST);

        boolean result;
        if (HRStringUtils.isEmpty(pereduexpcerTypeListStr)) {
            result = false;
        } else {
            List<Long> pereduexpcerTypeList = SerializationUtils.fromJsonStringToList(pereduexpcerTypeListStr, Long.class);
            result = pereduexpcerTypeList.contains(educerttypeId);
        }
        if (!result) {
            getView().showErrorNotification(ResManager.loadKDString("教育证件类型发生变更，请退出编辑页面后再次进入。", "PereduexpinfoEditPlugin_5", "hr-hspm-formplugin", new Object[0]));
        }
        return result;
    }

    
    /**
     * 隐藏教育证件面板
     *
     * @param educerttypeIdStr educerttypeIdStr
     */
    private void hideAdvconap(String educerttypeIdStr) {
        // Hides the "advconap_<id>" panel and drops its required-input flag, so a hidden panel
        // does not block saving. Type id 1030 uses "authcertnumber_<id>" as that field, and every
        // other type uses "number_<id>".
        this.getView().setVisible(Boolean.FALSE, "advconap_" + educerttypeIdStr);
        if (1030L == Long.parseLong(educerttypeIdStr)) {
            setMustInput("authcertnumber_" + educerttypeIdStr, false);
        } else {
            setMustInput("number_" + educerttypeIdStr, false);
        }
        // updateView pushes the visibility and required-input changes for the panel to the client.
        this.getView().updateView("advconap_" + educerttypeIdStr);
    }

    /**
     * 清空教育证件面板值
     */
    private void cleanAdvconapValue(long educerttypeId) {
        // Clears the three known certificate fields only where the dynamic entity type has them,
        // since not every type defines all three. It then posts a delete for the attachment and
        // refreshes the "fs_certinfo_<id>" fieldset.
        IFormView view = this.getView();
        //获取实体
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
        if (properties.containsKey("number_" + educerttypeId)) {
            dataEntity.set("number_" + educerttypeId, null);

            view.updateView("number_" + educerttypeId);
        }
        if (properties.containsKey("isauthenticated_" + educerttypeId)) {
            dataEntity.set("isauthenticated_" + educerttypeId, null);
            view.updateView("isauthenticated_" + educerttypeId);
        }
        if (properties.containsKey("authcertnumber_" + educerttypeId)) {
            dataEntity.set("authcertnumber_" + educerttypeId, null);
            view.updateView("authcertnumber_" + educerttypeId);
        }

        deleteAttachment(educerttypeId, dataEntity);
        view.updateView("fs_certinfo_" + educerttypeId);
        LOGGER.info("PereduexpinfoEditPlugin#cleanAdvconapValue dataEntity: {}", dataEntity);
    }

    private void deleteAttachment(long educerttypeId, DynamicObject dataEntity) {
        // Builds a single delete post-back for the first attachment of the field. An empty field
        // posts nothing.
        DynamicObjectCollection attachmentValue = dataEntity.getDynamicObjectCollection("attachment_" + educerttypeId);
        if (!attachmentValue.isEmpty()) {
            DynamicObject attachmentDy = attachmentValue.get(0).getDynamicObject("fbasedataid");
            //构造删除附件的回传数据
            List<Map<String, Object>> attachList = new ArrayList<>();
            Map<String, Object> attach = new HashMap<>(16);
            // delete set to TRUE turns this post back into a removal. The remaining keys describe
            // the existing attachment so the control can identify it.
            attach.put("delete", Boolean.TRUE);
            attach.put("uid", attachmentDy.getString("uid"));
            attach.put("url", attachmentDy.getString("url"));
            attach.put("description", attachmentDy.get("description"));
            attach.put("type", attachmentDy.getString("type"));
            attach.put("name", attachmentDy.getString("name"));
            attach.put("size", attachmentDy.getLong("size"));
            attach.put("status", "success");
            // modifytime and createtime are read through getDate(...).getTime(), so both must be
            // present on the attachment record.
            attach.put("lastModified", attachmentDy.getDate("modifytime").getTime());
            attach.put("uploadTime", attachmentDy.getDate("createtime").getTime());
            attach.put("attKey", "attachment_" + educerttypeId);
            attach.put("client", "web");
            attachList.add(attach);
            //从附件控件中删除
            AttachmentEdit attachmentEdit = (AttachmentEdit) this.getControl("attachment_" + educerttypeId);
            // This post back changes "attachment_<id>", which makes propertyChanged queue the old
            // uid for removal when a saved certificate record exists.
            attachmentEdit.postBack(attachList, -1, -1);
        }
    }

    /**
     * 展示教育证件面板
     *
     * @param educerttypeId 教育证件类型
     */
    private void showAdvconap(Long educerttypeId) {
        // Reverses hideAdvconap's visibility only. The required-input flag is not set back here.
        this.getView().setVisible(Boolean.TRUE, "advconap_" + educerttypeId);
        this.getView().updateView("advconap_" + educerttypeId);
    }

    /**
     * Resets the active-certificate map to an empty JSON object. Every later reader expects
     * "advconap_" to be present in the page cache, so this must run first.
     */
    public void initAdvconapCert() {
        //初始化证件列表
        Map<String, Object> advconapCertMap = new HashMap<>(16);
        getPageCache().put("advconap_", SerializationUtils.toJsonString(advconapCertMap));
    }

    /**
     * Returns true when the map is empty or holds no "1" value, meaning no certificate panel is
     * active. For example, {"advconap_1030":"0"} gives true.
     */
    public boolean checkAdvconapCert() {
        //获取证件列表
        Map<String, Object> advconapCertMap = SerializationUtils.fromJsonString(getPageCache().get("advconap_"), Map.class);
        if (advconapCertMap.isEmpty()) {
            return true;
        }
        for (Object educerttype : advconapCertMap.values()) {
            if (HRStringUtils.equals((String) educerttype, "1")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks the type "0" instead of deleting its key. beforeDoOperation needs the "0" entry to
     * find removed certificates in EDIT status.
     */
    public void removeAdvconapCert(String educerttypeIdStr) {
        //获取证件列表
        Map<String, Object> advconapCertMap = SerializationUtils.fromJsonString(getPageCache().get("advconap_"), Map.class);
        advconapCertMap.put("advconap_" + educerttypeIdStr, "0");
        getPageCache().put("advconap_", SerializationUtils.toJsonString(advconapCertMap));
    }

    /**
     * Reads the map, adds or overwrites "advconap_<id>" with "1", and writes it back to the page
     * cache.
     */
    private void putAdvconapCert(Long educerttypeId) {
        //获取证件列表
        Map<String, Object> advconapCertMap = SerializationUtils.fromJsonString(getPageCache().get("advconap_"), Map.class);
        advconapCertMap.put("advconap_" + educerttypeId, "1");
        getPageCache().put("advconap_", SerializationUtils.toJsonString(advconapCertMap));
    }

    /**
     * True only when the key exists and its value is "1". A type that was added and then removed
     * ("0") counts as absent and can be added again.
     */
    private boolean containsAdvconapCert(Long educerttypeId) {
        //获取证件列表
        Map<String, Object> advconapCertMap = SerializationUtils.fromJsonString(getPageCache().get("advconap_"), Map.class);
        return advconapCertMap.containsKey("advconap_" + educerttypeId) && HRStringUtils.equals((String) advconapCertMap.get("advconap_" + educerttypeId), "1");
    }

    /**
     * Turns the active-certificate map into entity values before any operation. An active type
     * sets "operatetype_<id>" to "1". In EDIT status, a removed type queues its attachment uid and
     * sets operatetype to "0" when a saved record exists.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Map<String, Object> advconapCertMap = SerializationUtils.fromJsonString(getPageCache().get("advconap_"), Map.class);
        LOGGER.info("PereduexpinfoEditPlugin#beforeDoOperation advconapCertMap: {}", advconapCertMap);
        advconapCertMap.forEach((itemKey, value) -> {
            String operatetype = (String) value;
            // Each key has the form "advconap_<id>", so index 1 of the split is the type id.
            String educerttypeIdStr = itemKey.split("_")[1];
            if (HRStringUtils.equals(operatetype, "1")) {
                dataEntity.set("operatetype_" + educerttypeIdStr, "1");
            } else {
                //编辑状态下，处理已移除的教育证件
                BillView view = (BillView) this.getView();
                // Only EDIT processes removals. In ADDNEW a removed type simply keeps the
                // operatetype value it already had.
                if (view.getStatus() == OperationStatus.EDIT) {
                    //若已经存在，则更改operatetype值为0，并记录需删除的附件
                    DynamicObjectCollection attachmentValue = dataEntity.getDynamicObjectCollection("attachment_" + educerttypeIdStr);
                    // With no attachment the uid stays empty. removeEducerttypeAttachment then
                    // queues nothing, but still sets operatetype to "0".
                    String uid = "";
                    if (!attachmentValue.isEmpty()) {
                        DynamicObject attachmentDy = attachmentValue.get(0).getDynamicObject("fbasedataid");
                        uid = attachmentDy.getString("uid");
                    }
                    removeEducerttypeAttachment(dataEntity, Long.parseLong(educerttypeIdStr), uid, true);
                }
            }
        });
    }

    /**
     * 根据教育经历id与教育证件类型id，记录需删除的附件，并按需将operatetype置为0
     *
     * @param dataEntity       教育经历实体
     * @param educerttypeId    教育证件类型id
     * @param uid              附件uid
     * @param pereduexpcertRemoveFlag 是否需要更改operatetype
     */
    private void removeEducerttypeAttachment(DynamicObject dataEntity, long educerttypeId, String uid, boolean pereduexpcertRemoveFlag) {
        // Acts only for a saved experience, with a positive primary key, that already has a
        // certificate record for the type. New records and new types fall through with no effect.
        Long pkId = (Long) dataEntity.getPkValue();
        if (!(pkId == null || pkId <= 0)) {
            //根据教育经历id与教育证件类型标识，获取教育经历证件id
            DynamicObject pereduexpcertDy = pereduexpinfoService.getPereduexpcertIdByPereduexpIdAndCerttypeId(pkId, educerttypeId);
            if (!HRObjectUtils.isEmpty(pereduexpcertDy)) {
                //记录删除附件uid
                if (!HRStringUtils.isEmpty(uid)) {
                    // The key in the removal queue is the certificate record's id, not the type
                    // id.
                    putRemoveAttachment(pereduexpcertDy.getLong("id"), uid);
                }
                //若需要更改operatetype，则将其置为0
                if (pereduexpcertRemoveFlag) {
                    // Only the save-time path in beforeDoOperation passes true. propertyChanged
                    // passes false, so replacing a file does not mark the certificate as removed.
                    dataEntity.set("operatetype_" + educerttypeId, "0");
                }
            }
        }
    }

    /**
     * 初始化附件移除队列
     */
    private void initRemoveAttachment() {
        //初始化附件移除队列
        Map<String, List<String>> attachmentMap = new HashMap<>(16);
        // Resets the removal queue. This map is keyed by certificate record id as a string, and
        // each value is a list of attachment uids.
        getPageCache().put("attachment_", SerializationUtils.toJsonString(attachmentMap));
    }

    private Map<String, List<String>> getRemoveAttachment() {
        // JSON keys come back as strings. Callers convert them with Long.parseLong.
        return SerializationUtils.fromJsonString(getPageCache().get("attachment_"), Map.class);
    }

    /**
     * Reads, appends to and writes back the queue on every call. The list allows the same uid
     * twice, and doOperationWithAttachment wraps it in a HashSet.
     */
    private void putRemoveAttachment(Long pkId, String uid) {
        //获取附件移除队列
        Map<String, List<String>> attachmentMap = getRemoveAttachment();
        List<String> uidSet = attachmentMap.get(String.valueOf(pkId));
        if (CollectionUtils.isEmpty(uidSet)) {
            uidSet = new ArrayList<>();
        }
        uidSet.add(uid);
        attachmentMap.put(String.valueOf(pkId), uidSet);
        getPageCache().put("attachment_", SerializationUtils.toJsonString(attachmentMap));
    }

    /**
     * The attachment work runs before the parent's post-save handling, on the entity as it stands
     * after the operation.
     */
    @Override
    protected void saveOrUpdateAfterDoOperation() {
        doOperationWithAttachment();
        super.saveOrUpdateAfterDoOperation();
    }

    /**
     * 教育证件附件存储至附件表
     */
    private void doOperationWithAttachment() {
        // Uploads the attachments of each active certificate that has a file, recording the record
        // ids it uploaded for. It then processes the removal queue: ids that were uploaded lose
        // only the queued uids, and other ids go through the single-id list overload of
        // removeAttachment.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Long pkId = (Long) dataEntity.getPkValue();
        Map<String, Object> advconapCertMap = SerializationUtils.fromJsonString(getPageCache().get("advconap_"), Map.class);
        Set<Long> allPereducertRemoveSet = new HashSet<>();
        if (!advconapCertMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : advconapCertMap.entrySet()) {
                String itemKey = entry.getKey();
                String operatetype = (String) entry.getValue();
                if (HRStringUtils.equals(operatetype, "1")) {
                    String educerttypeIdStr = itemKey.split("_")[1];
                    //获取附件
                    DynamicObjectCollection attachmentfield = dataEntity.getDynamicObjectCollection("attachment_" + educerttypeIdStr);
                    if (!attachmentfield.isEmpty()) {
                        LOGGER.info("PereduexpinfoEditPlugin#doOperationWithAttachment pkId: {}, educerttypeId: {}", pkId, educerttypeIdStr);
                        //根据教育经历id与教育证件类型标识，获取教育经历证件
                        DynamicObject pereduexpcertDy = pereduexpinfoService.getPereduexpcertIdByPereduexpIdAndCerttypeId(
                                pkId, Long.parseLong(educerttypeIdStr));
                        // getLong is called on the lookup result directly, so every active type
                        // with an attachment must have a saved certificate record by this point.
                        long pereducertId = pereduexpcertDy.getLong("id");
                        //构建附件数据并上传
                        List<Map<String, Object>> attachDataMap = buildAttachmentDataFromEdit(PereduexpinfoFieldEnum.HRPI_PEREDUEXPCERT.getFormKey(), pereducertId, attachmentfield);
                        allPereducertRemoveSet.add(pereducertId);
                        // Upload goes to the same "attachmentpanelap_std" panel that
                        // getAttachments reads from.
                        AttachmentServiceHelper.upload(PereduexpinfoFieldEnum.HRPI_PEREDUEXPCERT.getFormKey(), pereducertId, "attachmentpanelap_std", attachDataMap);
                    }
                }
            }
        }

        Map<String, List<String>> removeAttachmentMap = getRemoveAttachment();
        if (!removeAttachmentMap.isEmpty()) {
            removeAttachmentMap.forEach((key, value) -> {
                //allPereducertRemoveSet包含该教育经历证件信息
                if (allPereducertRemoveSet.contains(Long.parseLong(key))) {
                    pereduexpinfoService.removeAttachment(PereduexpinfoFieldEnum.HRPI_PEREDUEXPCERT.getFormKey(), Long.valueOf(Long.parseLong(key)), new HashSet(value));
                } else {
                    pereduexpinfoService.removeAttachment(PereduexpinfoFieldEnum.HRPI_PEREDUEXPCERT.getFormKey(), Collections.singletonList(Long.valueOf(Long.parseLong(key))));
                }

            });
        }
    }

    /**
     * 存储附件数据
     *
     * @param entityNum 实体名称
     * @param pkId      教育经历证件id
     * @return 附件
     */
    private List<Map<String, Object>> buildAttachmentDataFromEdit(String entityNum, Long pkId, DynamicObjectCollection sourceAttachCol) {
        // Converts the attachment field's entries into upload maps bound to the given record id.
        // Temporary-cache URLs are resolved through BusinessUtils.getDownUrl, and file-server
        // download URLs are reduced to their stored path.
        List<Map<String, Object>> attachDataMap = new ArrayList<>();
        sourceAttachCol.forEach(attach -> {
            DynamicObject attachObj = attach.getDynamicObject("fbasedataid");
            Map<String, Object> attachMap = new HashMap<>(16);
            attachMap.put("description", attachObj.getString("description"));

            attachMap.put("type", attachObj.getString("type"));
            String url = attachObj.getString("url");
            if (url.contains("tempfile/download.do?configKey")) {
                url = BusinessUtils.getDownUrl(attachObj);
            } else if (url.contains(ATTACH_FILE_POSITION)) {
                try {
                    url = URLDecoder.decode(url, "utf-8");
                    // For the decoded "…/download.do?path=//a/b.jpg", splitting on "path=/" leaves
                    // "/a/b.jpg". A URL whose text after "path=/" is empty would have no index 1
                    // here.
                    url = url.split(ATTACH_FILE_PATH_REG)[1];
                    //url去掉重复的前缀
                    while (url.startsWith("//")) {
                        url = url.replace("//", "/");
                    }
                } catch (Exception exp) {
                    throw new KDException(exp, new ErrorCode(this.getClass().getSimpleName(), exp.getMessage()));
                }
            }
            attachMap.put("url", url);
            String uid = attachObj.getString("uid");
            // Attachments without a uid get one from MemoryCacheSyncStatusMange.getUid(), so every
            // upload map has a non-empty uid.
            if (HRStringUtils.isEmpty(uid)) {
                uid = MemoryCacheSyncStatusMange.getUid() + "";
            }
            attachMap.put("uid", uid);
            attachMap.put("name", attachObj.getString("name"));
            attachMap.put("size", attachObj.get("size"));
            attachMap.put("fattachmentpanel", "attachmentpanel");
            attachMap.put("entityNum", entityNum);
            attachMap.put("billPkId", pkId);
            // lastModified is set to the current time, not the file's original modification time.
            attachMap.put("lastModified", System.currentTimeMillis());
            attachMap.put("status", "success");
            attachMap.put("client", null);

            attachDataMap.add(attachMap);
        });

        return attachDataMap;
    }

    /**
     * 存储附件数据
     *
     * @param entityNum      实体名称
     * @param attachObjList  附件List<Map<String, Object>>
     * @return 附件
     */
    public List<Map<String, Object>> buildAttachmentDataFromEdit(String entityNum, List<Map<String, Object>> attachObjList) {
        // Converts dialog-returned attachment maps into post-back maps. Their description and name
        // arrive as locale maps, and their file-server URLs are re-saved into the temp file cache.
        // No billPkId is set, so callers add it when a record exists.
        List<Map<String, Object>> attachDataList = new ArrayList<>(10);
        for (Map<String, Object> attachObj : attachObjList) {
            Map<String, Object> attachMap = new HashMap<>(16);
            attachMap.put("type", attachObj.get("type"));
            // The cast requires description and name to be LinkedHashMap locale maps.
            // getLocaleValue picks the text for the current locale.
            attachMap.put("description", LocaleString.fromMap((LinkedHashMap) attachObj.get("description")).getLocaleValue());

            String name = LocaleString.fromMap((LinkedHashMap) attachObj.get("name")).getLocaleValue();
            attachMap.put("name", name);
            String url = (String) attachObj.get("url");
            // A file-server URL is swapped for a temp-cache URL. Any other URL is kept as given.
            String saveUrl =  getAttachUrl(url, name);
            attachMap.put("url", saveUrl);

            String uid = (String) attachObj.get("uid");
            if (HRStringUtils.isEmpty(uid)) {
                uid = MemoryCacheSyncStatusMange.getUid() + "";
            }
            attachMap.put("uid", uid);
            attachMap.put("size", attachObj.get("size"));
            attachMap.put("fattachmentpanel", "attachmentpanel");
            attachMap.put("entityNum", entityNum);
            attachMap.put("lastModified", System.currentTimeMillis());
            attachMap.put("status", "success");
            attachMap.put("client", null);

            attachDataList.add(attachMap);
        }
        return attachDataList;
    }

    /**
     * 重组附件路径
     * @param url  路径
     * @param name  文件名称
     * @return 保存到临时文件缓存后的路径
     */
    private String getAttachUrl(String url, String name) {
        // Only file-server download URLs are re-saved. Any other URL is returned unchanged, and
        // any failure in the re-save path is rethrown as KDException.
        LOGGER.info("PereduexpinfoEditPlugin#getAttachUrl url: {}", url);
        if (url.contains(ATTACH_FILE_POSITION)) {
            try {
                // 解码url取出文件路径，读取文件流后另存到临时文件缓存
                url = URLDecoder.decode(url, "utf-8");
                String path = url.split(ATTACH_FILE_PATH_REG)[1];
                LOGGER.info("PereduexpinfoEditPlugin#getAttachUrl path: {}", path);

                // The decoded path is mapped through the attachment file service extension to the
                // real storage path before the file is read.
                String attach = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(path);
                LOGGER.info("PereduexpinfoEditPlugin#getAttachUrl attach: {}", attach);

                // try-with-resources closes both streams after the save, including when
                // saveAsFullUrl throws.
                try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(attach);
                     BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
                    // The file is stored in the temp file cache under the attachment name, with
                    // 7200 as the timeout argument. The returned full URL replaces the original.
                    String saveUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(name, bufferedInputStream, 7200);
                    LOGGER.info("PereduexpinfoEditPlugin#saveUrl saveUrl: {}", saveUrl);
                    return saveUrl;
                }
            } catch (Exception exp) {
                throw new KDException(exp, new ErrorCode(this.getClass().getSimpleName(), exp.getMessage()));
            }
        }
        return url;
    }

    /**
     * The body is empty, so this listener callback adds no handling after an F7 selection.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
    }
}
