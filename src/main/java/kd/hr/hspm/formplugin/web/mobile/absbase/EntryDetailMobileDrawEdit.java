/*
 * Renders a read-only mobile detail view of a personnel-information change approval bill
 * ("hspm_infoapproval", loaded by its billno) and handles its buttons. In beforeBindData the bill
 * and the info-group configuration are loaded, then drawContent builds a FlexPanelAp tree: for
 * each changed record it adds a title row with "before"/"after" toggle labels and two group panels
 * of field rows, with the "before" panel hidden. The tree is handed to MultiViewTemplateService,
 * onGetControl supplies runtime controls for the generated keys, and click swaps panel visibility
 * by key. While drawing, rejection reasons are gathered in the page cache under "notpassinfo" and
 * later shown in a confirm box; the cancel button withdraws the bill after confirmation.
 */
package kd.hr.hspm.formplugin.web.mobile.absbase;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.approval.ApprovalMulLineTableOrderHelper;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;
import kd.sdk.hr.hspm.business.helper.InfoGroupHelper;
import kd.sdk.hr.hspm.business.helper.ValueConvertHelper;
import kd.sdk.hr.hspm.business.repository.ErmanFileRepository;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.business.service.MultiViewTemplateService;
import kd.sdk.hr.hspm.business.service.PageRegConfigService;
import kd.hr.hspm.common.constants.DynConfigConstants;
import kd.hr.hspm.common.constants.ScheduleDrawConstants;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.enums.ClientTypeEnum;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.hspm.common.enums.OrderEnum;
import kd.sdk.hr.hspm.common.ext.file.EmployeeBillParamsDTO;
import kd.sdk.hr.hspm.common.utils.ComboItemUtil;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;
import kd.hr.hspm.formplugin.web.schedule.utils.ApCreateUtils;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.ext.service.employee.MobileBillDetailExtUtil;

/**
 * Form plugin for the mobile approval-detail page; it implements UploadListener and pulls
 * constants from DynConfigConstants and ScheduleDrawConstants.
 */
public class EntryDetailMobileDrawEdit extends AbstractMobFormPlugin implements DynConfigConstants, ScheduleDrawConstants, UploadListener {

    private static final Log logger = LogFactory.getLog(EntryDetailMobileDrawEdit.class);
    /**
     * Home-page-cache key. Once it is set, the rejection dialog is no longer opened automatically
     * after binding; it still opens on an explicit click.
     */
    private String IS_FIRST = "isFirstOpen";
    /**
     * Serves both as the key of the cancel control and as the callback id of its confirm box, so
     * confirmCallBack can recognise the reply.
     */
    private static String CANCEL = "cancel";
    /**
     * Main-entry group configurations. Each map carries "targetkey", "groupname" and a "groups"
     * list whose maps hold "fields"; set in beforeBindData and read by drawContent.
     */
    private List<Map<String, Object>> groupsInfo;

    /**
     * Header group configurations; drawContent draws only the entry whose "number" is
     * "headsculpture".
     */
    private List<Map<String, Object>> headGroups;

    /**
     * Shared helper bound to the approval bill entity, used by getBill for every lookup by billno.
     */
    private static HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hspm_infoapproval");


