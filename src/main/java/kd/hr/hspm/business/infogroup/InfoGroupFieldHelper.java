/*
 * Maintains the registry of info group fields. Info groups come from the page registration entity.
 * handlePageMeta reads the data entity type of a group's page and, on refresh, deletes registered
 * fields the page no longer has. It then saves a new field record for each page property that is
 * not yet registered, not an entry and not a system field. The other methods read group ids and
 * referenced field ids out of the multi-view configuration entries. Both helpers are static and
 * shared by all calls.
 */
package kd.hr.hspm.business.infogroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.hspm.common.constants.MultiViewConfigConstants;
import kd.sdk.hr.hspm.common.enums.ConfigAreaEnum;
import kd.sdk.hr.hspm.common.enums.InfoGroupFieldCategroyEnum;

/**
 * 信息组字段帮助类：信息组注册的页面字段解析为信息组字段
 */
public class InfoGroupFieldHelper {

    /**
     * Page registrations provide pageinfo, viewlocation, requiredfields and businesstype for a
     * group.
     */
    private static final HRBaseServiceHelper PAGEREG_HELPER = new HRBaseServiceHelper("hspm_infogrouppagereg");

    private static final HRBaseServiceHelper FIELD_HELPER = new HRBaseServiceHelper("hspm_infogroupfield");

    /**
     * 档案类型下可配置在该区域的已启用信息组（主页区域含常用区域）
     *
     * @param typeId       档案类型
     * @param configArea   区域的 viewlocation 值
     * @param isEmployee   是否员工档案
     * @param businessType 业务类型，为 null 时不限
     */
    public static DynamicObject[] getAvailableGroup(Long typeId, String configArea, boolean isEmployee, Object businessType) {
        // The main area also accepts the common area's groups, so MAIN matches main or common.
        // Every other area matches only itself.
        QFilter area = new QFilter("viewlocation", "=", configArea);
        if (ConfigAreaEnum.MAIN.getValue().equals(configArea)) {
            area.or("viewlocation", "=", ConfigAreaEnum.COMMON.getValue());
        }
        // Filters on the type, the enabled flag and the area. Business type is added only when
        // given, and results are sorted by number.
        QFilter filter = new QFilter("group", "=", typeId).and("enable", "=", "1").and(area);
        if (businessType != null) {
            filter.and("businesstype", "=", businessType);
        }
        return PAGEREG_HELPER.query("id,name,number,pageinfo,viewlocation,requiredfields", new QFilter[]{filter}, "number");
    }

    public static String getPageInfoNumber(DynamicObject group) {
        // A null group or a group without a page gives null, which handlePageMeta takes as nothing
        // to do.
        DynamicObject pageInfo = group == null ? null : group.getDynamicObject("pageinfo");
        return pageInfo == null ? null : pageInfo.getString("number");
    }

    public static String getPageInfoNumber(Long groupId) {
        return getPageInfoNumber(PAGEREG_HELPER.queryOne(groupId));
    }

    public static boolean isSubGroup(String groupId) {
        // Sub group ids are text ids starting with "sub_", unlike the numeric ids of registered
        // groups.
        return groupId != null && groupId.startsWith("sub_");
    }

    /**
     * 字段分录行引用的信息组字段 id，未引用时为 null
     */
    public static Long getRefId(DynamicObject row) {
        DynamicObject ref = row.getDynamicObject(MultiViewConfigConstants.REF_FIELD);
        return ref == null ? null : ref.getLong("id");
    }

