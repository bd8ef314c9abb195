/*
 * Filters a tab configuration in JSON against the current metadata of its mapping entity. It
 * parses the JSON, drops configured fields the entity no longer has, and serializes the result
 * back.
 */
package kd.sdk.hr.hspm.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;

/**
 * 信息组字段的规则
 */
public class FieldPermHelper {

    /**
     * 按字段规则调整页签配置：配置中映射实体已没有的字段不展示（附件不是实体字段，保留）
     *
     * @param params 页签配置（JSON）
     * @return 调整后的页签配置（JSON）
     */
    public static String adjustConfigParamByFieldRules(String params) {
        Map<String, Object> tabMap = SerializationUtils.fromJsonString(params, Map.class);
        String mappingFormId = ParamAnalysisUtil.getMappingFormId(tabMap);
        List<Map<String, Object>> groups = ParamAnalysisUtil.getGroups(tabMap);
        if (mappingFormId == null || groups == null) {
            // Input without a mapping form id or groups comes back unchanged, as the same string.
            return params;
        }
        DataEntityPropertyCollection properties = MetadataServiceHelper.getDataEntityType(mappingFormId).getProperties();
        for (Map<String, Object> group : groups) {
            List<Map<String, Object>> fields = ParamAnalysisUtil.getFields(group);
            if (fields != null) {
                // A field stays if its type is attachment or its number names a property; a text
                // field whose property no longer exists is dropped.
                fields.removeIf(field -> !FieldTypeEnum.ATTACHMENT.getType().equals(field.get("type"))
                        && !properties.containsKey((String) field.get("number")));
            }
        }
        return SerializationUtils.toJsonString(tabMap);
    }
}
