/*
 * Serves as the base for change-record pages. Before data binding it reads the info-group
 * configuration that the parent view cached as JSON, turns it into two page-cache maps, and then
 * calls the subclass's draw(). tabInfoMap maps each lowercased tab key to the entity numbers whose
 * records that tab shows, and tabPageNameMap maps the same key to the label text. The
 * person-related ids used for queries come from the parent view's personId; they are resolved once
 * through the primary file and then kept in the page cache as userInfo.
 */
package kd.hr.hspm.formplugin.web.employee.updaterecord.base;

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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hspm.business.changerecord.ChangeRecordHelper;
import kd.sdk.hr.hspm.business.helper.InfoGroupHelper;
import kd.sdk.hr.hspm.business.repository.ErmanFileRepository;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;

/**
 * 变动记录基础类
 */
public abstract class ChangeRecordBasePlugin extends HRDynamicFormBasePlugin {
    // 获取信息组列表,每一个元素是一个tab页面
    protected List<Map<String, Object>> infoGroups = null;

    /**
     * Page-cache keys shared with subclasses; both values are JSON objects keyed by lowercased tab
     * key.
     */
    public static final String TABINFO_MAP = "tabInfoMap";
    public static final String TABPAGENAME_MAP = "tabPageNameMap";


    @Override
    public void beforeBindData(EventObject eventObject) {
        // analysisConfigParams must run before draw(), because draw() reads the maps it caches.
        super.beforeBindData(eventObject);
        analysisConfigParams();
        draw();
    }

    protected abstract void draw();

    /**
     * 解析从父页面的缓存传入的配置参数
     */
    private void analysisConfigParams() {
        // Throws KDBizException when there is no parent view, no cnfjson, an unparsable map or no
        // mainentry list, so draw() is never reached in those cases.
        if (getView().getParentView() != null) {
            String cnfStr = getView().getParentView().getPageCache().get("cnfjson");
            if (HRStringUtils.isNotEmpty(cnfStr)) {
                Map<String, Object> infoGroupConfig = (Map)SerializationUtils.fromJsonString(cnfStr, Map.class);
                if (infoGroupConfig != null) {
                    infoGroups = (List)infoGroupConfig.get("mainentry");
                    if (infoGroups != null) {
                        handleConfigParams();
                        return;
                    }
                }
            }
        }
        throw new KDBizException("not infoGroupConfig param");
    }

    /**
     * 参数配置处理器
     */
    private void handleConfigParams() {
        // LinkedHashMap keeps tabs in configuration order; a repeated key overwrites the earlier
        // value but keeps its position.
        Map<String, List<String>> tabInfoMap = new LinkedHashMap<>(infoGroups.size());
        Map<String, String> tabPageNameMap = new LinkedHashMap<>(infoGroups.size());
        // 遍历所有的信息
        for (Map<String, Object> group : infoGroups) {
            // 例如：1.联系信息 2.教育经历,简历信息 3.其他证件信息
            List<Map<String, Object>> subGroups = ParamAnalysisUtil.getGroups(group);
            String mappingFromId = (String) group.get("mappingFormid");
            // 资料组名称
            String groupName = (String) group.get("groupname");
            // 例如：学历+学位认证
            if ("hrpi_pereduexp".equals(mappingFromId) || "hrpi_pereduexpcert".equals(mappingFromId)) {
                // Either education form yields the same tab holding both entities, so two groups
                // with the same name and these forms collapse into one tab.
                tabInfoMap.put(groupName.toLowerCase(), Arrays.asList("hrpi_pereduexp", "hrpi_pereduexpcert"));
                tabPageNameMap.put(groupName.toLowerCase(), groupName);
                continue;
            }
            // A single-row group becomes one tab holding every distinct pnumber from all fields of
            // all its subgroups; the HashSet drops duplicates and does not keep field order.
            if (InfoGroupHelper.isSingleRowTpl(mappingFromId)) {
                Set<String> pageNumbers = new HashSet<>();
                for (Map<String, Object> subGroup : subGroups) {
                    List<Map<String, Object>> fields = ParamAnalysisUtil.getFields(subGroup);
                    if (CollectionUtils.isEmpty(fields)) {
                        continue;
                    }
                    // 收集各字段所属的页面编码
                    for (Map<String, Object> field : fields) {
                        pageNumbers.add((String) field.get("pnumber"));
                    }
                }
                tabInfoMap.put(groupName.toLowerCase(), new ArrayList<>(pageNumbers));
                tabPageNameMap.put(groupName.toLowerCase(), groupName);
                continue;
            }
            // Other groups get one tab per subgroup that has fields, keyed groupName!@#gName
            // lowercased (for example 其他证件信息!@#职称信息), showing gName and only the first field's
            // pnumber.
            for (Map<String, Object> subGroup : subGroups) {
                List<Map<String, Object>> fields = ParamAnalysisUtil.getFields(subGroup);
                if (CollectionUtils.isEmpty(fields)) {
                    continue;
                }
                // 每个子组显示一个tab，例如：1.职业资格证书 2.职称信息
                String gName = (String) subGroup.get("gname");
                // 例子：其他证件信息!@#职业资格证书。其他证件信息!@#职称信息
                String key = groupName + "!@#" + gName;
                tabInfoMap.put(key.toLowerCase(), Collections.singletonList((String)fields.get(0).get("pnumber")));
                tabPageNameMap.put(key.toLowerCase(), gName);
            }
        }
        // Stored as JSON so that draw(), onGetControl and the click handlers in the subclass can
        // read them back from the page cache.
        getPageCache().put(TABINFO_MAP, SerializationUtils.toJsonString(tabInfoMap));
        getPageCache().put(TABPAGENAME_MAP, SerializationUtils.toJsonString(tabPageNameMap));
    }

    /**
     * Adds the person ids from getUserInfo and passes onlyCheck through to the helper, together
     * with a fixed true flag.
     */
    protected List<Map<String, Object>> getChangeRecord(List<String> entityName, boolean onlyCheck) {
        Map<String, Object> values = getUserInfo();
        return ChangeRecordHelper.getChangeRecord(entityName, values, true, onlyCheck);
    }

    protected Map<String, Object> getUserInfo() {
        Map<String, Object> values;
        // On a cache miss, personId must be a numeric string in the parent view's cache, because
        // Long.valueOf throws otherwise.
        if (HRStringUtils.isEmpty(getPageCache().get("userInfo"))) {
            values = new HashMap<>(4);
            String personId = getView().getParentView().getPageCache().get("personId");
            DynamicObject erFileDy = ErmanFileRepository.getPrimaryErmanFile(Long.valueOf(personId));
            // Without a primary file an empty map is returned and nothing is cached, so the lookup
            // is repeated on the next call.
            if (erFileDy != null) {
                values.put("person", erFileDy.getLong("person.id"));
                values.put("employee", erFileDy.getLong("employee.id"));
                values.put("depemp", erFileDy.getLong("depemp.id"));
                values.put("cmpemp", erFileDy.getLong("cmpemp.id"));
                getPageCache().put("userInfo", SerializationUtils.toJsonString(values));
            }
        } else {
            values = (Map<String, Object>)SerializationUtils.fromJsonString(getPageCache().get("userInfo"), Map.class);
        }
        return values;
    }
}
