/*
 * Shows a person's records on a mobile page as cards, and leaves the business-specific parts to
 * hooks that subclasses override. Before binding, it parses the group and field configuration from
 * the show parameters into tabList and lets subclasses fill cardDrawDTO through the set* hooks. It
 * then queries each group's entity into flat "entity.field" string maps, records the shown record
 * ids in the page cache and draws the cards, either as one list or as one tab page per group.
 * Clicking a card or the add menu item opens a floating detail form. Clicking a delete label
 * starts a confirmed delete, which is checked against the recorded ids. An entry cache in the
 * parent view's page cache under "<groupname>-entrycache" decides which records are kept, overlays
 * their values, and is pruned after a delete.
 */
package kd.hr.hspm.formplugin.web.mobile.schedule.base;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.MenuItem;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.helper.ValueConvertHelper;
import kd.sdk.hr.hspm.business.helper.CardDrawElyMobHelper;
import kd.hr.hspm.business.util.PageDrawUtil;
import kd.sdk.hr.hspm.common.dto.CardDrawDTO;
import kd.sdk.hr.hspm.common.dto.FieldDTO;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.hr.hspm.common.constants.PersonModelClassificationEnum;
import kd.sdk.hr.hspm.common.utils.ComboItemUtil;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;
import kd.sdk.hr.hspm.common.utils.PersonModelUtil;
import kd.sdk.hr.hspm.common.utils.PropertyHelper;

/**
 * 移动卡片编辑页基类，和业务耦合的内容留可重写的方法给业务实现。
 **/
@Deprecated
public class AbstractMobCardEdit extends AbstractMobFormPlugin implements TabSelectListener {

    private static final Log LOGGER = LogFactory.getLog(AbstractMobCardEdit.class);

    /**
     * Parsed configuration parameters for this page; it holds groupname, the groups and their
     * fields. It is reassigned by analysisConfigParams, preOpenForm, getDialogEntity and
     * deleteApprovalCache, so it always reflects the latest parse of the show parameters.
     */
    protected Map<String, Object> tabList = null;

    /**
     * Card layout settings; the set* hooks receive its parts, and drawCard reads its content
     * fields and usedFieldSet for every card.
     */
    protected CardDrawDTO cardDrawDTO = new CardDrawDTO();

    /**
     * One list of row maps per configured group, in the same order as the groups, so draw can
     * match a group to its data by index. Each row maps "entity.field" to a display string.
     */
    private final List<List<Map<String, String>>> groupDataList = new ArrayList<>(2);

    @Override
    public void beforeBindData(EventObject args) {
        // Order matters: parse parameters, let subclasses configure fields, load data, record the
        // ids, then draw. If parsing fails, nothing after the warning runs and the page stays
        // empty.
        super.beforeBindData(args);
        //解析参数
        if (!analysisConfigParams(getView().getFormShowParameter())) {
            LOGGER.warn("analysisConfigParams fail");
            return;
        }

        setTitleField(cardDrawDTO.getTitleField());//标题字段配置
        setBracketField(cardDrawDTO.getBracketField());//括号显示字段配置
        setTagField(cardDrawDTO.getTagField());//标签字段配置
        setTimeLineField(cardDrawDTO.getTimeLineField());//区间字段配置
        setContentField(cardDrawDTO.getContentField());//内容字段配置

        //设置数据
        setData(groupDataList);
        // Must run after setData, because it reads the lists that setData has just filled.
        keepDataId();
        //绘制卡片
        draw();
    }

    /**
     * Builds the whitelist that confirmCallBack checks before deleting, so a delete key can only
     * target a record that this page actually showed.
     */
    private void keepDataId() {
        //记住该页面的数据id,防止通过id做非法删除
        if (!CollectionUtils.isEmpty(groupDataList)) {
            Set<String> dataIds = new HashSet<>();
            for (List<Map<String, String>> list : groupDataList) {
                if (!CollectionUtils.isEmpty(list)) {
                    for (Map<String, String> data : list) {
                        String dataId = CardDrawElyMobHelper.getDataId(data);
                        // For example, if a row holds "hrpi_pereduexp.id" -> "123" and its data id
                        // is "123", the stored entry is "hrpi_pereduexp:123".
                        dataIds.add(getDataEntity(data, dataId) + ":" + dataId);
                    }
                }
            }
            // When no group data exists, "data_ids" is never written, and confirmCallBack then
            // rejects every delete.
            getView().getPageCache().put("data_ids", SerializationUtils.toJsonString(dataIds));
        }
    }

