/*
 * Supports the mobile personal file home page. It copies the main file's ids into the page
 * parameters and reads the home configuration stored as JSON under page cache key cnfjson. It
 * builds the clickable info group list and opens a group's page as a mobile form. showFilePage
 * finds the group by targetkey and can narrow its groups to one. The group then travels as JSON in
 * the params custom parameter, with the common parameters from PageRegConfigService.
 * handleCardAddOp drives it from the cardaddop parameter.
 */
package kd.sdk.hr.hspm.business.helper;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.service.PageRegConfigService;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;

/**
 * 移动端“我的档案”首页的帮助类：信息组列表、打开信息组页面、页面参数
 */
public class HomeElyMobHelper {

    /**
     * 经典版员工自助的入口表单，从它打开的首页不再校验权限
     */
    private static final String OLD_HSS_FORM = "hss_businessoffice";

    /**
     * 首页参数：打开后直接进入新增的信息组（信息组的 targetkey）
     */
    private static final String CARD_ADD_OP = "cardaddop";

    /**
     * 不打开页面的信息组：试用期、司龄
     */
    private static final Set<String> NOT_OPEN_PAGES = Set.of("hrpi_trialperiod", "hrpi_perserlen");

    /**
     * 是否从经典版员工自助打开
     */
    public static boolean isOldHss(FormShowParameter formShowParameter) {
        // Only the parent form id is compared; a page with no parent counts as not old.
        return OLD_HSS_FORM.equals(formShowParameter.getParentFormId());
    }

    /**
     * 把主档案的人员、员工、任职经历、档案与业务状态放入首页参数，供表头与各信息组页面使用
     *
     * @param formShowParameter 首页参数
     * @param erFileDy          主档案，为空时不处理
     */
    public static void setCustomParams(FormShowParameter formShowParameter, DynamicObject erFileDy) {
        if (erFileDy == null) {
            return;
        }
        // Ids are read through the reference paths and stored as longs, businessstatus as its
        // string.
        formShowParameter.setCustomParam("person", erFileDy.getLong("person.id"));
        formShowParameter.setCustomParam("employee", erFileDy.getLong("employee.id"));
        formShowParameter.setCustomParam("depemp", erFileDy.getLong("depemp.id"));
        formShowParameter.setCustomParam("cmpemp", erFileDy.getLong("cmpemp.id"));
        formShowParameter.setCustomParam("erfileid", erFileDy.getLong("id"));
        formShowParameter.setCustomParam("businessstatus", erFileDy.getString("businessstatus"));
    }

    /**
     * 首页配置（页面缓存 cnfjson）中 targetkey 为 pageKey（不区分大小写）的信息组，没有时为 null
     */
    public static Map<String, Object> getMultivewConfigInfoGroup(IFormView view, String pageKey) {
        String cnfStr = view.getPageCache().get("cnfjson");
        if (HRStringUtils.isEmpty(cnfStr) || pageKey == null) {
            return null;
        }
        // Each call parses the cached JSON afresh, so callers may change the returned map without
        // touching the cache; the config must hold a mainentry list.
        Map<String, Object> infoGroupConfig = SerializationUtils.fromJsonString(cnfStr, Map.class);
        for (Map<String, Object> group : (List<Map<String, Object>>) infoGroupConfig.get("mainentry")) {
            // Case is ignored, so "HRPI_PERSON" matches "hrpi_person"; the first match wins.
            if (pageKey.equalsIgnoreCase((String) group.get("targetkey"))) {
                return group;
            }
        }
        return null;
    }

    /**
     * 是否教育经历页面：其分组同页展示，不需选择分组
     */
    public static boolean isEduPage(Map<String, Object> groupMap) {
        String mappingFormId = ParamAnalysisUtil.getMappingFormId(groupMap);
        return "hrpi_pereduexp".equals(mappingFormId) || "hrpi_pereduexpcert".equals(mappingFormId);
    }

