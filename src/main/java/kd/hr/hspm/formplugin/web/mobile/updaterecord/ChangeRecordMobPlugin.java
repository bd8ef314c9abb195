/*
 * Builds a tabbed mobile page of change records for the person shown in the parent view. Binding
 * reads the parent's "cnfjson" info-group config and turns it into two maps keyed by tab: the page
 * numbers to query and the display name. Both maps are kept as JSON in the page cache. draw then
 * adds a tab page for each entry that has records, or a no-data panel if none do, into
 * "changecontent". onGetControl attaches this plugin as the tab listener, so tabSelected can fill
 * the chosen page with one card per record. The person's identifiers come from the parent's
 * "personId" and are looked up once per page, then cached under "userInfo".
 */
package kd.hr.hspm.formplugin.web.mobile.updaterecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.changerecord.ChangeRecordHelper;
import kd.hr.hspm.business.mobile.ChangeRecordDrawHelper;
import kd.sdk.hr.hspm.business.helper.CardDrawElyMobHelper;
import kd.sdk.hr.hspm.business.helper.InfoGroupHelper;
import kd.sdk.hr.hspm.business.repository.ErmanFileRepository;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;

public class ChangeRecordMobPlugin extends AbstractMobFormPlugin implements TabSelectListener {

    /**
     * Holds the "mainentry" list of the config; it stays null until analysisConfigParams sets it,
     * and handleConfigParams depends on it.
     */
    protected List<Map<String, Object>> infoGroups = null;

    /**
     * Page-cache key for the map from tab key to its list of page numbers.
     */
    private final static String TABINFO_MAP = "tabInfoMap";

    /**
     * Page-cache key for the map from tab key to its display name.
     */
    private final static String TABPAGENAME_MAP = "tabPageNameMap";


    @Override
    public void beforeBindData(EventObject eventObject) {
        // The order matters: the config must be parsed before handleConfigParams reads infoGroups,
        // and draw reads the maps that step writes to the cache.
        super.beforeBindData(eventObject);
        // 解析配置参数，
        analysisConfigParams();
        // 处理配置参数，生成页签数据
        handleConfigParams();

        // 绘制页面
        draw();
    }

    private void draw() {


        TabAp tabap = new TabAp();
        // The id "changeTabap" must match the key that getControl looks up below and that
        // onGetControl checks.
        tabap.setId("changeTabap");
        tabap.setKey(tabap.getId());
        tabap.setGrow(1);
        tabap.setShrink(0);
        tabap.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4gKi9cbnNwYW4uXzJxbzQ5djk2e1xuICBtYXgtd2lkdGg6MTgwcHghaW1wb3J0YW50O1xufSJ9");

        // 获取缓存中tab关系解析
        Map<String, String> tabPageNameMap = (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get(TABPAGENAME_MAP), Map.class);
        Map<String, List<String>> tabInfoMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(this.getPageCache().get(TABINFO_MAP), Map.class);

        for (Map.Entry<String, List<String>> entry : tabInfoMap.entrySet()) {

            // Called with onlyCheck true here and false in tabSelected; a tab whose query comes
            // back empty gets no page.
            List<Map<String, Object>> list = getChangeRecord(entry.getValue(), true);
            if (CollectionUtils.isEmpty(list)) {
                continue;
            }

            // 创建Chip
            String tabName = tabPageNameMap.get(entry.getKey());
            TabPageAp tabPageAp = new TabPageAp();
            // The page id and key are the map key, which tabSelected receives as the tab key, uses
            // for its lookups and uses to replace this page's metadata.
            tabPageAp.setId(entry.getKey());
            tabPageAp.setKey(entry.getKey());

            tabPageAp.setName(new LocaleString(tabName));

            tabap.getItems().add(tabPageAp);

        }


        FlexPanelAp containerFlex = ChangeRecordDrawHelper.createContainer("changecontent");
        // If no tab has any records, a no-data panel fills "changecontent" instead of the tab
        // control.
        if (CollectionUtils.isEmpty(tabap.getItems())) {
            FlexPanelAp noDataFlex = CardDrawElyMobHelper.createNotDataFlext("changecontent");
            this.getView().updateControlMetadata("changecontent", noDataFlex.createControl());
        } else {
            containerFlex.getItems().add(tabap);
            this.getView().updateControlMetadata("changecontent", containerFlex.createControl());
            Tab tab = (Tab) this.getControl("changeTabap");
            // The first tab page is selected, so the view opens on a tab that has records.
            tab.selectTab(((ControlAp) tabap.getItems().get(0)).getKey());
        }
    }

