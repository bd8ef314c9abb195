/*
 * Works on a view configuration plan whose main and side areas each hold an entry of info groups,
 * each group row owning sub-entries of selected fields. The area prefix from ConfigAreaEnum codes
 * is derived from an entry's type name and put before column names such as groupid and
 * parentgroupid. This lets the same methods serve both areas. Other methods read developer
 * parameters from IDevParamConfigService, tidy field and menu entries, and set control visibility
 * and enablement on the view.
 */
package kd.sdk.hr.hspm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hpfs.business.service.config.IDevParamConfigService;
import kd.sdk.hr.hspm.common.constants.MultiViewConfigConstants;
import kd.sdk.hr.hspm.common.enums.ConfigAreaEnum;
import kd.sdk.hr.hspm.common.enums.InfoGroupFieldCategroyEnum;

/**
 * 信息组帮助类
 */
public class InfoGroupHelper {

    /**
     * 单行模板的页面：一个人员只有一行数据的信息
     */
    private static final Set<String> SINGLE_ROW_PAGES = Set.of("hrpi_person", "hrpi_pertsprop", "hrpi_perregion",
            "hrpi_percontact", "hrpi_perserlen");

    /**
     * 多级菜单开关（开发参数）
     */
    private static final String HSPM_MULTILEVEL_MENU = "hspm_multilevelmenu";

    /**
     * 员工档案的业务类型
     */
    private static final String BUSINESS_TYPE_EMPLOYEE = "1";

    /**
     * 档案视图预览页面
     */
    private static final String PREVIEW_FORM = "hspm_multiviewemppreview";

    /**
     * 页面是否为单行模板
     *
     * @param pageNumber 页面编码
     */
    public static boolean isSingleRowTpl(String pageNumber) {
        // Exact, case-sensitive lookup; pageNumber must not be null, because a Set.of set throws
        // NullPointerException on contains(null).
        return SINGLE_ROW_PAGES.contains(pageNumber);
    }