    public static List<Long> getRefId(DynamicObjectCollection rows) {
        List<Long> ids = new ArrayList<>();
        // A null collection counts as empty. Rows without a reference are skipped, and duplicate
        // ids are kept in row order.
        for (DynamicObject row : rows == null ? new DynamicObjectCollection() : rows) {
            Long id = getRefId(row);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * 字段分录行所引用字段的信息组 id
     */
    public static Set<Long> getGroupId(DynamicObjectCollection rows) {
        Set<Long> ids = new HashSet<>();
        // The set merges fields that belong to the same group.
        for (DynamicObject row : rows == null ? new DynamicObjectCollection() : rows) {
            DynamicObject ref = row.getDynamicObject(MultiViewConfigConstants.REF_FIELD);
            if (ref != null && ref.getDynamicObject("group") != null) {
                ids.add(ref.getDynamicObject("group").getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 区域中已配置的信息组 id（不含根节点和子信息组）
     */
    public static Set<Long> selectedGroupIds(DynamicObjectCollection groups) {
        Set<Long> ids = new HashSet<>();
        // The entry type name picks the prefix: a name starting with the main code uses main, any
        // other uses the side code. The id is read from prefix plus "groupid".
        String prex = groups.getDynamicObjectType().getName().startsWith(ConfigAreaEnum.MAIN.getCode())
                ? ConfigAreaEnum.MAIN.getCode() : ConfigAreaEnum.SIDE.getCode();
        for (DynamicObject group : groups) {
            String id = group.getString(prex + "groupid");
            // Only all-digit ids count, so "root" and "sub_12" are skipped and "12345" gives
            // 12345.
            if (id != null && id.matches("\\d+")) {
                ids.add(Long.valueOf(id));
            }
        }
        return ids;
    }

    public static void handlePageMeta(Long groupId) {
        handlePageMeta(groupId, false);
    }

    /**
     * 将信息组页面的字段（系统字段除外）登记为信息组字段；已登记的保留，refresh 时去掉页面已无的字段
     *
     * @param groupId 信息组
     * @param refresh 是否按页面刷新
     */
    public static void handlePageMeta(Long groupId, boolean refresh) {
        DynamicObject group = PAGEREG_HELPER.queryOne(groupId);
        String pageNumber = getPageInfoNumber(group);
        if (pageNumber == null) {
            return;
        }
        Map<String, IDataEntityProperty> fields = MetadataServiceHelper.getDataEntityType(pageNumber).getAllFields();
        // Wrapping the list in commas makes contains match whole names: ",a,bc," contains ",bc,"
        // but not ",b,".
        String requiredFields = "," + (group.getString("requiredfields") == null ? "" : group.getString("requiredfields")) + ",";
        Set<String> registered = new HashSet<>();
        // For the group's existing registrations, refresh deletes those whose number is no longer
        // a page field. All others are remembered so they are not created again.
        for (DynamicObject field : FIELD_HELPER.query("id,number", new QFilter[]{new QFilter("group", "=", groupId)})) {
            if (refresh && !fields.containsKey(field.getString("number"))) {
                FIELD_HELPER.deleteOne(field.getPkValue());
            } else {
                registered.add(field.getString("number"));
            }
        }
        for (IDataEntityProperty property : fields.values()) {
            String name = property.getName();
            // Skips registered names, entry properties and system fields.
            if (registered.contains(name) || property instanceof EntryProp || InfoGroupFilterFieldsHelper.isSysFilterField(name)) {
                continue;
            }
            DynamicObject field = FIELD_HELPER.generateEmptyDynamicObject();
            field.set("number", name);
            // Without a display name, the field name itself becomes the name.
            field.set("name", property.getDisplayName() != null ? property.getDisplayName() : new LocaleString(name));
            field.set("group", group);
            // Picture properties are registered in the image category; every other property is
            // text.
            field.set("category", (property instanceof PictureProp ? InfoGroupFieldCategroyEnum.IMG : InfoGroupFieldCategroyEnum.TEXT).getValue());
            // Required only when the name is in the group's requiredfields list. New fields are
            // editable and take the group's business type.
            field.set("isrequired", requiredFields.contains("," + name + ","));
            field.set("isedit", true);
            field.set("businesstype", group.get("businesstype"));
            FIELD_HELPER.updateOne(field);
        }
    }

    /**
     * 字段是否必录（实体字段的必录设置）
     *
     * @param property 实体字段
     */
    public static boolean getMustInput(IDataEntityProperty property) {
        // Only FieldProp instances can be must-input; every other property kind gives false.
        return property instanceof FieldProp && ((FieldProp) property).isMustInput();
    }
}