    /**
     * Finds the entity prefix by looking for a key ending in ".id" whose value equals dataId;
     * "hrpi_x.id" -> "hrpi_x". If no key matches, it returns "", which gives whitelist entries
     * such as ":123".
     */
    private static String getDataEntity(Map<String, String> data, String dataId) {
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            if (key != null && key.endsWith(".id") && HRStringUtils.equals(entry.getValue(), dataId)) {
                return key.substring(0, key.length() - 3);
            }
        }
        return "";
    }

    /**
     * Has the side effect of overwriting tabList. It returns false only when the parameters cannot
     * be parsed into a map.
     */
    private boolean analysisConfigParams(FormShowParameter formShowParameter) {
        LOGGER.info(MessageFormat.format("===analysisConfigParams==={0}", formShowParameter.getCustomParams()));
        tabList = ParamAnalysisUtil.getParams(formShowParameter);
        if (tabList != null) {
            return true;
        }
        return false;
    }


    protected void setTitleField(FieldDTO titleField) {
    }

    protected void setBracketField(FieldDTO bracketField) {
    }

    protected void setTagField(FieldDTO tagField) {
    }

    protected void setContentField(FieldDTO contentField) {
    }

    /**
     * Passed to the content-row helper to decide whether each content row shows its field caption.
     */
    protected boolean hasContentTitle() {
        return true;
    }

    /**
     * The default of false means cards get no delete panel; subclasses return true to allow
     * deletes.
     */
    protected boolean hasDeleteOperate() {
        return false;
    }

    /**
     * The default of false hides the "mtoolbarap" toolbar and skips registering the add click
     * listener.
     */
    protected boolean hasAddOperate() {
        return false;
    }

    /**
     * Controls both the arrow icon on each card and whether card containers become clickable in
     * onGetControl.
     */
    protected boolean enableEnterDetail() {
        return true;
    }

    /**
     * 时间轴字段配置
     * Tuple<A,B>
     * A-开始时间字段 B-结束时间字段
     **/
    protected void setTimeLineField(List<Tuple<String, String>> timeLineField) {
    }

    /**
     * 修改Label
     **/
    protected void changeLabel(LabelAp labelAp) {
    }

    /**
     * 查询其他的数据
     **/
    protected void queryAdditionalField(Map<String, Object> group) {

    }

    /**
     * Fills groupDataList with one list per group, even an empty one. It returns early, adding
     * nothing, when tabList is unset or there are no custom params.
     */
    protected void setData(List<List<Map<String, String>>> groupDataList) {

        if (tabList == null) {
            return;
        }

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (formShowParameter == null || CollectionUtils.isEmpty(formShowParameter.getCustomParams())) {
            return;
        }

        // groupname is the key used to find this page's entry cache in the parent view.
        String groupName = (String) tabList.get("groupname");
        //标签页
        List<Map<String, Object>> groups = ParamAnalysisUtil.getGroups(tabList);
        if (!CollectionUtils.isEmpty(groups)) {
            for (Map<String, Object> group : groups) {

                // Runs for each group before that group's fields are read.
                queryAdditionalField(group);

                // Fields are grouped by their pnumber (the entity they belong to); a field with a
                // null pnumber makes the grouping throw.
                List<Map<String, Object>> fields = ParamAnalysisUtil.getFields(group);
                List<Map<String, String>> dataList = new ArrayList<>();
                if (!CollectionUtils.isEmpty(fields)) {
                    //同一组字段会在同一张数据表上取值
                    Map<String, List<Map<String, Object>>> groupFields = fields.stream()
                            .collect(Collectors.groupingBy(val -> (String) val.get("pnumber")));

                    // Used only for the school-name override below, which applies just on the
                    // hspm_pereduexp_mdv page.
                    String entityId = getView().getEntityId();

                    // 获取需要的json字符串中对应的数据
                    for (Map.Entry<String, List<Map<String, Object>>> entry : groupFields.entrySet()) {
                        // The selected columns are the configured field numbers plus datastatus,
                        // which the draft check below needs.
                        List<String> selectProps = entry.getValue().stream()
                                .map(val -> (String) val.get("number"))
                                .collect(Collectors.toList());
                        // 增加查询数据状态属性
                        selectProps.add("datastatus");
                        // A null filter means this entity must not be queried, unless the page is
                        // in preview mode.
                        QFilter qFilter = getQFilter(entry, formShowParameter.getCustomParams());
                        // Entities named hrpi_pereduexpcert are never loaded here.
                        if (entry.getKey().equals("hrpi_pereduexpcert")) {
                            continue;
                        }
                        Object ispreview = formShowParameter.getCustomParam("ispreview");
                        if (qFilter == null && ispreview == null) {
                            continue;
                        }

                        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entry.getKey());
                        String orderBys = getOrderBys(entry.getKey());
                        // LimitParam must be numeric, because it is parsed with Integer.parseInt
                        // and used as the row limit of the query.
                        Object limitParam = formShowParameter.getCustomParams().get("LimitParam");
                        DynamicObject[] dataArray;
                        if (limitParam == null) {
                            dataArray = serviceHelper.query(String.join(",", selectProps),
                                    new QFilter[]{qFilter}, orderBys);
                        } else {
                            dataArray = serviceHelper.query(String.join(",", selectProps),
                                    new QFilter[]{qFilter}, orderBys, Integer.parseInt(limitParam.toString()));
                        }

                        if (dataArray != null && dataArray.length > 0) {

                            // Keyed by field number; two fields with the same number in one entity
                            // make toMap throw IllegalStateException.
                            Map<String, Map<String, Object>> fieldMap = entry.getValue().stream()
                                    .collect(Collectors.toMap(val -> val.get("number").toString(), val -> val));
                            Set<String> strings = fieldMap.keySet();

                            // A row is kept when datastatus is not "-3". Only "-3" rows reach
                            // isAbandonData, which keeps them if the entry cache marks them as new
                            // and otherwise deletes them and drops them.
                            for (DynamicObject dynamicObject : dataArray) {
                                //移除草稿
                                if (!"-3".equals(dynamicObject.getString("datastatus")) ||
                                        !isAbandonData(groupName, dynamicObject)) {
                                    // 规避学校：页面标签显示 学校名称：hspm_pereduexp_mdv 我的学历标签 毕业院校 手工录入内容保留下来
                                    if (strings.contains("schoolrecord") && strings.contains("graduateschool")) {
                                        // When graduateschool carries one particular number, the
                                        // manually typed schoolrecord text is shown in its place.
                                        String value = dynamicObject.getString("schoolrecord");
                                        if (HRStringUtils.equals(entityId, "hspm_pereduexp_mdv")) {
                                            if (HRStringUtils.equals(dynamicObject.getString("graduateschool.number"), "30000010_S")) {
                                                dynamicObject.set("graduateschool", value);
                                            }
                                        }
                                    }
                                    // Cached values are written onto the object before it is
                                    // converted, so the card shows the cached values rather than
                                    // the stored ones.
                                    updateCacheDataIfExist(groupName, dynamicObject);
                                    dataList.add(changeToMap(entry.getKey(), fieldMap, dynamicObject));
                                }
                            }
                        }
                        // Only the first entity in the grouping map's iteration order that gets
                        // past the skips above is queried; the group's other entities are not
                        // loaded.
                        break;
                    }
                }
                // Added even when empty, so groupDataList stays index-aligned with the groups.
                groupDataList.add(dataList);
            }
        }
    }

    /**
     * Treats a "-3" record as abandoned unless the parent entry cache has an entry with isnew true
     * and the same id and entity name. An abandoned record is deleted through delData right away.
     */
    private boolean isAbandonData(String groupName, DynamicObject dynamicObject) {
        // 默认废弃数据
        boolean isAbandonData = true;
        // Returns null when there is no groupname or no parent view; in that case every "-3"
        // record counts as abandoned.
        String cacheValue = getGroupAuditCacheValue(groupName);
        if (HRStringUtils.isNotEmpty(cacheValue)) {
            List<Map<String, Object>> groupFields = (List<Map<String, Object>>) SerializationUtils.fromJsonString(cacheValue, List.class);
            if (!CollectionUtils.isEmpty(groupFields)) {
                Long id = dynamicObject.getLong("id");
                String entityName = dynamicObject.getDynamicObjectType().getName();
                for (Map<String, Object> map : groupFields) {
                    // The id is compared with Long.equals, so the cached dataid must deserialize
                    // to a Long equal to the record id to count as a match.
                    if (Boolean.TRUE.equals(map.get("isnew"))
                            && id.equals(map.get("dataid"))
                            && entityName.equals(map.get("entityName"))) {
                        isAbandonData = false;
                        break;
                    }
                }
            }
        }
        if (isAbandonData) {
            // 移除草稿
            try {
                delData(dynamicObject.getDynamicObjectType().getName(), dynamicObject.getLong("id"));
            } catch (Exception e) {
                // A failed delete is only logged; the record is still reported as abandoned and
                // left out of the card list.
                LOGGER.error("delData...ex...");
            }
        }
        return isAbandonData;
    }

    /**
     * The cache key is the group name plus "-entrycache", so group "edu" reads "edu-entrycache"
     * from the parent view's page cache.
     */
    private String getGroupAuditCacheValue(String groupName) {
        if (!HRStringUtils.isEmpty(groupName) && getView().getParentView() != null) {
            Map<String, String> allCache = getView().getParentView().getPageCache().getAll();
            if (CollectionUtils.isEmpty(allCache)) {
                return null;
            } else {
                return allCache.get(groupName + "-entrycache");
            }
        }
        return null;
    }

    /**
     * For each cache entry whose dataid and entityName match this record, it sets the named field
     * to the cached new value, converted according to the cached field type.
     */
    private void updateCacheDataIfExist(String groupName, DynamicObject dynamicObject) {
        String cacheValue = getGroupAuditCacheValue(groupName);
        if (HRStringUtils.isNotEmpty(cacheValue)) {
            List<Map<String, Object>> groupFields = (List<Map<String, Object>>) SerializationUtils.fromJsonString(cacheValue, List.class);
            if (!CollectionUtils.isEmpty(groupFields)) {
                Long id = dynamicObject.getLong("id");
                String entityName = dynamicObject.getDynamicObjectType().getName();
                for (Map<String, Object> map : groupFields) {
                    // Several entries for the same field are applied in list order, so the last
                    // one wins.
                    if (id.equals(map.get("dataid"))
                            && entityName.equals(map.get("entityName"))) {
                        String fieldName = (String) map.get("fieldname");
                        Object fieldType = map.get("fieldtype");
                        Object newValue = map.get("newvalue");
                        // Entries that lack a field name, field type or new value are ignored.
                        if (HRStringUtils.isNotEmpty(fieldName) && fieldType != null && newValue != null) {
                            ValueConvertHelper.setValue(dynamicObject, fieldName, fieldType.toString(), newValue.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * 返回值为空则不查询该实体
     **/
    protected QFilter getQFilter(Map.Entry<String, List<Map<String, Object>>> entry, Map<String, Object> values) {
        //取当前版本
        QFilter qFilter = PersonModelUtil.getQFilter(entry.getKey(), values);
        // Only a non-null base filter is narrowed; a null is returned as is, and setData then
        // skips the entity.
        if (qFilter != null) {
            // Restricts the query to the current version of each record.
            qFilter.and("iscurrentversion", "=", Boolean.TRUE);
            if (values.get("filterParam") != null) {
                String filterP = values.get("filterParam").toString();
                // filterParam is a JSON list of QFilters, and each of them is ANDed onto the base
                // filter.
                List<QFilter> filters = SerializationUtils.fromJsonStringToList(filterP, QFilter.class);
                if (!CollectionUtils.isEmpty(filters)) {
                    for (QFilter filter1 : filters) {
                        qFilter.and(filter1);
                    }
                }
            }
        }
        return qFilter;
    }

    /**
     * The default sort column for every entity; subclasses can return a different order per table.
     */
    protected String getOrderBys(String tableName) {
        return "createtime";
    }

    /**
     * Turns a loaded object into display strings keyed "tabName.field". Only id and configured
     * fields are included, and each value type gets its own formatting.
     */
    private Map<String, String> changeToMap(String tabName, Map<String, Map<String, Object>> fieldMap, DynamicObject dynamicObject) {
        // 将动态对象内容解析处理
        Map<String, Object> orginalDataMap = HRDynamicObjectUtils.convertDynamicObjectToMap(dynamicObject);
        Map<String, String> dataMap = new HashMap<>(orginalDataMap.size());
        // In preview mode the real values are replaced by each field's display name.
        Object ispreview = getView().getFormShowParameter().getCustomParam("ispreview");
        for (Map.Entry<String, Object> entry : orginalDataMap.entrySet()) {
            // 组装成a.xxxx的字符串
            String key = tabName + "." + entry.getKey();
            //id直接放入
            if (entry.getKey().equals("id")) {
                // The id is always stored, because the card helpers use it to build the data id
                // and the control keys.
                dataMap.put(key, entry.getValue().toString());
                continue;
            }
            Map<String, Object> field = fieldMap.get(entry.getKey());
            // Properties that are not configured fields are dropped; null values are also dropped
            // outside preview.
            if (field == null || entry.getValue() == null && ispreview == null) {
                //value没有也不放
                continue;
            }
            if (ispreview != null) {
                dataMap.put(key, (String) field.get("displayname"));
                continue;
            }
            // A subclass that writes dataMap itself returns true, and the default formatting below
            // is skipped.
            if (customValue(dataMap, field, entry.getValue(), orginalDataMap)) {
                continue;
            }

            // A reference value is shown by its name if its entity has a name property, otherwise
            // by its number, otherwise not at all.
            if (entry.getValue() instanceof DynamicObject) {
                DynamicObject dynObject = (DynamicObject) entry.getValue();
                String dyName = dynObject.getDynamicObjectType().getName();
                if (PropertyHelper.existProperty(dyName, "name")) {
                    dataMap.put(key, dynObject.getString("name"));
                } else if (PropertyHelper.existProperty(dyName, "number")) {
                    dataMap.put(key, dynObject.getString("number"));
                }
            } else if (entry.getValue() instanceof Date) {
                // Dates are formatted by the helper, which is given the time-line field pairs so
                // that end dates can be handled specially.
                dataMap.put(key, CardDrawElyMobHelper.handleEndDate(key, (Date) entry.getValue(), cardDrawDTO.getTimeLineField()));
            } else if (FieldTypeEnum.COMBO.getType().equals(field.get("type"))) {
                String number = (String) field.get("number");
                String pnumber = (String) field.get("pnumber");
                if (HRStringUtils.isNotEmpty(number) && HRStringUtils.isNotEmpty(pnumber)) {
                    List<ComboItem> items = ComboItemUtil.getComboItem(pnumber, number);
                    if (!CollectionUtils.isEmpty(items)) {
                        for (ComboItem comboItem : items) {
                            String value = comboItem.getValue();
                            if (entry.getValue().equals(value)) {
                                // These two combos show "true" when the value is "1" and "false"
                                // for any other matching item.
                                if ("isfulltime".equals(number) || "ishighestdegree".equals(number)) {
                                    dataMap.put(key, "1".equals(entry.getValue()) ? "true" : "false");
                                } else {
                                    dataMap.put(key, comboItem.getCaption().getLocaleValue());
                                }
                            }
                        }
                    }
                }
            } else if (entry.getValue() instanceof OrmLocaleValue) {
                dataMap.put(key, ((OrmLocaleValue) entry.getValue()).getLocaleValue());
            } else if (entry.getValue() instanceof BigDecimal) {
                // Rounded to one decimal with the rounding mode chosen for the key; for example,
                // 3.25 with HALF_UP becomes "3.3".
                dataMap.put(key, ((BigDecimal) entry.getValue()).setScale(1, AttacheHandlerService.getInstance().getRoundingMode(key)).toString());
            } else {
                //其他字段
                dataMap.put(key, entry.getValue().toString());
            }
        }
        return dataMap;
    }

    /**
     * 自定义value
     *
     * @param dataMap
     * @param field   字段description
     * @param value   原始值
     **/
    protected boolean customValue(Map<String, String> dataMap, Map<String, Object> field, Object value) {
        // The default handles nothing. Returning true tells changeToMap that dataMap has already
        // been filled for this field.
        return false;
    }

    /**
     * 自定义value，可读取原始数据的其他字段
     *
     * @param orginalDataMap 原始数据
     **/
    protected boolean customValue(Map<String, String> dataMap, Map<String, Object> field, Object value, Map<String, Object> orginalDataMap) {
        // Delegates to the three-argument form, so a subclass may override either form.
        return customValue(dataMap, field, value);
    }


    /**
     * Draws nothing if there are no groups or no data lists.
     */
    protected void draw() {
        //获取分组
        List<Map<String, Object>> groups = ParamAnalysisUtil.getGroups(tabList);
        if (CollectionUtils.isEmpty(groups) || CollectionUtils.isEmpty(groupDataList)) {
            return;
        }
        // Makes sure the content flex exists on the view before its container is fetched and
        // filled.
        String contentFlexKey = getContentFlexKey();
        AttacheHandlerService.containFlex(getView(), contentFlexKey);
        Container container = getView().getControl(contentFlexKey);

        // Sorts the card fields according to the group configuration before any card is built.
        CardDrawElyMobHelper.fieldSort(cardDrawDTO, groups);

        FlexPanelAp containerFlex = CardDrawElyMobHelper.createContainer(contentFlexKey);

        //如果是多个组做页面标签,如果是教育经历组不需要多个,只取一个
        if (groups.size() == 1 || isEduPage(tabList)) {
            // Used when there is a single group, or on an education page, where only one group is
            // shown even if several are configured.
            int groupIndex = 0;
            // With several groups on an education page, the first group whose page number is
            // hrpi_pereduexp is chosen; otherwise index 0 is kept.
            if (isEduPage(tabList) && groups.size() > 1) {
                for (int idx = 0; idx < groups.size(); idx++) {
                    Map<String, Object> group = groups.get(idx);
                    String entityName = ParamAnalysisUtil.getPageNumber(ParamAnalysisUtil.getFields(group));
                    if ("hrpi_pereduexp".equals(entityName)) {
                        groupIndex = idx;
                        break;
                    }
                }
            }
            if (CollectionUtils.isEmpty(groupDataList) || CollectionUtils.isEmpty(groupDataList.get(groupIndex))) {
                //能选的都是查询出来的，不太可能会没有值
            } else {
                List<Map<String, String>> dataList = groupDataList.get(groupIndex);
                for (int index = 0; index < dataList.size(); index++) {
                    // Only the first card gets margin false, so it sits flush with the top and
                    // every later card is spaced.
                    containerFlex.getItems().add(drawCard(groups.get(groupIndex), dataList, index, index > 0));
                }
            }
        } else {
            // Several groups become one tab control keyed "<contentFlexKey>tab", which
            // onGetControl recognizes so it can attach the tab-select listener.
            TabAp tabap = new TabAp();
            tabap.setId(contentFlexKey + "tab");
            tabap.setKey(tabap.getId());
            for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
                Map<String, Object> group = groups.get(groupIndex);

                //参数不能为空
                checkData(group.get("gname"));

                // The group name serves as the tab page's id, key and caption. This is also the
                // value tabSelected stores as curTabKey.
                String gname = group.get("gname").toString();
                TabPageAp tabPageAp = new TabPageAp();
                tabPageAp.setId(gname);
                tabPageAp.setKey(gname);
                tabPageAp.setName(new LocaleString(gname));

                // Guards the index, so a group that has no data list simply gets no cards.
                List<Map<String, String>> dataList = groupDataList.size() > groupIndex ? groupDataList.get(groupIndex) : null;
                if (dataList != null && dataList.size() > 0) {
                    for (int index = 0; index < dataList.size(); index++) {
                        tabPageAp.getItems().add(drawCard(group, dataList, index, true));
                    }
                }
                // An empty tab page shows a no-data placeholder keyed contentFlexKey plus the
                // group name.
                if (CollectionUtils.isEmpty(tabPageAp.getItems())) {
                    tabPageAp.getItems().add(CardDrawElyMobHelper.createNotDataFlext(contentFlexKey + gname));
                }
                tabap.getItems().add(tabPageAp);
            }
            containerFlex.getItems().add(tabap);
        }
        // Any non-empty ispreview parameter counts as preview mode here.
        String isPreviewStr = (String) getView().getFormShowParameter().getCustomParam("ispreview");
        boolean isPreview = HRStringUtils.isNotEmpty(isPreviewStr);
        // The add button is hidden when adding is disabled, in view status or in preview mode.
        boolean hiddenAddBut = !hasAddOperate() || isViewStatus() || isPreview;
        // The built runtime items are added to the live container, indexed, and sent to the client
        // as updated metadata.
        if (!CollectionUtils.isEmpty(((Container) containerFlex.buildRuntimeControl()).getItems())) {
            //显示新增按钮时留出底部边距
            if (!hiddenAddBut) {
                // Reserves 60px at the bottom so the visible add toolbar does not cover the last
                // card.
                containerFlex.getStyle().getMargin().setBottom("60px");
            }
            container.getItems().addAll(((Container) containerFlex.buildRuntimeControl()).getItems());
            getView().createControlIndex(container.getItems());
            getView().updateControlMetadata(contentFlexKey, containerFlex.createControl());
        } else {
            // In view status an empty layout is still pushed, with the top margin removed; in
            // other statuses a no-data panel replaces the content.
            if (OperationStatus.VIEW == getView().getFormShowParameter().getStatus()) {
                containerFlex.getStyle().getMargin().setTop("0px");
                container.getItems().addAll(((Container) containerFlex.buildRuntimeControl()).getItems());
                getView().createControlIndex(container.getItems());
                getView().updateControlMetadata(contentFlexKey, containerFlex.createControl());
            } else {
                FlexPanelAp noDataFlex = CardDrawElyMobHelper.createNotDataFlext(contentFlexKey);
                getView().updateControlMetadata(contentFlexKey, noDataFlex.createControl());
            }
        }
        // Hides the mobile toolbar that holds the add item.
        if (hiddenAddBut) {
            getView().setVisible(Boolean.FALSE, "mtoolbarap");
        }
    }

    /**
     * Throws the generic data error if the array itself or any of its elements is null.
     */
    protected void checkData(Object... objs) {
        if (objs == null) {
            throwDataExcepiton();
        }
        for (int index = 0; index < objs.length; index++) {
            if (objs[index] == null) {
                throwDataExcepiton();
            }
        }
    }

    /**
     * 针对入参空指针以及数据的异常
     **/
    private void throwDataExcepiton() {
        // Raised as a business exception with a localized "data exception" message.
        throw new KDBizException(ResManager.loadKDString("数据异常", "AbstractMobCardEdit_0", "hr-hspm-formplugin", new Object[0]));
    }

    /**
     * Hook for changing the card settings per row; the default returns the shared DTO unchanged.
     */
    protected CardDrawDTO adjuestCardDrawFields(CardDrawDTO cardDraw, Map<String, String> data) {
        return cardDraw;
    }

    /**
     * Builds one card: a title row, then one row per configured content field that has a non-empty
     * value, wrapped by createCard.
     */
    protected FlexPanelAp drawCard(Map<String, Object> group, List<Map<String, String>> dataList, int index,
                                   boolean margin) {
        Map<String, String> data = dataList.get(index);
        //入参空指针
        checkData(CardDrawElyMobHelper.getDataId(data));
        // Fails fast with the data error when the row has no data id.
        CardDrawDTO newcardDrawDTO = adjuestCardDrawFields(cardDrawDTO, data);
        // Cleared per card so that each field appears at most once on one card; the helpers and
        // the add below record the fields already used.
        newcardDrawDTO.usedFieldSet.clear();
        FlexPanelAp cardContentAp = CardDrawElyMobHelper.createCardContentAp(data);
        List<Map<String, Object>> fields = ParamAnalysisUtil.getFields(group);
        //组装
        Map<String, Map<String, Object>> fieldMap = fields.stream()
                .collect(Collectors.toMap(CardDrawElyMobHelper::getFullFieldName, val -> val));

        // Both ends of every time-line pair map to their pair, so the helpers can find a range
        // from either field.
        Map<String, Tuple<String, String>> timeLineFieldMap = getTimeLineFieldSet();
        //标题行
        FlexPanelAp titleRowAp = CardDrawElyMobHelper.createTitleRowAp(fieldMap, newcardDrawDTO, timeLineFieldMap, data);
        // The title row may be null, for example when nothing qualifies for it; changeLabel gives
        // subclasses a chance to restyle its labels.
        if (titleRowAp != null) {
            changeLabel(titleRowAp);
            cardContentAp.getItems().add(titleRowAp);
        }
        List<Object> contentFields = newcardDrawDTO.getContentField().getFields();
        for (int idx = 0; idx < contentFields.size(); idx++) {
            Object conField = contentFields.get(idx);
            if (conField != null) {
                // A content field is either a LabelAp, identified by its key, or a plain field
                // name given by its toString.
                String fieldName = conField instanceof LabelAp ? ((LabelAp) conField).getKey() : conField.toString();
                Map<String, Object> field;
                // The row is added only if the data has a non-empty value, the field is configured
                // for this group, and it was not already used on this card.
                if (!HRStringUtils.isEmpty(data.get(fieldName)) && (field = fieldMap.get(fieldName)) != null
                        && newcardDrawDTO.usedFieldSet.add(fieldName)) {
                    FlexPanelAp contentFieldRowAp = CardDrawElyMobHelper.createContentField(field, conField,
                            newcardDrawDTO, timeLineFieldMap, data, hasContentTitle());
                    if (contentFieldRowAp != null) {
                        changeLabel(contentFieldRowAp);
                        //无标题设置margin
                        if (titleRowAp == null && CollectionUtils.isEmpty(cardContentAp.getItems())) {
                            // Without a title row, the first content row loses its top margin so
                            // it aligns with the card top.
                            contentFieldRowAp.getStyle().getMargin().setTop("0px");
                        }
                        cardContentAp.getItems().add(contentFieldRowAp);
                    }
                }
            }
        }

        // The delete panel and the detail arrow are added according to the current status and
        // mode.
        return createCard(cardContentAp, margin, data);
    }

    /**
     * 待审核的新增数据（父页面缓存中 isnew 的记录）在第一行加“待生效”标签
     *
     * @return 是否待审核的新增数据，是时删除按钮为“放弃”
     */
    protected boolean DecorateFirstRow(Map<String, String> data, FlexPanelAp cardContentAp) {
        // Reads the entry cache of this page's group; without a cache or without any rows in the
        // card it returns false.
        String cacheValue = tabList == null ? null : getGroupAuditCacheValue((String) tabList.get("groupname"));
        if (HRStringUtils.isEmpty(cacheValue) || CollectionUtils.isEmpty(cardContentAp.getItems())) {
            return false;
        }
        String dataId = CardDrawElyMobHelper.getDataId(data);
        for (Object entry : SerializationUtils.fromJsonString(cacheValue, List.class)) {
            Map<String, Object> map = (Map<String, Object>) entry;
            // dataid is compared as a string, so a cached number 123 matches the data id "123".
            if (Boolean.TRUE.equals(map.get("isnew")) && dataId.equals(String.valueOf(map.get("dataid")))) {
                // Adds an orange "pending" label to the card's first item, which is cast to
                // FlexPanelAp, so that first item must be a flex panel.
                LabelAp tagAp = new LabelAp();
                tagAp.setKey(dataId + "pendinglabel");
                tagAp.setName(new LocaleString(ResManager.loadKDString("待生效", "AbstractMobCardEdit_7", "hr-hspm-formplugin", new Object[0])));
                tagAp.setForeColor("#FF991C");
                ((FlexPanelAp) cardContentAp.getItems().get(0)).getItems().add(tagAp);
                return true;
            }
        }
        return false;
    }

    /**
     * When hasAbandonButton is true, the first control of every "opflex" panel is renamed to
     * "abandon" instead of keeping the delete caption.
     */
    protected FlexPanelAp createCard(FlexPanelAp cardContentAp, boolean margin, Map<String, String> data, boolean hasAbandonButton) {
        FlexPanelAp cardAp = createCard(cardContentAp, margin, data);
        if (hasAbandonButton) {
            for (ControlAp controlAp : cardAp.getItems()) {
                if (controlAp instanceof FlexPanelAp && controlAp.getKey().startsWith("opflex")) {
                    ((FlexPanelAp) controlAp).getItems().get(0).setName(new LocaleString(
                            ResManager.loadKDString("放弃", "AbstractMobCardEdit_8", "hr-hspm-formplugin", new Object[0])));
                }
            }
        }
        return cardAp;
    }

    /**
     * Layout of a card: an outer card panel, a content flex holding the rows and an optional
     * arrow, then an optional delete panel.
     */
    private FlexPanelAp createCard(FlexPanelAp cardContentAp, boolean margin, Map<String, String> data) {
        FlexPanelAp cardAp = CardDrawElyMobHelper.createCardAp(data, margin);
        FlexPanelAp contentFlexAp = CardDrawElyMobHelper.createContenFlextAp(data);
        contentFlexAp.getItems().add(cardContentAp);
        Object ispreview = getView().getFormShowParameter().getCustomParam("ispreview");
        //添加矢量并且点击进入详情
        //非查看并且非预览
        if (enableEnterDetail() && !isViewStatus() && ispreview == null) {
            // The arrow marks the card as openable; it is added only when detail entry is enabled
            // and the page is neither in view status nor in preview mode.
            contentFlexAp.getItems().add(CardDrawElyMobHelper.createVectorAp(data));
        }
        // In preview mode the content cannot be clicked, so preview cards never open a detail
        // form.
        if (ispreview != null) {
            contentFlexAp.setClickable(false);
        }
        cardAp.getItems().add(contentFlexAp);
        //删除按钮
        //可以删除并且非查看并且非预览
        if (hasDeleteOperate() && !isViewStatus() && ispreview == null) {
            // The delete panel appears only when deleting is allowed and the page is neither in
            // view status nor in preview mode.
            cardAp.getItems().add(CardDrawElyMobHelper.createDeleteOpFlextAp(data));
        }
        return cardAp;
    }

    /**
     * View status is read from the form's show parameter at each call.
     */
    private boolean isViewStatus() {
        return OperationStatus.VIEW == getView().getFormShowParameter().getStatus();
    }

    /**
     * 修改label
     **/
    protected void changeLabel(FlexPanelAp flexPanelAp) {
        // Applies the LabelAp hook only to direct children; nested panels are not walked.
        for (ControlAp controlAp : flexPanelAp.getItems()) {
            if (controlAp instanceof LabelAp) {
                changeLabel((LabelAp) controlAp);
            }
        }
    }

    /**
     * Never returns null; without time-line fields it returns an empty map.
     */
    private Map<String, Tuple<String, String>> getTimeLineFieldSet() {
        Map<String, Tuple<String, String>> timeLineFieldSet = null;
        List<Tuple<String, String>> timeLineField = cardDrawDTO.getTimeLineField();
        if (!CollectionUtils.isEmpty(timeLineField)) {
            timeLineFieldSet = new HashMap<>(timeLineField.size() * 2);
            for (Tuple<String, String> tuple : timeLineField) {
                // For example, the pair (startdate, enddate) yields two keys, startdate and
                // enddate, both mapped to that same pair.
                timeLineFieldSet.put(tuple.item1, tuple);
                timeLineFieldSet.put(tuple.item2, tuple);
            }
        }
        return timeLineFieldSet != null ? timeLineFieldSet : new HashMap<>(0);
    }

    /**
     * Re-parses the show parameters on every call, which also refreshes tabList, then derives the
     * key from the result.
     */
    protected String getContentFlexKey() {
        if ((tabList != null || getView() != null) && analysisConfigParams(getView().getFormShowParameter())) {
            return PageDrawUtil.getCardContentKey(tabList);
        }
        // Reached when parsing fails; this always throws, so the null return never happens.
        throwDataExcepiton();
        return null;
    }

    /**
     * 服务端标题
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs eventArgs) {
        // Sets the form caption to the group name before the form opens, so the title comes from
        // the server.
        super.preOpenForm(eventArgs);
        MobileFormShowParameter baseShowParameter = (MobileFormShowParameter) eventArgs.getSource();
        // Stored in tabList as well, but if there is no groupname the caption is left unchanged.
        this.tabList = ParamAnalysisUtil.getParams(baseShowParameter);
        if (tabList == null || tabList.get("groupname") == null) {
            return;
        }
        eventArgs.getFormShowParameter().setCaption(tabList.get("groupname").toString());
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The add listener is bound only when adding is allowed and the page is not in view
        // status, which matches when the toolbar is shown.
        if (hasAddOperate() && !isViewStatus()) {
            addClickListeners("mbaritemap");
        }
    }


    @Override
    public void click(EventObject evt) {
        // Clicks are routed by source type and key prefix: card containers, the add menu item, and
        // delete labels.
        super.click(evt);

        //进入编辑
        if (evt.getSource() instanceof Container) {
            Container container = (Container) evt.getSource();
            if (container.getKey().contains("cflext") && container.getKey().startsWith("cflext")) {
                // The card key is "cflext" followed by the record id, so "cflext123" opens record
                // "123" in edit status.
                String pkId = container.getKey().replace("cflext", "");
                showDetail(pkId, OperationStatus.EDIT);
            }

            //新增
        } else if (evt.getSource() instanceof MenuItem) {
            MenuItem menuItem = (MenuItem) evt.getSource();
            if (menuItem.getKey().startsWith("mbaritemap")) {
                //审批流+分录模式，如果该单提交还未审批通过，则无法新增，给提示信息
                if (CommonUtil.existAuditingEntry(getView())) {
                    // While an approval entry is in process, adding is blocked and only a message
                    // is shown.
                    getView().showConfirm(ResManager.loadKDString("该审批单据已在审批流程中，无法新增审批单。",
                            "AbstractMobCardEdit_6", "hr-hspm-formplugin", new Object[0]), MessageBoxOptions.None);
                    return;
                }
                // A new record opens with a null pkid.
                showDetail(null, OperationStatus.ADDNEW);
            }
            //删除
        } else if (evt.getSource() instanceof Label) {
            Label label = (Label) evt.getSource();
            // Any label whose key starts with "del" is treated as a delete request, and its key
            // travels on as the confirm callback id.
            if (label.getKey().startsWith("del")) {
                handleDel(label.getKey());
            }
        }
    }

    /**
     * Checks for an in-process workflow bill before asking for confirmation. The label key becomes
     * the callback id that confirmCallBack parses.
     */
    protected void handleDel(String key) {
        Long personId = (Long) getView().getFormShowParameter().getCustomParam("person");
        // The workflow check runs only when a non-zero person id is among the custom params.
        if (personId != null && !personId.equals(0L)) {
            DynamicObject bill = ApprovalHelper.getInProcessWorkFlowBill(personId);
            if (!HRObjectUtils.isEmpty(bill)) {
                getView().showConfirm(ResManager.loadKDString("该审批单据已在审批流程中，暂时无法删除该审批单。",
                        "AbstractMobCardEdit_4", "hr-hspm-formplugin", new Object[0]), MessageBoxOptions.None);
                return;
            }
        }
        // The delete itself happens in confirmCallBack once the user confirms.
        getView().showConfirm(ResManager.loadKDString("删除选中的记录后将无法恢复,确定删除？",
                "AbstractMobCardEdit_1", "hr-hspm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
    }

    /**
     * id:type:pkId
     **/
    protected String[] getDelKey(String key) {
        // A key such as "delX:hrpi_a:42" splits into three parts: the entity is part 1 and the
        // record id is part 2.
        String[] delKey = key.split(":");
        // Any other number of parts is logged and raises the data error.
        if (delKey.length != 3) {
            LOGGER.error(MessageFormat.format("====delKey_exception==={0}", key));
            throwDataExcepiton();
        }
        return delKey;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only Yes or OK continue; cancelling or closing the box does nothing.
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (!MessageBoxResult.Yes.equals(result) && !MessageBoxResult.OK.equals(result)) {
            return;
        }
        String key = messageBoxClosedEvent.getCallBackId();
        LOGGER.info(MessageFormat.format("confirmCallBack key:{0}", key));
        // Callback ids that do not start with "del" are left to other handlers.
        if (HRStringUtils.isNotEmpty(key) && key.startsWith("del")) {
            String[] delKey = getDelKey(key);
            //实体类型
            String curEntity = delKey[1];
            //pkid
            String pkStr = delKey[2];
            //防止删除不属于该页签的数据
            String dataIdsStr = getView().getPageCache().get("data_ids");
            // Reads the whitelist written by keepDataId when the cards were drawn.
            List<String> dataIds = HRStringUtils.isNotEmpty(dataIdsStr)
                    ? SerializationUtils.fromJsonStringToList(dataIdsStr, String.class) : null;
            // Rejects the delete unless "entity:id" was shown on this page, so a crafted key
            // cannot delete other data.
            if (CollectionUtils.isEmpty(dataIds) || !dataIds.contains(curEntity + ":" + pkStr)) {
                getView().showErrorNotification(ResManager.loadKDString("非法删除", "AbstractMobCardEdit_5", "hr-hspm-formplugin", new Object[0]));
                return;
            }
            //删除
            if (delData(curEntity, Long.parseLong(pkStr))) {
                // Long.parseLong throws if the id part is not numeric, so such a key never reaches
                // delData.
                getView().showMessage(ResManager.loadKDString("删除成功", "AbstractMobCardEdit_2", "hr-hspm-formplugin", new Object[0]));
            } else {
                getView().showErrorNotification(ResManager.loadKDString("删除失败", "AbstractMobCardEdit_3", "hr-hspm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 删除
     **/
    private boolean delData(String entityName, Long pk) {
        // Deletes one record and, on success, runs the follow-up steps: user sync, change records,
        // view refresh, cache pruning and attachment removal.
        AttacheHandlerService attacheHandlerService = AttacheHandlerService.getInstance();
        PersonModelClassificationEnum classification = PersonModelUtil.getClassification(entityName);
        DynamicObject[] dyArr = null;
        // For attached-classification entities and hrpi_empjobrel, the person, boid and sourcevid
        // are read before the delete, while the row still exists, for the change record sent
        // afterwards.
        if (PersonModelClassificationEnum.PERATTACHED == classification || "hrpi_empjobrel".equals(entityName)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
            dyArr = serviceHelper.queryOriginalArray("person.id,boid,sourcevid", new QFilter[]{new QFilter("id", "=", pk)});
        }
        // The person id comes from the "person" custom param and is paired with the record id for
        // the sync check.
        Long personId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("person"));
        Map<Long, Long> pkPersonIdMap = new HashMap<>(16);
        pkPersonIdMap.put(pk, personId);
        // Must run before the delete so it can still see the record; it returns the persons whose
        // synced fields change.
        List<Long> personIds = AttacheHandlerService.getInstance().validateSyncFieldsDelChange(entityName, pkPersonIdMap);
        // The Boolean.TRUE argument is passed through to the delete service unchanged.
        Map<String, Object> resultMap = attacheHandlerService.invokeDel(Collections.singletonList(pk), entityName, Boolean.TRUE);
        // If the service does not report success, none of the follow-up steps run and false is
        // returned.
        if (AttacheHandlerService.isSuccess(resultMap)) {
            //同步变更信息到系统用户
            if (personIds != null && personIds.size() > 0) {
                AttacheHandlerService.getInstance().sendChangeInfoSyncToSysUser(personIds);
            }
            //hpfs同步
            if (dyArr != null && dyArr.length > 0) {
                // The real form id is looked up from the "pagenumber" setting for the change
                // record.
                String realFormId = AttacheHandlerService.getInstance().getRealFormId(getView(), "pagenumber", false);
                AttacheHandlerService.getInstance().sendHpfsChgDeleteRecord(dyArr, entityName, realFormId);
            }
            //刷新页面
            getView().updateView();
            // Refreshes this view and pushes its actions to the client so the deleted card
            // disappears.
            getView().sendFormAction(getView());
            // Removes the record's cache entries so that the parent view no longer treats it as
            // pending.
            deleteApprovalCache(entityName, pk);
            //移除附件关联
            attacheHandlerService.removeAllAttachment(entityName, pk);
            return true;
        }
        return false;
    }

    /**
     * Prunes the parent view's entry cache for this group of every entry with the deleted id and
     * entity name.
     */
    private void deleteApprovalCache(String entityName, Long id) {
        if (getView().getParentView() == null) {
            return;
        }
        // Re-parses the parameters here instead of trusting the current value of tabList.
        tabList = ParamAnalysisUtil.getParams(getView().getFormShowParameter());
        if (tabList == null || tabList.get("groupname") == null) {
            return;
        }
        String groupName = (String) tabList.get("groupname");
        Map<String, String> allCache = getView().getParentView().getPageCache().getAll();
        if (CollectionUtils.isEmpty(allCache)) {
            return;
        }
        String cacheKey = groupName + "-entrycache";
        String cacheValue = allCache.get(cacheKey);
        if (HRStringUtils.isEmpty(cacheValue)) {
            return;
        }
        List<Map<String, Object>> groupFields = (List<Map<String, Object>>) SerializationUtils.fromJsonString(cacheValue, List.class);
        if (!CollectionUtils.isEmpty(groupFields)) {
            Iterator<Map<String, Object>> it = groupFields.iterator();
            while (it.hasNext()) {
                // Matching uses Long equality against the cached dataid and exact equality of the
                // entity name.
                Map<String, Object> map = it.next();
                if (id.equals(map.get("dataid"))
                        && entityName.equals(map.get("entityName"))) {
                    it.remove();
                }
            }
        }
        // An emptied list removes the cache key entirely; otherwise the shortened list is written
        // back.
        if (CollectionUtils.isEmpty(groupFields)) {
            getView().getParentView().getPageCache().batchRemove(Collections.singletonList(cacheKey));
        } else {
            getView().getParentView().getPageCache().put(cacheKey, SerializationUtils.toJsonString(groupFields));
        }
    }

    /**
     * 打开详情页
     **/
    protected void showDetail(String pkId, OperationStatus status) {
        // Opens the group's dialog form as a floating mobile form, with the same custom params as
        // this page.
        MobileFormShowParameter showParameter;
        showParameter = new MobileFormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        // The dialog form comes from the selected tab's group; a null result raises the data
        // error.
        String mdgFormId = getDialogEntity();
        if (mdgFormId == null) {
            throwDataExcepiton();
        }
        showParameter.setFormId(mdgFormId);
        showParameter.setCustomParams(getView().getFormShowParameter().getCustomParams());
        List<Map<String, Object>> groups = ParamAnalysisUtil.getGroups(tabList);
        if (!CollectionUtils.isEmpty(groups) && groups.size() > 1 && !isEduPage(tabList)) {
            // The selected tab is read from the page cache; if none has been selected yet, any
            // group passes the filter.
            String curTabKey = getPageCache().get("curTabKey");
            Optional<Map<String, Object>> targetGroupOp = groups.stream().filter(val ->
                    curTabKey == null || curTabKey.equalsIgnoreCase((String) val.get("gname"))).findAny();
            // The groups list is cut down to the chosen group, and tabList is then serialized into
            // the "params" custom parameter.
            groups.clear();
            if (targetGroupOp.isPresent()) {
                groups.add(targetGroupOp.get());
                showParameter.setCustomParam("params", SerializationUtils.toJsonString(tabList));
            }
        }

        // pkid is null when adding and holds the clicked record's id when editing.
        showParameter.setCustomParam("pkid", pkId);
        showParameter.setCaption(tabList.get("groupname").toString());
        // Any status other than ADDNEW is passed on as "cus_view", including EDIT.
        if (OperationStatus.ADDNEW == status) {
            showParameter.setCustomParam("cus_status", "cus_addnew");
        } else {
            showParameter.setCustomParam("cus_status", "cus_view");
        }
        showParameter.setHasRight(true);
        showParameter.setStatus(status);
        getView().showForm(showParameter);
    }

    /**
     * 多个取当前tab
     **/
    private String getDialogEntity() {
        // Refreshes tabList; it returns null when parsing fails or there are no groups.
        tabList = ParamAnalysisUtil.getParams(getView().getFormShowParameter());
        if (tabList == null || CollectionUtils.isEmpty(ParamAnalysisUtil.getGroups(tabList))) {
            return null;
        }
        List<Map<String, Object>> groups = ParamAnalysisUtil.getGroups(tabList);
        // With a single group, or before any tab has been selected, the first group's dialog page
        // is used.
        if (groups.size() == 1 || HRStringUtils.isEmpty(getPageCache().get("curTabKey"))) {
            return ParamAnalysisUtil.getDialogPageNumber(ParamAnalysisUtil.getFields(groups.get(0)));
        }
        String curTabKey = getPageCache().get("curTabKey");
        for (Map<String, Object> group : groups) {
            // Tab keys are group names, so the match is a case-insensitive comparison of curTabKey
            // with gname.
            if (curTabKey.equalsIgnoreCase((String) group.get("gname"))) {
                return ParamAnalysisUtil.getDialogPageNumber(ParamAnalysisUtil.getFields(group));
            }
        }
        return null;
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        // Creates runtime controls for keys that draw() added dynamically. Card containers are
        // clickable only when detail entry is enabled and the page is not in view status.
        if (enableEnterDetail() && key.startsWith("cflext") && !isViewStatus()) {
            Container container = new Container();
            container.setKey(key);
            container.setView(this.getView());
            container.addClickListener(this);
            args.setControl(container);
        } else if (key.startsWith("del")) {
            // Delete labels get the do_del operation key and this plugin as their click listener.
            Label label = new Label();
            label.setKey(key);
            label.setView(this.getView());
            label.addClickListener(this);
            label.setOperationKey("do_del");
            args.setControl(label);
        } else if (key.endsWith("tab") && key.equals(getContentFlexKey() + "tab")) {
            // The endsWith check runs first, so getContentFlexKey, which re-parses and can throw,
            // is called only for keys ending in "tab".
            Tab tab = new Tab();
            tab.setKey(key);
            tab.setView(this.getView());
            tab.addTabSelectListener(this);
            args.setControl(tab);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Stores the selected tab key, which is the group name, for showDetail and
        // getDialogEntity.
        this.getPageCache().put("curTabKey", tabSelectEvent.getTabKey());
    }

    private boolean isEduPage(Map<String, Object> tabList) {
        // A page counts as an education page when its mapping form id is hrpi_pereduexp or
        // hrpi_pereduexpcert.
        String mappingFormId = ParamAnalysisUtil.getMappingFormId(tabList);
        return "hrpi_pereduexp".equals(mappingFormId) || "hrpi_pereduexpcert".equals(mappingFormId);
    }
}