    /**
     * 预览方案：以弹窗打开预览页面，方案 id 为参数 cnfid
     */
    public static void showPreview(Object cnfId, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PREVIEW_FORM);
        // Opens as a modal dialog.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("cnfid", cnfId);
        view.showForm(parameter);
    }

    /**
     * 是否启用多级菜单，开发参数 hspm_multilevelmenu 为 "true" 时启用
     */
    public static boolean enableMultiLevelMenu() {
        // parseBoolean accepts "true" in any case and treats null or other text as false, so an
        // unset parameter leaves the menu off.
        return Boolean.parseBoolean(IDevParamConfigService.getInstance().queryBusinessValueByBusinessKey(HSPM_MULTILEVEL_MENU));
    }

    /**
     * 区域的信息组分录
     */
    public static String getCurrentEntityKey(boolean isMainArea) {
        // The main area gives its code followed by "groupentity", and the side area likewise.
        return getConfigArea(isMainArea).getCode() + "groupentity";
    }

    public static ConfigAreaEnum getConfigArea(boolean isMainArea) {
        // false always means the side area.
        return isMainArea ? ConfigAreaEnum.MAIN : ConfigAreaEnum.SIDE;
    }

    /**
     * 控件或分录标识是否属于主页区域
     */
    public static boolean isMainArea(String key) {
        // A null key is never main; anything not starting with the main code is treated as side.
        return key != null && key.startsWith(ConfigAreaEnum.MAIN.getCode());
    }

    /**
     * 方案是否为员工档案的方案（员工档案无侧边栏）
     */
    public static boolean isEmployee(IDataModel model) {
        // equals against "1" means a value of another type never matches.
        return BUSINESS_TYPE_EMPLOYEE.equals(model.getValue("businesstype"));
    }

    /**
     * 与方案同业务类型的信息组
     */
    public static QFilter getBusinessTypeFilter(IFormView view) {
        return new QFilter("businesstype", "=", view.getModel().getValue("businesstype"));
    }

    /**
     * 子信息组已选字段所属的信息组，未选字段时为 0
     *
     * @param groups     区域的信息组分录
     * @param subGroupId 子信息组 id
     */
    public static long getCurrentGroup(DynamicObjectCollection groups, String subGroupId) {
        String prex = prefix(groups);
        for (DynamicObject group : groups) {
            // subGroupId must not be null; rows are compared by their prefixed groupid column as
            // strings.
            if (subGroupId.equals(group.getString(prex + "groupid"))) {
                for (SubEntryProp subEntryProp : getSubEntryProp(group.getDynamicObjectType().getProperties())) {
                    for (DynamicObject field : (DynamicObjectCollection) subEntryProp.getValue(group)) {
                        DynamicObject ref = field.getDynamicObject(MultiViewConfigConstants.REF_FIELD);
                        // The first referenced field whose record has a group decides the result;
                        // rows without one fall through to later rows and then to 0.
                        if (ref != null && ref.getDynamicObject("group") != null) {
                            return ref.getDynamicObject("group").getLong("id");
                        }
                    }
                }
            }
        }
        return 0L;
    }

    /**
     * 信息组的子信息组 id，按分录顺序
     */
    public static List<String> getSubGroupIds(DynamicObjectCollection groups, String parentId) {
        List<String> ids = new ArrayList<>();
        String prex = prefix(groups);
        for (DynamicObject group : groups) {
            // A null parentId yields an empty list.
            if (parentId != null && parentId.equals(group.getString(prex + "parentgroupid"))) {
                ids.add(group.getString(prex + "groupid"));
            }
        }
        return ids;
    }

    private static String prefix(DynamicObjectCollection groups) {
        // A main-area entry type name gives the main code and any other name the side code.
        return getConfigArea(isMainArea(groups.getDynamicObjectType().getName())).getCode();
    }

    /**
     * 字段分录首行是否为默认行（未引用字段的空行）
     */
    public static boolean existDefaultRow(DynamicObjectCollection fields) {
        // Only the first row is checked; an empty or null collection has no default row.
        return fields != null && !fields.isEmpty() && fields.get(0).getDynamicObject(MultiViewConfigConstants.REF_FIELD) == null;
    }

    /**
     * 有默认行时移除
     */
    public static void removeDefaultRowIFAbsent(DynamicObjectCollection fields) {
        if (existDefaultRow(fields)) {
            // Removes at most one row, the one at index 0.
            fields.remove(0);
        }
    }

    /**
     * 信息组行的任一字段分录是否引用了字段
     */
    public static boolean isExistField(DynamicObject group) {
        for (SubEntryProp subEntryProp : getSubEntryProp(group.getDynamicObjectType().getProperties())) {
            // Scans every field sub-entry of the row and stops at the first referenced field.
            for (DynamicObject field : (DynamicObjectCollection) subEntryProp.getValue(group)) {
                if (field.getDynamicObject(MultiViewConfigConstants.REF_FIELD) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 字段页签的标题
     */
    public static String getTabText(String tabKey) {
        InfoGroupFieldCategroyEnum categroy = InfoGroupFieldCategroyEnum.getByFuzzyCode(tabKey);
        // Any key that maps to neither image nor attachment gets the text title.
        if (categroy == InfoGroupFieldCategroyEnum.IMG) {
            return ResManager.loadKDString("图片字段", "InfoGroupHelper_1", "hr-hspm-business");
        }
        if (categroy == InfoGroupFieldCategroyEnum.ATTACH) {
            return ResManager.loadKDString("附件字段", "InfoGroupHelper_2", "hr-hspm-business");
        }
        return ResManager.loadKDString("文本字段", "InfoGroupHelper_0", "hr-hspm-business");
    }

    /**
     * 信息组行的字段分录属性
     */
    public static List<SubEntryProp> getSubEntryProp(DataEntityPropertyCollection properties) {
        List<SubEntryProp> list = new ArrayList<>();
        for (IDataEntityProperty property : properties) {
            // Keeps the properties' declaration order and only SubEntryProp entries.
            if (property instanceof SubEntryProp) {
                list.add((SubEntryProp) property);
            }
        }
        return list;
    }

    /**
     * 关闭用户引导
     */
    public static void closeGuideFlex(IFormView view) {
        view.setVisible(Boolean.FALSE, "guideflex");
    }

    /**
     * 删除信息组后，从多级菜单的二级菜单中去掉该组
     */
    public static void delRelationMultiLevelMenu(IFormView view, String groupId) {
        DynamicObjectCollection menus = view.getModel().getEntryEntity("multilevelmenuentity");
        // Without a menu entry there is nothing to remove.
        if (menus == null) {
            return;
        }
        for (DynamicObject menu : menus) {
            DynamicObjectCollection groups = menu.getDynamicObjectCollection("twolevelmenu");
            if (groups != null) {
                // Ids are compared as strings; rows without base data stay, and only second-level
                // lists change, while the first-level menu rows remain.
                groups.removeIf(group -> group.getDynamicObject("fbasedataid") != null
                        && groupId.equals(group.getDynamicObject("fbasedataid").getString("id")));
            }
        }
    }

    /**
     * 操作的自定义提示语（开发参数 hspm_prompt_操作），未配置时为 null
     */
    public static String queryPromptForString(IFormView view, String key) {
        // For example, key "save" reads parameter "hspm_prompt_save".
        return IDevParamConfigService.getInstance().queryBusinessValueByBusinessKey("hspm_prompt_" + key);
    }

    /**
     * 按信息组页面设置批量操作的可用性：单行表不可新增
     */
    public static void setGroupOpEnable(IFormView view, String pageNumber, String prex) {
        // Enables the control for multi-row pages and disables it for single-row ones, e.g.
        // hrpi_person disables prex + "isallowaddop".
        view.setEnable(!isSingleRowTpl(pageNumber), prex + "isallowaddop");
    }
}