    /**
     * 解析关联分组参数
     */
    private void analysisConfigParams() {
        // The config and personId both come from the parent's page cache, so there must be a
        // parent view.
        if (this.getView().getParentView() == null) {
            throw new KDBizException("not infoGroupConfig param");
        }
        // An empty config string, a null parse result or a missing "mainentry" each throw the same
        // exception.
        String cnfStr = this.getView().getParentView().getPageCache().get("cnfjson");
        if (HRStringUtils.isNotEmpty(cnfStr)) {
            Map<String, Object> infoGroupConfig = (Map<String, Object>) SerializationUtils.fromJsonString(cnfStr, Map.class);
            if (infoGroupConfig != null) {
                infoGroups = (List<Map<String, Object>>) infoGroupConfig.get("mainentry");
                if (infoGroups != null) {
                    handleConfigParams();
                } else {
                    throw new KDBizException("not infoGroupConfig param");
                }
            } else {
                throw new KDBizException("not infoGroupConfig param");
            }

        } else {
            throw new KDBizException("not infoGroupConfig param");
        }
    }

    /**
     * 处理关联分组配置参数，得到Map tabPageName,对应的页码
     *
     */
    private void handleConfigParams() {
        // LinkedHashMap keeps the tabs in the order of the config groups.
        Map<String, List<String>> tabInfoMap = new LinkedHashMap<>(infoGroups.size());
        Map<String, String> tabPageNameMap = new LinkedHashMap<>(infoGroups.size());
        for (Map<String, Object> group : infoGroups) {
            List<Map<String, Object>> subGroups = ParamAnalysisUtil.getGroups(group);
            String mappingFromId = (String) group.get("mappingFormid");
            String groupName = (String) group.get("groupname");

            // 教育经历与教育证书合并为一个页签
            if ("hrpi_pereduexp".equals(mappingFromId) || "hrpi_pereduexpcert".equals(mappingFromId)) {
                // 教育经历页签特殊处理，获取共页面号
                tabInfoMap.put(groupName.toLowerCase(), Arrays.asList(new String[]{"hrpi_pereduexp", "hrpi_pereduexpcert"}));
                // Both education entities map to one tab keyed by the lower-cased group name; for
                // example, a group "Education" gives the key "education" with both entity numbers.
                // If both groups are present, the second put writes the same value again.
                tabPageNameMap.put(groupName.toLowerCase(), groupName);

            } else {

                // 单行模板，一个信息分组一个页签
                if (InfoGroupHelper.isSingleRowTpl(mappingFromId)) {
                    // All distinct "pnumber" values over every subgroup's fields go into one tab.
                    // Subgroups without fields are skipped, and the set drops duplicates without
                    // keeping their order.
                    Set<String> pageNumbers = new HashSet<>();
                    for (Map<String, Object> subGroup : subGroups) {
                        List<Map<String, Object>> fields = ParamAnalysisUtil.getFields(subGroup);
                        if (CollectionUtils.isEmpty(fields)) {
                            continue;
                        }

                        for (Map<String, Object> field : fields) {
                            pageNumbers.add((String) field.get("pnumber"));
                        }
                    }

                    tabInfoMap.put(groupName.toLowerCase(), new ArrayList<>(pageNumbers));
                    tabPageNameMap.put(groupName.toLowerCase(), groupName);
                } else {
                    // 多行模板，每个子分组一个页签

                    for (Map<String, Object> subGroup : subGroups) {
                        List<Map<String, Object>> fields = ParamAnalysisUtil.getFields(subGroup);
                        if (CollectionUtils.isEmpty(fields)) {
                            continue;
                        }
                        String gName = (String) subGroup.get("gname");
                        // Each subgroup that has fields gets its own tab, with a key made of the
                        // group and subgroup names joined by "!@#"; for example, "Contact" and
                        // "Phone" give "contact!@#phone" shown as "Phone". Only the first field's
                        // pnumber is queried.
                        String key = groupName + "!@#" + gName;

                        tabInfoMap.put(key.toLowerCase(), Collections.singletonList((String) fields.get(0).get("pnumber")));
                        tabPageNameMap.put(key.toLowerCase(), gName);
                    }


                }


            }

        }

        // 存到缓存
        this.getPageCache().put(TABINFO_MAP, SerializationUtils.toJsonString(tabInfoMap));
        // Cached as JSON so that draw and later tab-select requests can read the maps back.
        this.getPageCache().put(TABPAGENAME_MAP, SerializationUtils.toJsonString(tabPageNameMap));
    }