    /**
     * The view is forced to VIEW status before anything else. If the bill is gone, only an error
     * is shown and super.beforeBindData is skipped. If no configuration id is found, binding
     * continues with nothing drawn.
     */
    @Override
    public void beforeBindData(EventObject e) {
        getView().setStatus(OperationStatus.VIEW);

        DynamicObject entry = getBill();
        if (entry == null) {
            getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面", "AbstractFormDrawEdit_0", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        super.beforeBindData(e);

        Map<Object, List<Map<String, Object>>> listMap = getGroupsInfo();
        if (listMap == null) {
            return;
        }
        this.groupsInfo = listMap.get("groups");
        this.headGroups = listMap.get("headentity");
        // The root column panel keyed "container". The same key is passed to setApToView and
        // toggled by setMemberVisibility and by the open/close clicks, so all three must stay in
        // step.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("container");
        flexPanelAp.setId("container");
        flexPanelAp.setName(new LocaleString("content"));
        flexPanelAp.setWrap(false);
        flexPanelAp.setDirection("column");
        flexPanelAp.setJustifyContent("stretch");
        flexPanelAp.setAlignItems("stretch");
        flexPanelAp.setGrow(0);
        flexPanelAp.setShrink(0);
        flexPanelAp.setOverflow("hidden");
        // Every drawn panel comes from the bill's "entryentity" rows. Each row describes one
        // changed field and carries dataid, entityname, fieldname, oldvalue, newvalue, status,
        // reason and grouping numbers.
        DynamicObjectCollection entryentity = entry.getDynamicObjectCollection("entryentity");
        drawContent(flexPanelAp,entryentity);
        // Order matters here. setMemberVisibility hides "mtoolbarap", the withdraw check may show
        // it again, and the permission check may hide it last, so the final call decides.
        setMemberVisibility();
        if(ApprovalHelper.isCanWithDraw(entry)){
            this.getView().setVisible(Boolean.TRUE, new String[]{"mtoolbarap"});
        }
        if (!CommonUtil.hasPerm("hspm_infoapproval", "80513207000000ac", "hssc", getView()) && PermCommonUtil.isEnableNoPermBtnHide()) {
            getView().setVisible(Boolean.FALSE, new String[]{"mtoolbarap"});
        }
        setTitleLabel();

        // Called last so the metadata handed to the view already holds every panel that
        // drawContent added.
        MultiViewTemplateService.getInstance().setApToView(
                flexPanelAp, "container", this.getView());
    }

    /**
     * Runs after binding, so "notpassinfo" in the page cache is already filled by the drawing pass
     * before the confirm box reads it.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject entry = getBill();
        showConfirmWhenFirstOpen(false, entry);
    }

    /**
     * Reloads the bill from the database on each call and returns null when no bill matches the
     * current billno. Callers such as the "openmore" branch of click call it more than once.
     */
    private DynamicObject getBill(){
        Object billno = getModel().getValue("billno");
        QFilter billnoFilter = new QFilter("billno", "=", billno);
        return SERVICE_HELPER.loadDynamicObject(billnoFilter);
    }

    /**
     * With isClick false, the dialog shows only if the first-open flag is absent; a click passes
     * true and bypasses the flag. A missing bill shows an error. Any billstatus other than "G"
     * shows nothing.
     */
    private void showConfirmWhenFirstOpen(boolean isClick, DynamicObject entry) {
        String flag = PageCacheUtils.getHomePageCache(getView().getViewNoPlugin(getView().getPageId())).get(IS_FIRST);
        if(flag != null && !isClick){
            return;
        }
        if(entry == null){
            getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面",
                    "AbstractFormDrawEdit_0", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        String billStatus = entry.getString("billstatus");
        if(!"G".equals(billStatus)){
            return;
        }
        // Relabels only the Cancel result of the OK-style box, so the user sees a single close
        // button.
        Map<Integer, String> btnNameMaps = new HashMap<>(16);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("关闭", "AbstractMobileFormDrawEdit_4", "hr-hspm-formplugin", new Object[0]));
        this.getView().showConfirm(ResManager.loadKDString("不通过说明", "AbstractMobileFormDrawEdit_2", "hr-hspm-formplugin", new Object[0]),
                this.getPageCache().get("notpassinfo"), MessageBoxOptions.OK, ConfirmTypes.Default, null, btnNameMaps);
        // Marks the dialog as shown, so later automatic calls return early at the flag check.
        PageCacheUtils.getHomePageCache(getView()).put(IS_FIRST, String.valueOf(true));
    }
    /**
     * Sets the collapsed initial state: the content container, close button, home switch, toolbar
     * and rejection link are hidden, and only the "open more" panel stays visible. It matches the
     * "close" branch of click.
     */
    private void setMemberVisibility() {
        this.getView().setVisible(Boolean.FALSE,new String[]{"closepanel"});
        this.getView().setVisible(Boolean.TRUE,new String[]{"openmorepanel"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"container"});
        this.getView().setVisible(Boolean.FALSE,new String[]{"switchtohome"});
        this.getView().setVisible(Boolean.FALSE,new String[]{"mtoolbarap"});
        this.getView().setVisible(Boolean.FALSE,new String[]{"notpassinfo"});
    }

    /**
     * Sets the title to the localized "%s ... change application" text filled with the person's
     * name. Nothing is written when the label control or the person is missing.
     */
    private void setTitleLabel() {
        Label label = (Label) this.getControl("labelap");
        DynamicObject person = getModel().getDataEntity().getDynamicObject("person");
        if (label == null) {
            return;
        }
        if(person != null){
            label.setText(String.format(ResManager.loadKDString("%s的人员档案信息变更申请",
                    "InfoApprovalListPlugin_0", "hr-hspm-formplugin", new Object[0]), person.get("name")));
        }
    }

    /**
     * Draws one before/after panel for the header picture. Its key is lowercased targetKey +
     * dataid + type + "-groupflex"; for "0000", dataid 42 and type "before" that gives
     * "000042before-groupflex". This is the exact key that click rebuilds from
     * "000042before-button".
     */
    private void drawHeadContent(String type,FlexPanelAp flexPanelAp,DynamicObject dynamicObject,String targetKey,String groupName,String displayName) {
        FlexPanelAp groupFlexAp = ApCreateUtils.createFlexAp(targetKey.toLowerCase(Locale.ROOT) + dynamicObject.getLong("dataid") + type +"-groupflex", groupName);
        groupFlexAp.setDirection("column");
        groupFlexAp.setBackColor("#FAFAFA");
        Style style = new Style();
        groupFlexAp.setStyle(style);
        Padding padding = new Padding();
        style.setPadding(padding);
        padding.setTop("12px");
        padding.setLeft("12px");
        padding.setRight("12px");
        Margin margin = new Margin();
        style.setMargin(margin);
        margin.setTop("12px");
        margin.setBottom("12px");
        FlexPanelAp lineFlexAp = ApCreateUtils.createFlexAp(dynamicObject.get("fieldname") + "lineFlexap" + dynamicObject.getLong("dataid") + type, displayName);
        lineFlexAp.setGrow(0);
        lineFlexAp.setWidth(new LocaleString("100%"));
        setApStyle(lineFlexAp,getMargin("0px", "0px", "0px", "12px"),null);
        String newvalue = dynamicObject.getString("newvalue");
        String oldvalue = dynamicObject.getString("oldvalue");
        // The "after" panel shows the proposed value (newvalue); the "before" panel shows the
        // stored value (oldvalue).
        String current = type.equals("after") ? newvalue : oldvalue;
        pictureDeal(type, dynamicObject.getLong("dataid"), "headsculpture", displayName, lineFlexAp,current);
        groupFlexAp.getItems().add(lineFlexAp);
        // Only the "before" panel is hidden at first, which matches the "after" toggle being drawn
        // as selected in getTitlePanelAp.
        if(type.equals("before")){
            this.getView().setVisible(Boolean.FALSE, new String[]{targetKey.toLowerCase(Locale.ROOT) + dynamicObject.getLong("dataid") + type + "-groupflex"});
        }
        flexPanelAp.getItems().add(groupFlexAp);
    }

    /**
     * Draws in two phases: first the header picture rows with firstgroupnum "0000", then every
     * main-entry group in configuration order. For each record it adds a title row followed by its
     * "before" and "after" panels to flexPanelAp.
     */
    private void drawContent(FlexPanelAp flexPanelAp,DynamicObjectCollection entryentity) {

        for(Map<String,Object> headGroup : headGroups){
            if(!headGroup.get("number").equals("headsculpture")){
                continue;
            }
            // Only header rows for the "headsculpture" field take part; other header fields in the
            // bill are not drawn here.
            List<DynamicObject> list = entryentity.stream().filter(arg -> arg.getString("firstgroupnum").equals("0000")
                    && arg.get("fieldname").equals("headsculpture")).collect(Collectors.toList());

            for(DynamicObject dynamicObject : list) {
                // A row with status set and change cleared gets no panel; only its reason is added
                // to the rejection text. Every other row gets a title and both panels, and its
                // badge flag is computed as (not isnew) and status.
                if (dynamicObject.getBoolean("status") && !dynamicObject.getBoolean("change")) {
                    appendInfo(dynamicObject, dynamicObject.getString("displayname"));
                } else {
                    boolean noPassWhenAdd = !dynamicObject.getBoolean("isnew") && dynamicObject.getBoolean("status");
                    this.drawTitlePanel(flexPanelAp, "0000", ResManager.loadKDString("档案头部", "MobileHomeTemplatePlugin_6", "hr-hspm-formplugin", new Object[0]),
                            dynamicObject, noPassWhenAdd, "hrpi_person", 0);
                    drawHeadContent("before",flexPanelAp,dynamicObject,"0000",ResManager.loadKDString("档案头部", "MobileHomeTemplatePlugin_6", "hr-hspm-formplugin", new Object[0]), String.valueOf(headGroup.get("name")));
                    drawHeadContent("after",flexPanelAp,dynamicObject,"0000",ResManager.loadKDString("档案头部", "MobileHomeTemplatePlugin_6", "hr-hspm-formplugin", new Object[0]), String.valueOf(headGroup.get("name")));
                }
            }
        }

        // Field descriptors of the current group. They are filled per group and cleared at the end
        // of each group iteration, so one group's fields never match another group's rows.
        List<DrawFormFieldDto> drawList = new ArrayList<>();
        // Collects the change rows of education certificate records and queries those records to
        // find the education-experience record each one belongs to.
        List<DynamicObject> eduCertList = entryentity.stream().filter(arg -> arg.getString("entityname").equals("hrpi_pereduexpcert")).collect(Collectors.toList());
        List<Long> collect = eduCertList.stream().map(dynamicObject -> dynamicObject.getLong("dataid")).collect(Collectors.toList());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_pereduexpcert");
        DynamicObject[] eduCertDyArr = serviceHelper.query("id,pereduexp",new QFilter[]{new QFilter("id","in",collect)});
        Map<Long, List<DynamicObject>> eduMap = Arrays.stream(eduCertDyArr).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("pereduexp.id")));
        // Replaces each group's certificate records with the bill's change rows for those
        // certificates. eduMap then maps education-experience id to the certificate change rows,
        // for example 10 -> rows of certs 11 and 12.
        eduMap.entrySet().forEach(entry -> {
            List<Long> longList = entry.getValue().stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
             List<DynamicObject> certOfEduEpx = entryentity.stream().filter(dynamicObject -> longList.contains(dynamicObject.getLong("dataid"))).collect(Collectors.toList());
            entry.setValue(certOfEduEpx);
        });
        // Per-entity sort expressions. getSortedIdVsDynListMap falls back to the OrderEnum default
        // when an entity is missing from this map.
        Map<String, String> entityNameVsOrderStrMap = ApprovalMulLineTableOrderHelper.treatExtOrderParam();
        for(Map<String, Object> map : groupsInfo){
            // Rows of this group are those whose firstgroupnum equals the group's "targetkey".
            List<DynamicObject> list = entryentity.stream().filter(arg -> arg.getString("firstgroupnum").equals(map.get("targetkey"))).collect(Collectors.toList());

            Map<Long, List<DynamicObject>> sortedDataLinkedMap = getSortedIdVsDynListMap(entityNameVsOrderStrMap, list);
            // Counts change rows per entity. The count (rows, not distinct records) decides
            // whether drawTitlePanel numbers the titles.
            Map<String, List<DynamicObject>> entityMap = list.stream().collect(Collectors.groupingBy(arg -> arg.getString("entityname")));

            List<Map<String, Object>> groups = (List<Map<String, Object>>) map.get("groups");

            for(int i = 0;i<groups.size();i++){
                drawList.addAll(formatFlexFields(groups.get(i),map));
            }

            for(Map.Entry<Long, List<DynamicObject>> longListEntry : sortedDataLinkedMap.entrySet()){
                Long dataid = longListEntry.getKey();
                List<DynamicObject> longListEntryValue = longListEntry.getValue();
                // The entity name is taken from the record's first row; all rows of one dataid are
                // expected to share it.
                String entityName = longListEntryValue.get(0).getString("entityname");

                if(longListEntryValue != null && longListEntryValue.size() > 0) {
                    // A certificate record is skipped when the bill also holds rows for its parent
                    // education record. In that case its rows are appended to the parent's list
                    // below and drawn inside the parent's panels.
                    if(entityName.equals("hrpi_pereduexpcert")){
                        Set<Long> set = eduMap.entrySet().stream().filter(en -> en.getValue().stream().anyMatch(arg -> dataid.equals(arg.getLong("dataid"))))
                                .map(Map.Entry::getKey).collect(Collectors.toSet());
                        boolean anyMatch = entryentity.stream().anyMatch(arg -> set.contains(arg.getLong("dataid")));
                        if(anyMatch){
                            continue;
                        }
                    }
                    boolean noPassWhenAdd = false;
                    if(longListEntryValue != null && longListEntryValue.size() > 0){
                        // The badge flag is set only when every row of the record has isdel set
                        // and at least one row has status set.
                        boolean allFieldNew = longListEntryValue.stream().allMatch(arg -> arg.getBoolean("isdel"));
                        boolean anyFieldNotPass = longListEntryValue.stream().anyMatch(arg -> arg.getBoolean("status"));
                        noPassWhenAdd = allFieldNew && anyFieldNotPass;
                    }
                    // For an education record with changed certificates, the certificate rows join
                    // its list, and the flag is recomputed over the combined rows. addAll changes
                    // the list held in the sorted map itself.
                    if(eduMap.get(dataid) != null){
                        longListEntryValue.addAll(eduMap.get(dataid));
                        boolean allFieldNew = longListEntryValue.stream().allMatch(arg -> arg.getBoolean("isdel"));
                        boolean anyFieldNotPass = longListEntryValue.stream().anyMatch(arg -> arg.getBoolean("status"));
                        noPassWhenAdd = allFieldNew && anyFieldNotPass;
                    }
                    int size = entityMap.get(entityName).size();
                    String groupName = drawTitlePanel(flexPanelAp, map.get("targetkey").toString(),map.get("groupname").toString(), longListEntryValue.get(0), noPassWhenAdd, entityName,size);
                    drawGroupFlexPanel("before",flexPanelAp, map, drawList, longListEntryValue, dataid,groupName,noPassWhenAdd);
                    drawGroupFlexPanel("after",flexPanelAp, map, drawList, longListEntryValue, dataid,groupName,noPassWhenAdd);
                }
            }
            // Clearing here is required because drawList is shared across groups and would
            // otherwise keep matching fields from earlier groups.
            drawList.clear();
        }
    }

    /**
     * Returns dataid -> change rows in the order the entity's own records sort. It queries the ids
     * with the entity's order expression and inserts them into a LinkedHashMap in result order. An
     * empty list yields an empty map, and ids the query does not return are dropped. The entity is
     * taken from the first row only.
     */
    private Map<Long, List<DynamicObject>> getSortedIdVsDynListMap(Map<String, String> entityNameVsOrderStrMap, List<DynamicObject> list) {
        Map<Long, List<DynamicObject>> sortedDataLinkedMap = Maps.newLinkedHashMapWithExpectedSize(list.size());
        if (!CollectionUtils.isEmpty(list)) {
            Set<Long> dataIdSet = list.stream().map(dyn -> dyn.getLong("dataid")).collect(Collectors.toSet());
            String entityName = list.get(0).getString("entityname");
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
            QFilter idFilter = new QFilter("id", "in", dataIdSet);
            String defaultOrderStr = entityNameVsOrderStrMap.getOrDefault(entityName, OrderEnum.getEntityNameByCode(entityName));
            DynamicObject[] sortedDynArr = helper.query("id", new QFilter[]{idFilter}, defaultOrderStr);
            List<Long> sortedIdList = Arrays.stream(sortedDynArr).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
            Map<Long, List<DynamicObject>> dataMap = list.stream().collect(Collectors.groupingBy(arg -> arg.getLong("dataid")));
            for (Long sortedId : sortedIdList) {
                sortedDataLinkedMap.put(sortedId, dataMap.get(sortedId));
            }
        }
        return sortedDataLinkedMap;
    }

    /**
     * Adds the record's title row and returns the title that was used. For multi-row templates
     * with more than one row of the entity, a counter is appended: the number of "after" group
     * panels already added for this targetKey plus one. With one such panel present, "Education"
     * becomes "Education2". Single-row templates get only the first title panel per targetKey.
     */
    private String drawTitlePanel(FlexPanelAp flexPanelAp,String targetKey, String groupName, DynamicObject dynamicObject, boolean isNew, String entityName,int size){
        boolean isSingle = InfoGroupHelper.isSingleRowTpl(entityName);
        long count = flexPanelAp.getItems().stream().filter(arg -> arg.getKey().contains(targetKey.toLowerCase(Locale.ROOT)) && arg.getKey().contains("after")).count();
        String displayGroupName = groupName + (size > 1 && !isSingle ? count + 1 : "");
        FlexPanelAp flexAp = getTitlePanelAp(targetKey, displayGroupName, dynamicObject, isNew);
        if(isSingle){
            Optional<ControlAp<?>> first = flexPanelAp.getItems().stream().filter(arg -> arg.getKey().contains(targetKey.toLowerCase(Locale.ROOT))).findFirst();
            if(!first.isPresent()){
                flexPanelAp.getItems().add(flexAp);
            }
        } else {
            flexPanelAp.getItems().add(flexAp);
        }

        return displayGroupName;
    }

    /**
     * Builds one title row: the group label, an optional red rejection marker, and a right-aligned
     * pair of clickable labels. The labels are keyed lowercased targetKey + dataid +
     * "before-button" / "after-button"; click and onGetControl depend on the "button" and
     * "before"/"after" substrings.
     */
    private FlexPanelAp getTitlePanelAp(String targetKey, String groupName, DynamicObject dynamicObject, boolean isNew) {
        FlexPanelAp flexAp = ApCreateUtils.createFlexAp("Flex" + targetKey + dynamicObject.getLong("dataid") , String.valueOf(dynamicObject.getLong("dataid")));
        flexAp.setWrap(false);
        flexAp.setHeight(new LocaleString("28px"));
        flexAp.setAlignItems("center");
        setApStyle(flexAp,getMargin("0px", "0px", "0px", "0px"), null);

        // The key contains "Flex", so onGetControl resolves it to a Container at runtime.
        FlexPanelAp buttonFlexAp = ApCreateUtils.createFlexAp("btnFlexAp" + dynamicObject.getLong("dataid"), String.valueOf(dynamicObject.getLong("dataid")));
        buttonFlexAp.setJustifyContent("flex-end");
        setApStyle(buttonFlexAp,getMargin("0px", "0px", "0px", "0px"), null);

        LabelAp labelAp = ApCreateUtils.createLabelAp(targetKey.toLowerCase(Locale.ROOT) + dynamicObject.getLong("dataid"), groupName);
        labelAp.setFontSize(14);
        labelAp.setForeColor("#666666");
        labelAp.setLineHeight("20px");

        LabelAp buttonApBefore = new LabelAp();
        buttonApBefore.setKey(targetKey.toLowerCase(Locale.ROOT) + dynamicObject.getLong("dataid") + "before-button");
        setButtonUnSelectStyle(buttonApBefore);
        buttonApBefore.setName(new LocaleString(ResManager.loadKDString("变更前", "EntryDetailMobileDrawEdit_0", "hr-hspm-formplugin", new Object[0])));

        LabelAp buttonApAfter = new LabelAp();
        // "After" starts in the selected style because the "after" panel is the one visible at
        // first.
        setButtonSelectStyle(buttonApAfter);
        buttonApAfter.setName(new LocaleString(ResManager.loadKDString("变更后", "EntryDetailMobileDrawEdit_1", "hr-hspm-formplugin", new Object[0])));
        buttonApAfter.setKey(targetKey.toLowerCase(Locale.ROOT) + dynamicObject.getLong("dataid") + "after-button");

        flexAp.getItems().add(labelAp);

        if(isNew){
            addNopassField(targetKey, flexAp);
        }

        buttonFlexAp.getItems().add(buttonApBefore);
        buttonFlexAp.getItems().add(buttonApAfter);
        flexAp.getItems().add(buttonFlexAp);
        return flexAp;
    }

    /**
     * Appends one line "name:reason" plus CRLF to the cached rejection text, starting from empty
     * when nothing is cached. An empty reason is replaced by a localized "no reason given" text.
     * The accumulated text is what showConfirmWhenFirstOpen displays.
     */
    private void appendInfo(DynamicObject dynamicObject,String groupName){
        String info = this.getPageCache().get("notpassinfo") != null ? this.getPageCache().get("notpassinfo") : "";
        String reason = HRStringUtils.isNotEmpty(dynamicObject.getString("reason")) ? dynamicObject.getString("reason") : ResManager.loadKDString("未填写不通过理由", "AbstractMobileFormDrawEdit_3", "hr-hspm-formplugin", new Object[0]);
        this.getPageCache().put("notpassinfo", info + groupName + ":" + reason + "\r\n");
    }

    /**
     * For single-row templates, the first existing panel whose key contains the group's targetkey
     * and this type is reused, so all records of the group fill one panel per side. Otherwise a
     * new panel is added for each record. The field rows are drawn after the panel is chosen.
     */
    private void drawGroupFlexPanel(String type,FlexPanelAp flexPanelAp,Map<String,Object> map,List<DrawFormFieldDto> drawList,List<DynamicObject> longListEntryValue,Long dataid,String groupName, boolean isNew) {
        FlexPanelAp groupFlexAp = getFlexPanelAp(type, map, dataid);
        boolean isSingle = InfoGroupHelper.isSingleRowTpl(longListEntryValue.get(0).getString("entityname"));
        if(isSingle){
            Optional<ControlAp<?>> first = flexPanelAp.getItems().stream().filter(arg -> arg.getKey().contains(map.get("targetkey").toString().toLowerCase(Locale.ROOT)) && arg.getKey().contains(type)).findFirst();
            if(first.isPresent()) {
                ControlAp<?> controlAp = first.get();
                groupFlexAp = (FlexPanelAp)controlAp;
            } else {
                flexPanelAp.getItems().add(groupFlexAp);
            }
        } else {
            flexPanelAp.getItems().add(groupFlexAp);
        }
        drawMainFlex(type, drawList, flexPanelAp, groupFlexAp, longListEntryValue, dataid, groupName,isSingle,isNew);
        // Hides the "before" panel by its generated key, using the same key pattern that click
        // toggles.
        if(type.equals("before")){
            this.getView().setVisible(Boolean.FALSE,new String[]{map.get("targetkey").toString().toLowerCase(Locale.ROOT)+dataid+type+ "-groupflex"});
        }
    }

    /**
     * Builds a grey column panel with 12px top, left and right padding and 12px vertical margins.
     * Its key, targetkey + dataid + type + "-groupflex", must match what click rebuilds from a
     * button key.
     */
    private FlexPanelAp getFlexPanelAp(String type, Map<String, Object> map, Long dataid) {
        FlexPanelAp groupFlexAp = ApCreateUtils.createFlexAp(map.get("targetkey").toString().toLowerCase(Locale.ROOT) + dataid + type +"-groupflex", (String)map.get("groupname"));
        groupFlexAp.setDirection("column");
        groupFlexAp.setBackColor("#FAFAFA");
        Style style = new Style();
        groupFlexAp.setStyle(style);
        Padding padding = new Padding();
        style.setPadding(padding);
        padding.setTop("12px");
        padding.setLeft("12px");
        padding.setRight("12px");
        Margin margin = new Margin();
        style.setMargin(margin);
        margin.setTop("12px");
        margin.setBottom("12px");
        return groupFlexAp;
    }

    /**
     * Gives the control a new Style holding only the given margin, replacing any style it had; the
     * padding argument has no effect.
     */
    private void setApStyle(ControlAp flexAp, Margin margin, Padding padding) {
        Style style1 =new Style();
        flexAp.setStyle(style1);
        style1.setMargin(margin);
    }

    /**
     * Arguments come in left, right, top, bottom order, and empty ones become "0px". The common
     * call ("0px","0px","0px","12px") therefore gives only a 12px bottom margin.
     */
    private Margin getMargin(String left,String right,String top,String bottom) {
        Margin margin = new Margin();
        margin.setLeft(HRStringUtils.isNotEmpty(left) ? left : "0px");
        margin.setRight(HRStringUtils.isNotEmpty(right) ? right : "0px");
        margin.setTop(HRStringUtils.isNotEmpty(top) ? top : "0px");
        margin.setBottom(HRStringUtils.isNotEmpty(bottom) ? bottom : "0px");
        return margin;
    }

    /**
     * Matches every change row against every field descriptor by field name and entity
     * (origPageId), and draws one row for each match into groupFlexAp. Rows with no matching
     * descriptor are not shown. Attachments, pictures and all other field types are handled by
     * separate methods.
     */
    protected void drawMainFlex(String type, List<DrawFormFieldDto> drawList, FlexPanelAp flexPanelAp, FlexPanelAp groupFlexAp, List<DynamicObject> entryentity, Long dataid, String groupName, boolean isSingle, boolean isNew) {

        for(DynamicObject dynamicObject : entryentity) {

            for (DrawFormFieldDto fieldDto : drawList) {

                if(dynamicObject.getString("fieldname").equals(fieldDto.getField()) && dynamicObject.getString("entityname").equals(fieldDto.getOrigPageId())){
                    // The row key includes the field, dataid and side, so the before and after
                    // rows of the same field stay distinct.
                    FlexPanelAp lineFlexAp = ApCreateUtils.createFlexAp(fieldDto.getField() + "lineFlexap" + dataid + type, fieldDto.getName());
                    lineFlexAp.setWrap(false);
                    lineFlexAp.setGrow(0);
                    lineFlexAp.setWidth(new LocaleString("100%"));
                    setApStyle(lineFlexAp,getMargin("0px", "0px", "0px", "12px"), null);
                    String newvalue = dynamicObject.getString("newvalue");
                    String oldvalue = dynamicObject.getString("oldvalue");
                    String firstgroupnum = dynamicObject.getString("firstgroupnum");
                    String current = type.equals("after") ? newvalue : oldvalue;
                    long entryId = (Long) dynamicObject.getPkValue();

                    switch (fieldDto.getClassSimpleName()) {
                        case "AttachmentProp":
                            attachmentDeal(type, dataid, fieldDto, lineFlexAp, current);
                            break;
                        case "PictureProp":
                            pictureDeal(type, dataid, fieldDto.getField(), fieldDto.getName(), lineFlexAp,current);
                            break;
                        default:
                            defaultDeal(entryId, firstgroupnum, type, dataid, fieldDto, lineFlexAp, current);
                            break;
                    }
                    // Rejected fields get the red marker on both sides. The reason is recorded
                    // only on the "after" pass so it appears once in the rejection text.
                    if (dynamicObject.getBoolean("status")){
                        addNopassField(fieldDto.getField(), lineFlexAp);
                        if(type.equals("after")){
                            // In single-row groups only the field name prefixes the reason;
                            // otherwise the numbered group title is included, as in
                            // "Education2:School".
                            appendInfo(dynamicObject, isSingle ? fieldDto.getName() : groupName + ":" + fieldDto.getName());
                        }
                    }
                    groupFlexAp.getItems().add(lineFlexAp);
                }
            }
        }
    }

    /**
     * Appends a red "(not passed)" label, keyed field + "entrylable", at the end of the given row
     * so it sits after the field's value.
     */
    private void addNopassField(String field, FlexPanelAp lineFlexAp) {
        LabelAp entryLable = ApCreateUtils.createLabelAp(field + "entrylable", "");
        entryLable.setFontSize(12);
        entryLable.setShrink(0);
        entryLable.setAlignSelf("center");
        entryLable.setLineHeight("16px");
        entryLable.setName(new LocaleString(ResManager.loadKDString("（不通过）", "FieldContainerViewService_2", "hr-hspm-formplugin", new Object[0])));
        entryLable.setForeColor("#FB2323");
        lineFlexAp.getItems().add(entryLable);
    }

    /**
     * Adds a name label and a picture field locked in every status. The runtime control is built
     * only to obtain its key for pushing the image value "v" to the client, and this happens only
     * when the value is non-empty.
     */
    private void pictureDeal(String type, Long dataid, String field, String name, FlexPanelAp lineFlexAp,String current) {
        LabelAp labelApKey =  ApCreateUtils.createLabelAp(field + "key" + dataid + type, name);
        labelApKey.setWidth(new LocaleString("80px"));
        labelApKey.setAutoTextWrap(true);
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(field + dataid + type);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setWidth(new LocaleString("100%"));
        fieldAp.setLock("view,edit,new,submit,audit");
        fieldAp.setShrink(0);
        fieldAp.setGrow(0);
        PictureField pictureField = new PictureField();
        pictureField.setKey(field + dataid + type);
        pictureField.setName(new LocaleString(name));
        fieldAp.setField(pictureField);
        FieldEdit fieldEdit = (FieldEdit)fieldAp.buildRuntimeControl();
        if(HRStringUtils.isNotEmpty(current)){
            IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            proxy.setFieldProperty(fieldEdit.getKey(), "v", current);
        }
        lineFlexAp.getItems().add(labelApKey);
        lineFlexAp.getItems().add(fieldAp);
    }

    /**
     * Adds a locked attachment panel. When the value is non-empty, attachments are fetched for the
     * field's entity, using the value as the record key. A value of "0" shows none. Each listed
     * attachment gets the visible flag "1111" before the list is pushed to the client.
     */
    private void attachmentDeal(String type, Long dataid, DrawFormFieldDto fieldDto, FlexPanelAp lineFlexAp,String current) {
        AttachmentPanelAp attachmentPanelAp = new AttachmentPanelAp();
        attachmentPanelAp.setCollapsible(false);
        attachmentPanelAp.setKey(fieldDto.getField() + dataid + type);
        attachmentPanelAp.setName(new LocaleString(fieldDto.getName()));
        attachmentPanelAp.setWidth(new LocaleString("100%"));
        attachmentPanelAp.setLock("view,edit,new,submit,audit");
        attachmentPanelAp.setShrink(0);
        attachmentPanelAp.setGrow(0);

        AttachmentPanel attachmentPanel = (AttachmentPanel)attachmentPanelAp.buildRuntimeControl();
        if(HRStringUtils.isNotEmpty(current)){
            List<Map<String, Object>> displayAttachment = AttachmentServiceHelper.getAttachments(fieldDto.getOrigPageId(), current, fieldDto.getField(), this.getView() instanceof IMobileView);
            if(current.equals("0")){
                displayAttachment = new ArrayList<>();
            }
            if(displayAttachment.size() > 0){
                for(Map<String, Object> attachmentMap : displayAttachment){
                    attachmentMap.put("visible", "1111");
                }
                IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                proxy.setFieldProperty(attachmentPanel.getKey(), "v", displayAttachment);
            }
        }
        lineFlexAp.getItems().add(attachmentPanelAp);
    }

    /**
     * Adds a name label and a value label. The value starts as the raw value, or "-" when empty,
     * and is then converted for display. An extension hook may replace the value through the DTO;
     * the label is renamed only when the returned value differs from the raw one.
     */
    private void defaultDeal(long entryId, String firstgroupnum, String type, Long dataid, DrawFormFieldDto fieldDto, FlexPanelAp lineFlexAp,String current) {
        LabelAp labelApKey = ApCreateUtils.createLabelAp(fieldDto.getField() + "key" + dataid + type, fieldDto.getName());
        labelApKey.setWidth(new LocaleString("80px"));
        labelApKey.setAutoTextWrap(true);
        labelApKey.setShrink(0);
        LabelAp labelApValue = ApCreateUtils.createLabelAp(fieldDto.getField() + "value" + dataid + type, HRStringUtils.isNotEmpty(current) ? current : "-");
        labelApValue.setAutoTextWrap(true);
        dealDataDisplay(fieldDto, current, labelApValue);

        EmployeeBillParamsDTO paramsDTO = new EmployeeBillParamsDTO(firstgroupnum, dataid, fieldDto.getOrigPageId(), fieldDto.getField(), current, entryId);
        MobileBillDetailExtUtil.modifyEmployeeBillDetail(paramsDTO);
        if (!HRStringUtils.equals(current, paramsDTO.getValue())) {
            labelApValue.setName(new LocaleString(paramsDTO.getValue()));
        }

        Style style = new Style();
        Margin margin = new Margin();
        style.setMargin(margin);
        margin.setLeft("16px");
        labelApValue.setStyle(style);

        lineFlexAp.getItems().add(labelApKey);
        lineFlexAp.getItems().add(labelApValue);
    }

    /**
     * Converts a raw stored value into display text. Base data and multi-base data are resolved to
     * names. Combo values become the caption of the matching item, booleans become a localized
     * yes/no with "-" for empty, and dates given as epoch millis are formatted yyyy-MM-dd in the
     * system time zone. The base-data check runs separately from the if-else chain below it.
     */
    private void dealDataDisplay(DrawFormFieldDto fieldDto, String current, LabelAp labelApValue) {
        if(CommonUtil.isBaseDataType(FieldTypeEnum.getTypeClassObject(FieldTypeEnum.BASE_DATA.getCode()), fieldDto.getClassSimpleName())){
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(fieldDto.getBaseEntityId());
            if(HRStringUtils.isNotEmpty(current)){
                // The raw value is parsed as a record id. A missing record shows "-", and an empty
                // value leaves the label from defaultDeal unchanged.
                QFilter qFilter = new QFilter("id", "=", Long.parseLong(current));
                DynamicObject name = serviceHelper.queryOne("name", new QFilter[]{qFilter});
                if(name != null){
                    labelApValue.setName(new LocaleString(name.getString("name")));
                } else {
                    labelApValue.setName(new LocaleString("-"));
                }
            }
        }
        if("ComboProp".equals(fieldDto.getClassSimpleName())){
            List<ComboItem> comboItemList = fieldDto.getComboItemList();
            Optional<ComboItem> first = comboItemList.stream().filter(arg -> arg.getValue().equals(current)).findFirst();
            first.ifPresent(comboItem -> labelApValue.setName(comboItem.getCaption()));
        } else if("BooleanProp".equals(fieldDto.getClassSimpleName())){
            String value = HRStringUtils.isEmpty(current) ? "-" : !Boolean.parseBoolean(current) ? ResManager.loadKDString("否", "AbstractCardDrawEdit_12", "hr-hspm-formplugin", new Object[0])
                    : ResManager.loadKDString("是", "AbstractCardDrawEdit_13", "hr-hspm-formplugin", new Object[0]);
            labelApValue.setName(new LocaleString(value));
        } else if("MulBasedataProp".equals(fieldDto.getClassSimpleName())){
            labelApValue.setName(new LocaleString(ValueConvertHelper.handleMulBaseData(current, fieldDto.getBaseEntityId())));
        }else if("AdminDivisionProp".equals(fieldDto.getClassSimpleName())){
            labelApValue.setName(new LocaleString(ValueConvertHelper.handleAdminDivisionField(current)));
        } else if("DateProp".equals(fieldDto.getClassSimpleName()) && HRStringUtils.isNotEmpty(current) && !current.equals("null")){
            String format = HRDateTimeUtils.format(new Date(Long.parseLong(current)), "yyyy-MM-dd", KDDateUtils.getSysTimeZone());
            labelApValue.setName(new LocaleString(format));
            if(CommonUtil.getMaxDate(new Date(Long.parseLong(current)))) {
                labelApValue.setName(new LocaleString("-"));
            }
        }
    }

    /**
     * Selected toggle style: blue text on a light background. It also adds an 8px left margin that
     * the unselected style lacks, which keeps the pair spaced when the styles swap.
     */
    private void setButtonSelectStyle(LabelAp buttonAp) {
        buttonAp.setForeColor("#276FF5");
        buttonAp.setBackColor("#F2F9FF");
        buttonAp.setClickable(true);
        buttonAp.setHeight(new LocaleString("28px"));
        buttonAp.setWidth(new LocaleString("58px"));
        buttonAp.setShrink(0);
        buttonAp.setFontSize(12);
        buttonAp.setLabelStyle("2");
        buttonAp.setRadius("4px");

        Style style = new Style();
        buttonAp.setStyle(style);
        Border border = new Border();
        style.setBorder(border);
        border.setTop("1px solid #276FF5");
        border.setBottom("0.5px solid #276FF5");
        border.setLeft("0.5px solid #276FF5");
        border.setRight("0.5px solid #276FF5");
        style.setMargin(getMargin("8px", "0px", "0px", "0px"));
    }

    /**
     * Unselected toggle style: dark text on grey with a matching border and no margin.
     */
    private void setButtonUnSelectStyle(LabelAp buttonAp) {
        buttonAp.setHeight(new LocaleString("28px"));
        buttonAp.setWidth(new LocaleString("58px"));
        buttonAp.setFontSize(12);
        buttonAp.setLabelStyle("2");
        buttonAp.setRadius("4px");
        buttonAp.setClickable(true);
        buttonAp.setForeColor("#212121");
        buttonAp.setBackColor("#F2F2F2");
        buttonAp.setShrink(0);
        Style style = new Style();
        buttonAp.setStyle(style);
        Border border = new Border();
        style.setBorder(border);
        border.setTop("1px solid #f2f2f2");
        border.setBottom("0.5px solid #f2f2f2");
        border.setLeft("0.5px solid #f2f2f2");
        border.setRight("0.5px solid #f2f2f2");
    }

    /**
     * Maps each field config of one sub-group to a DrawFormFieldDto. The numeric limits (maxcount,
     * scale, precision) default to 0 when absent, and the class simple name comes from the field's
     * "type" through FieldTypeEnum. The combo map is rebuilt from the whole group config for every
     * field.
     */
    public List<DrawFormFieldDto> formatFlexFields(Map<String, Object> group,Map<String,Object> map) {

        List<Map<String, Object>> fields = (List<Map<String, Object>>) group.get("fields");
        return fields.stream().map(field -> {
            DrawFormFieldDto drawFormFieldDto = new DrawFormFieldDto()
                    .setField(field.get("number")).setMaxCount(field.get("maxcount") != null ? Integer.parseInt(field.get("maxcount").toString()): 0)
                    .setMaxSize(field.get("max")).setMinSize(field.get("min"))
                    .setScale(field.get("scale") != null ?  Integer.parseInt(field.get("scale").toString()) : 0)
                    .setPrecision(field.get("precision") != null ?Integer.parseInt(field.get("precision").toString()) : 0).setName(field.get("displayname"))
                    .setClassSimpleName(FieldTypeEnum.geCodeByFieldType(field.get("type")).getCodeSimpleName()).setLock((boolean) field.get("isedit"))
                    .setMustInput((Boolean) field.get("isrequired")).setFireUptEvt(true).setOrigPageId(field.get("pnumber"))
                    .setComboItemList(getComboItemMap(map).get(field.get("number"))).setBaseEntityId(field.get("refkey")).setHasEmptyText(true)
                    .setIsAudit((Boolean) field.get("isaudit"));
            return drawFormFieldDto;
        }).collect(Collectors.toList());

    }
    /**
     * Collects combo items for every combo field in the group config, keyed by the field's full
     * number. Empty or null groups give an empty map.
     */
    protected Map<String, List<ComboItem>> getComboItemMap(Map<String, Object> tabList) {
        Map<String, List<ComboItem>> map = new HashMap<>(16);
        if (tabList != null && !CollectionUtils.isEmpty((List) tabList.get("groups"))) {
            List<Map<String, Object>> groups = (List) tabList.get("groups");

            for (Map<String, Object> group : groups) {
                List<Map<String, Object>> fields = (List) group.get("fields");
                if (CollectionUtils.isEmpty(fields)) {
                    continue;
                }
                for (Map<String, Object> field : fields) {
                    if (FieldTypeEnum.COMBO.getType().equals(field.get("type"))) {
                        String number = (String) field.get("number");
                        String pnumber = (String) field.get("pnumber");
                        String getNumber = "";
                        // Works out which number to look the items up by. A number containing
                        // "businessstatus" keeps the part before its first "-", so
                        // "x-businessstatus" becomes "x". When "across_entity" is present, the
                        // part after the first "-" is used instead, giving "businessstatus".
                        if (number.contains("businessstatus")) {
                            getNumber = number.split("-")[0];
                        } else {
                            getNumber = number;
                        }

                        if (field.get("across_entity") != null && number.contains("-")) {
                            getNumber = number.substring(number.indexOf("-") + 1);
                        }

                        // Items are loaded only when both the number and the owning entity
                        // (pnumber) are non-empty.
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
     * Dispatches on the clicked key; earlier branches take precedence. Toggle keys are split at
     * "before"/"after" to find the panel prefix: "000042before-button" hides
     * "000042after-groupflex" and shows "000042before-groupflex".
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if(key.contains("before-button")){
            this.getView().setVisible(Boolean.FALSE,new String[]{key.substring(0, key.indexOf("before")) + "after-groupflex"});
            this.getView().setVisible(Boolean.TRUE,new String[]{key.substring(0, key.indexOf("before")) + "before-groupflex"});
            changeButtonStyle(key);
        } else if(key.contains("after-button")){
            this.getView().setVisible(Boolean.FALSE,new String[]{key.substring(0, key.indexOf("after")) + "before-groupflex"});
            this.getView().setVisible(Boolean.TRUE,new String[]{key.substring(0, key.indexOf("after")) + "after-groupflex"});
            changeButtonStyle(key);
        } else if(key.contains("openmore")){
            this.getView().setVisible(Boolean.TRUE,new String[]{"container"});
            this.getView().setVisible(Boolean.TRUE,new String[]{"closepanel"});
            this.getView().setVisible(Boolean.FALSE,new String[]{"openmorepanel"});
            this.getView().setVisible(Boolean.TRUE,new String[]{"switchtohome"});
            if (getBill() != null && getBill().getString("billstatus").equals("G")) {
                this.getView().setVisible(Boolean.TRUE,new String[]{"notpassinfo"});
            }
        } else if(key.contains("close")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"container"});
            this.getView().setVisible(Boolean.FALSE,new String[]{"closepanel"});
            this.getView().setVisible(Boolean.TRUE,new String[]{"openmorepanel"});
            this.getView().setVisible(Boolean.FALSE,new String[]{"switchtohome"});
            this.getView().setVisible(Boolean.FALSE,new String[]{"notpassinfo"});
        } else if(key.equals("switchtohome")){
            this.getView().getParentView().close();
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        } else if(key.equals(CANCEL)){
            if(!CommonUtil.hasPerm("hspm_infoapproval", "80513207000000ac", "hssc", getView())) {
                this.getView().showErrorNotification(HRBaseUtils.getNoPermMsg());
                return;
            }
            String changeDesc = ResManager.loadKDString("撤销后档案信息审批单据将会失效，是否撤销？", "EntryDetailMobileDrawEdit_4", "hr-hspm-formplugin", new Object[0]);
            this.getView().showConfirm(" ", changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener(CANCEL, this));
        } else if (key.equals("notpassinfo")) {
            DynamicObject entry = getBill();
            showConfirmWhenFirstOpen(true, entry);
        }
    }

    /**
     * Rebuilds both toggle labels: the clicked key gets the selected style, and its partner, found
     * by swapping "before" and "after" in the key, gets the unselected style. Captions are set
     * again because the new metadata replaces the old control entirely.
     */
    private void changeButtonStyle(String selectKey) {
        LabelAp select = new LabelAp();
        LabelAp unSelect = new LabelAp();
        String unSelectKey = "";
        if(selectKey.contains("before-button")){
            unSelectKey = selectKey.replace("before", "after");
            select.setName(new LocaleString(ResManager.loadKDString("变更前", "EntryDetailMobileDrawEdit_0", "hr-hspm-formplugin", new Object[0])));
            unSelect.setName(new LocaleString(ResManager.loadKDString("变更后", "EntryDetailMobileDrawEdit_1", "hr-hspm-formplugin", new Object[0])));
        } else {
            unSelectKey = selectKey.replace("after", "before");
            unSelect.setName(new LocaleString(ResManager.loadKDString("变更前", "EntryDetailMobileDrawEdit_0", "hr-hspm-formplugin", new Object[0])));
            select.setName(new LocaleString(ResManager.loadKDString("变更后", "EntryDetailMobileDrawEdit_1", "hr-hspm-formplugin", new Object[0])));
        }

        select.setKey(selectKey);
        unSelect.setKey(unSelectKey);
        setButtonSelectStyle(select);
        setButtonUnSelectStyle(unSelect);
        this.getView().updateControlMetadata(selectKey, select.createControl());
        this.getView().updateControlMetadata(unSelectKey, unSelect.createControl());
    }


    /**
     * Generated keys do not exist in the form's metadata, so runtime controls are supplied here.
     * Keys containing "button" become Labels wired to this plugin's click handler, and keys
     * containing "flex" in any case become Containers so visibility changes apply. The "button"
     * check comes first.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if(e.getKey().contains("button")){
            Label button = new Label();
            button.setKey(e.getKey());
            button.addClickListener(this);
            button.setView(getView());
            e.setControl(button);
        } else if(e.getKey().toLowerCase(Locale.ROOT).contains("flex")){
            Container container = new Container();
            container.setKey(e.getKey());
            container.setView(getView());
            e.setControl(container);
        }
    }

    /**
     * A "cnfId" custom parameter means preview mode, passed on as isPreview "1". Otherwise the id
     * comes from the current user's person record. An id of 0 returns null, which stops drawing in
     * beforeBindData. The "mainentry" and "headentity" lists are returned under "groups" and
     * "headentity".
     */
    private Map<Object, List<Map<String, Object>>> getGroupsInfo() {
        long cnfId = 0;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 预览
        String previewCnfId = (String) formShowParameter.getCustomParam("cnfId");
        String isPreview = null;
        if (HRStringUtils.isNotEmpty(previewCnfId)) {
            cnfId = Long.parseLong(previewCnfId);
            isPreview = "1";
        } else {
            Tuple<Boolean, Long> cnfInfo = getConfigInfo();
            cnfId = cnfInfo.item2;
        }

        if(cnfId == 0){
            return null;
        }
        Map<String, Object> infoGroupConfig = PageRegConfigService.getInstance().getInfoGroupConfig(cnfId, ClientTypeEnum.EMPLOYEE_MOBILE.getCode(),isPreview);
        List<Map<String, Object>> groups = (List<Map<String, Object>>) infoGroupConfig.get("mainentry");
        List<Map<String, Object>> headGroups = (List<Map<String, Object>>) infoGroupConfig.get("headentity");
        Map<Object, List<Map<String, Object>>>
                hashMap = new HashMap<>();
        hashMap.put("groups", groups);
        hashMap.put("headentity", headGroups);
        return hashMap;
    }
    /**
     * Looks up the logged-in user's person, then that person's primary file, then runs the rule
     * engine to obtain the configuration id. Each failure, and any exception, writes a localized
     * message to "errorinfo" and returns FALSE with id 0. On success the person id is also stored
     * in the page cache.
     */
    private Tuple<Boolean, Long> getConfigInfo() {
        Long cnfId = 0L;
        try {
            Map<String, Object> resultPerson = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getPersonModelId", new Object[0]);
            logger.info("getPersonModelIdResp{}", resultPerson);
            boolean reqPerson = false;
            if (resultPerson == null || resultPerson.size() == 0) {
                reqPerson = true;
            }
            if (reqPerson) {
                this.getModel().setValue("errorinfo", ResManager.loadKDString("登录用户获取的人员信息为空。", "MobileHomeTemplatePlugin_0", "hr-hspm-formplugin", new Object[0]));
                return Tuple.create(Boolean.FALSE, cnfId);
            }

            Map<String, Object> idData = (Map<String, Object>) resultPerson.get("data");
            logger.info("idData{}", idData);
            // A person id of 0 counts as missing, the same as an absent or empty "data" map.
            if (idData == null || idData.size() == 0 || (Long) idData.get("person") == 0L) {
                reqPerson = true;
            }

            if (reqPerson) {
                this.getModel().setValue("errorinfo", ResManager.loadKDString("登录用户获取的人员ID为空。", "MobileHomeTemplatePlugin_1", "hr-hspm-formplugin", new Object[0]));
                return Tuple.create(Boolean.FALSE, cnfId);
            }
            DynamicObject erFileDy = ErmanFileRepository.getPrimaryErmanFile((Long) idData.get("person"));
            IPageCache pageCache = this.getView().getPageCache();
            String personId = String.valueOf(idData.get("person"));
            logger.info("personId{}", personId);
            pageCache.put("personId", personId);
            if (erFileDy == null) {
                this.getModel().setValue("errorinfo", ResManager.loadKDString("登录用户获取的人员档案为空。", "MobileHomeTemplatePlugin_2", "hr-hspm-formplugin", new Object[0]));
                return Tuple.create(Boolean.FALSE, cnfId);
            }
            Tuple<Boolean, Long> tuple = AttacheHandlerService.getInstance().handleRuleEngine(this.getView(), erFileDy.getLong("id"), erFileDy, "hspm" + ClientTypeEnum.EMPLOYEE_MOBILE.getCode(), ClientTypeEnum.EMPLOYEE_MOBILE.getCode(), null, false);
            cnfId = tuple.item2;
        } catch (Exception exc) {
            this.getModel().setValue("errorinfo", ResManager.loadKDString("调用获取人员信息异常。", "MobileHomeTemplatePlugin_3", "hr-hspm-formplugin", new Object[0]));
            logger.error("getPersonModelIdError", exc);
            return Tuple.create(Boolean.FALSE, cnfId);
        }
        return Tuple.create(Boolean.TRUE, cnfId);
    }

    /**
     * Registers the statically keyed controls; the generated toggle labels get their listener in
     * onGetControl instead.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"openmore"});
        this.addClickListeners(new String[]{"close"});
        this.addClickListeners(new String[]{"switchtohome"});
        this.addClickListeners(new String[]{"cancel"});
        this.addClickListeners(new String[]{"notpassinfo"});
    }

    /**
     * Only a Yes reply to the CANCEL confirm triggers the withdrawal; other callbacks and replies
     * do nothing here.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (CANCEL.equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.toString().equals(messageBoxClosedEvent.getResultValue())) {
            abandon();
        }
    }

    /**
     * Reloads the bill and withdraws it only when billstatus is "D"; any other status, or a
     * missing bill, ends with no message. On success it shows a toast, refreshes and notifies the
     * parent view, and closes; on failure it shows the returned message.
     */
    private void abandon(){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hspm_infoapproval");
        Object billno = getModel().getValue("billno");
        QFilter billnoFilter = new QFilter("billno", "=", billno);
        DynamicObject entry = serviceHelper.loadDynamicObject(billnoFilter);
        if(entry != null && entry.getString("billstatus").equals("D")){
            Tuple<Boolean, String> result = ApprovalHelper.widthDraw(this.getModel().getDataEntity(true));
            if (result.item1) {
                this.getView().showMessage(ResManager.loadKDString("成功", "EntryDetailMobileDrawEdit_2",
                        "hr-hspm-formplugin", new Object[0]), "", MessageTypes.ImageWithText_m);
                this.getView().getParentView().updateView();
                this.getView().sendFormAction(this.getView().getParentView());
                this.getView().close();
            } else {
                getView().showErrorNotification(result.item2);
            }
        }
    }
}
