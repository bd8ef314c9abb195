/*
 * Prepares the multi-view scheme form for saving. synAndValidate walks the main area entry and
 * then the side area entry. It cleans every group's field sub-entries, then requires each
 * top-level group, together with its sub groups, to have at least one field. The first failing
 * group ends the check with a message. Only after both areas pass does synGroupEntity rebuild
 * groupentity, so a failed check leaves it untouched. synFromDbEntity runs separately and prunes
 * field rows whose referenced info group field no longer loads.
 */
package kd.hr.hspm.business.infogroup;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.IFormView;
import kd.sdk.hr.hspm.business.helper.InfoGroupHelper;
import kd.sdk.hr.hspm.common.constants.MultiViewConfigConstants;

/**
 * 多视图方案保存前的同步与校验
 */
public class InfoGroupSynAndValidatorHelper {

    /**
     * 去掉字段分录的默认行，并校验每个信息组（含其子信息组）至少配置一个字段；通过后去掉根节点行，按两个区域的信息组同步信息组分录
     *
     * @return 是否通过，不通过时的提示
     */
    public static Tuple<Boolean, String> synAndValidate(IFormView view) {
        // Main area first, then side; an area whose entry is absent is skipped.
        for (boolean isMainArea : new boolean[]{true, false}) {
            DynamicObjectCollection groups = view.getModel().getEntryEntity(InfoGroupHelper.getCurrentEntityKey(isMainArea));
            if (groups == null) {
                continue;
            }
            String prex = InfoGroupHelper.getConfigArea(isMainArea).getCode();
            for (DynamicObject group : groups) {
                for (SubEntryProp subEntryProp : InfoGroupHelper.getSubEntryProp(group.getDynamicObjectType().getProperties())) {
                    // Every group's sub-entries go through removeDefaultRowIFAbsent before any
                    // group is checked, so the checks below see the cleaned entries.
                    InfoGroupHelper.removeDefaultRowIFAbsent((DynamicObjectCollection) subEntryProp.getValue(group));
                }
            }
            for (DynamicObject group : groups) {
                String groupId = group.getString(prex + "groupid");
                // Root and sub_ nodes are not checked themselves; sub groups count toward their
                // parent.
                if (groupId == null || "root".equals(groupId) || InfoGroupFieldHelper.isSubGroup(groupId)) {
                    continue;
                }
                List<String> subGroupIds = InfoGroupHelper.getSubGroupIds(groups, groupId);
                boolean hasField = InfoGroupHelper.isExistField(group);
                for (DynamicObject sub : groups) {
                    // A group passes when it or any of its sub groups has a field. A parent with
                    // no fields whose sub group has one still passes.
                    hasField = hasField || subGroupIds.contains(sub.getString(prex + "groupid")) && InfoGroupHelper.isExistField(sub);
                }
                if (!hasField) {
                    // The message names the group, or shows its id when it has no name.
                    String name = group.getLocaleString(prex + "groupname") == null ? groupId : group.getLocaleString(prex + "groupname").getLocaleValue();
                    return new Tuple<>(false, String.format(ResManager.loadKDString("信息组“%s”下至少配置一个字段。",
                            "InfoGroupSynAndValidatorHelper_0", "hr-hspm-business"), name));
                }
            }
        }
        synGroupEntity(view);
        return new Tuple<>(true, null);
    }

    /**
     * 根节点行不保存（页面缓存清空后重新生成）；信息组分录每组一行，其字段分录引用该组配置的字段
     */
    private static void synGroupEntity(IFormView view) {
        // Cleared and rebuilt on every save: one row per non-root group, main area groups first.
        DynamicObjectCollection groupEntity = view.getModel().getEntryEntity("groupentity");
        groupEntity.clear();
        for (boolean isMainArea : new boolean[]{true, false}) {
            DynamicObjectCollection groups = view.getModel().getEntryEntity(InfoGroupHelper.getCurrentEntityKey(isMainArea));
            if (groups == null) {
                continue;
            }
            String prex = InfoGroupHelper.getConfigArea(isMainArea).getCode();
            // Root rows are removed from the area entries, and the page cache key "root" plus the
            // area code is set to null.
            groups.removeIf(group -> "root".equals(group.getString(prex + "groupid")));
            view.getPageCache().put("root" + prex, null);
            for (DynamicObject group : groups) {
                // A row is added even for a group with no referenced fields; its fieldentity then
                // stays empty.
                DynamicObjectCollection fieldEntity = groupEntity.addNew().getDynamicObjectCollection("fieldentity");
                for (SubEntryProp subEntryProp : InfoGroupHelper.getSubEntryProp(group.getDynamicObjectType().getProperties())) {
                    for (DynamicObject field : (DynamicObjectCollection) subEntryProp.getValue(group)) {
                        // Only rows that reference an info group field are copied.
                        if (field.getDynamicObject(MultiViewConfigConstants.REF_FIELD) != null) {
                            fieldEntity.addNew().set("field", field.getDynamicObject(MultiViewConfigConstants.REF_FIELD));
                        }
                    }
                }
            }
        }
    }

    /**
     * 绑定前去掉引用的信息组字段已不存在的字段行
     */
    public static void synFromDbEntity(IFormView view) {
        for (boolean isMainArea : new boolean[]{true, false}) {
            DynamicObjectCollection groups = view.getModel().getEntryEntity(InfoGroupHelper.getCurrentEntityKey(isMainArea));
            for (DynamicObject group : groups == null ? new DynamicObjectCollection() : groups) {
                for (SubEntryProp subEntryProp : InfoGroupHelper.getSubEntryProp(group.getDynamicObjectType().getProperties())) {
                    DynamicObjectCollection fields = (DynamicObjectCollection) subEntryProp.getValue(group);
                    fields.removeIf(field -> {
                        // The raw reference id is read through the property name plus "_id". A row
                        // is dropped when it holds a non-empty, non-zero id but the referenced
                        // object is null; rows without an id stay.
                        Object refId = field.get(field.getDynamicObjectType().getProperties().get(MultiViewConfigConstants.REF_FIELD).getName() + "_id");
                        return refId != null && !"0".equals(refId.toString()) && !refId.toString().isEmpty()
                                && field.getDynamicObject(MultiViewConfigConstants.REF_FIELD) == null;
                    });
                }
            }
        }
    }
}