    private List<Map<String, Object>> getChangeRecord(List<String> entityName, boolean onlyCheck) {

        // 获取当前人未离职的数据
        Map<String, Object> values = getUserInfo();

        // onlyCheck is passed through unchanged, along with the cached person identifiers.
        return ChangeRecordHelper.getChangeRecord(entityName, values, true, onlyCheck);
    }

    private Map<String, Object> getUserInfo() {
        Map<String, Object> values;
        // On a cache miss the primary file is queried; on a hit the cached JSON is read back.
        // Long.valueOf throws if the parent's personId is missing or not numeric.
        if (HRStringUtils.isEmpty(this.getPageCache().get("userInfo"))) {
            values = new HashMap<>(4);
            String personId = this.getView().getParentView().getPageCache().get("personId");


            // 查询是否有未离职的任职，没有返回空
            DynamicObject erFileDy = ErmanFileRepository.getPrimaryErmanFile(Long.valueOf(personId));

            if (erFileDy == null) {
                // With no primary file, an empty map is returned and nothing is cached, so every
                // later call queries again.
                return values;
            }


            values.put("person", erFileDy.getLong("person.id"));
            values.put("employee", erFileDy.getLong("employee.id"));
            values.put("depemp", erFileDy.getLong("depemp.id"));
            values.put("cmpemp", erFileDy.getLong("cmpemp.id"));
            this.getPageCache().put("userInfo", SerializationUtils.toJsonString(values));
        } else {
            values = (Map<String, Object>) SerializationUtils.fromJsonString(this.getPageCache().get("userInfo"), Map.class);

        }
        return values;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // 根据选择的chip动态创建card


        Map<String, String> tabPageNameMap = (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get(TABPAGENAME_MAP), Map.class);
        Map<String, List<String>> tabInfoMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(this.getPageCache().get(TABINFO_MAP), Map.class);
        String tabKey = tabSelectEvent.getTabKey();
        List<String> pageNumbers = tabInfoMap.get(tabKey);
        List<Map<String, Object>> list = getChangeRecord(pageNumbers, false);

        // Seeded from the clock and raised for each panel, so each panel built in this call gets a
        // different key. For example, with 1000 and tab "education", the first card uses
        // "education1000", "education1001" and "education1002", and the next card starts at 1003.
        long sum = System.currentTimeMillis();

        if (!CollectionUtils.isEmpty(list)) {
            // 创建Chip
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setId(tabKey);
            tabPageAp.setKey(tabKey);

            tabPageAp.setName(new LocaleString(tabPageNameMap.get(tabKey)));

            for (Map<String, Object> changeMap : list) {
                FlexPanelAp cardContent = ChangeRecordDrawHelper.createCardContainer(tabKey + sum++);
                FlexPanelAp titleContainer = ChangeRecordDrawHelper.createTitleContainer(tabKey + sum++, changeMap);
                FlexPanelAp ardContentContainer = ChangeRecordDrawHelper.createCardContentContainer(tabKey + sum++, changeMap,
                        this.getView());
                cardContent.getItems().add(titleContainer);
                cardContent.getItems().add(ardContentContainer);

                tabPageAp.getItems().add(cardContent);
            }


            // Replaces the selected page's metadata with the page holding one card per record;
            // when the list is empty, the page is left unchanged.
            this.getView().updateControlMetadata(tabKey, tabPageAp.createControl());


        }


    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        String key = args.getKey();
        // Matching ignores case. The returned Tab is bound to this view with this plugin as its
        // listener, which is how tab selections reach tabSelected.
        if ("changeTabap".equalsIgnoreCase(key)) {
            Tab tab = new Tab();
            tab.setKey(key);
            tab.setView(this.getView());
            tab.addTabSelectListener(this);
            args.setControl(tab);
        }
    }
}