    /**
     * 打开信息组的页面：表单为信息组的 pagenumber，带首页的公共参数与信息组配置（params）；试用期与司龄信息组不打开
     *
     * @param view      首页
     * @param pageKey   信息组的 targetkey（不区分大小写）
     * @param showType  打开方式
     * @param groupName 只带这个分组（gname）；为空时带全部分组
     */
    public static void showFilePage(IFormView view, String pageKey, ShowType showType, String groupName) {
        Map<String, Object> group = getMultivewConfigInfoGroup(view, pageKey);
        // The trial period and service length groups are skipped silently, by mapping form id.
        if (group == null || NOT_OPEN_PAGES.contains(ParamAnalysisUtil.getMappingFormId(group))) {
            return;
        }
        List<Map<String, Object>> groups = ParamAnalysisUtil.getGroups(group);
        if (HRStringUtils.isNotEmpty(groupName) && groups != null) {
            // Narrowing edits the freshly parsed group; an empty name keeps all groups, and a name
            // that matches none leaves an empty list.
            groups.removeIf(val -> !groupName.equals(val.get("gname")));
        }
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId((String) group.get("pagenumber"));
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCaption((String) group.get("groupname"));
        PageRegConfigService.getInstance().setCommonCustomParam(showParameter, view);
        // The group is serialized after the narrowing above, so params carries only the kept
        // groups.
        showParameter.setCustomParam("params", SerializationUtils.toJsonString(group));
        showParameter.setHasRight(true);
        view.showForm(showParameter);
    }

    /**
     * 首页参数 cardaddop 指定了信息组时（如从待办进入新增），打开该信息组的页面；只处理一次
     */
    public static void handleCardAddOp(IFormView view) {
        Object pageKey = view.getFormShowParameter().getCustomParam(CARD_ADD_OP);
        if (pageKey == null) {
            return;
        }
        // Removing the parameter before opening makes a later call on the same view do nothing, so
        // the group opens only once.
        view.getFormShowParameter().getCustomParams().remove(CARD_ADD_OP);
        // Opens as a floating page with all groups, since the group name is empty.
        showFilePage(view, pageKey.toString(), ShowType.Floating, "");
    }

    /**
     * 信息组列表：每个信息组一行 infogroupcard_标识，含名称（标识-lbl）、不通过标识（标识notpass）、
     * 多行信息的新增（标识-addvec）与进入页面的箭头（标识-vec），标识为 targetkey 的小写
     *
     * @param view          首页
     * @param mainEntryList 信息组配置
     */
    public static FlexPanelAp createRelatePageInfoPanelAp(IFormView view, List<Map<String, Object>> mainEntryList) {
        FlexPanelAp listAp = new HRFlexPanelAp.Builder("relatepageinfopanel").setDirection("column").setWidth("100%").build();
        for (Map<String, Object> group : mainEntryList) {
            // Locale.ROOT keeps the lower-casing independent of the user's locale; a missing
            // targetkey becomes "null".
            String key = String.valueOf(group.get("targetkey")).toLowerCase(Locale.ROOT);
            FlexPanelAp rowAp = new HRFlexPanelAp.Builder("infogroupcard_" + key).setDirection("row").setAlignItems("center")
                    .setJustifyContent("space-between").setWidth("100%").build();
            // The whole row is clickable, as are its name label and icons.
            rowAp.setClickable(true);
            rowAp.getItems().add(new HRLabelAp.Builder(key + "-lbl").setName((String) group.get("groupname")).setFontSize(16)
                    .setForeColor("#212121").setClickable(true).build());
            rowAp.getItems().add(new HRLabelAp.Builder(key + "notpass").setName(ResManager.loadKDString("不通过", "HomeElyMobHelper_0",
                    "hr-hspm-business")).setFontSize(12).setForeColor("#FB2323").build());
            // Only multi-row pages get the add icon, decided by the mapping form id against
            // InfoGroupHelper's single-row list.
            if (!InfoGroupHelper.isSingleRowTpl(ParamAnalysisUtil.getMappingFormId(group))) {
                rowAp.getItems().add(vector(key + "-addvec", "kdfont kdfont-xinzeng"));
            }
            rowAp.getItems().add(vector(key + "-vec", "kdfont kdfont-fanhui2"));
            listAp.getItems().add(rowAp);
        }
        return listAp;
    }

    private static VectorAp vector(String key, String fontClass) {
        // Icons built here are clickable and get a key but no id.
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey(key);
        vectorAp.setfontClass(fontClass);
        vectorAp.setClickable(true);
        return vectorAp;
    }
}
