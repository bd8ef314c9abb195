/*
 * Reads the group extension order parameter, a JSON object keyed by entity name, from the dev
 * parameter config service. It turns that object into a map from entity name to order clause.
 */
package kd.hr.hspm.business.approval;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hpfs.business.service.config.IDevParamConfigService;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 信息变更审批单多行明细的排序
 */
public class ApprovalMulLineTableOrderHelper {

    /**
     * 集团扩展排序参数的业务键：实体名称与排序字段的 JSON，如 {"hrpi_pereduexp": "admissiondate desc"}
     */
    private static final String EXT_ORDER_PARAM = "hspm_approvalorder";

    /**
     * 集团扩展排序参数：实体名称 vs 排序字段；未配置时为空
     */
    public static Map<String, String> treatExtOrderParam() {
        String param = IDevParamConfigService.getInstance().queryBusinessValueByBusinessKey(EXT_ORDER_PARAM);
        Map<String, String> orders = new HashMap<>(8);
        if (HRStringUtils.isNotEmpty(param)) {
            // Each value passes through String.valueOf, so a non-string JSON value still becomes
            // text. An empty parameter skips parsing and returns an empty map.
            Map<String, Object> parsed = SerializationUtils.fromJsonString(param, Map.class);
            parsed.forEach((entity, order) -> orders.put(entity, String.valueOf(order)));
        }
        return orders;
    }
}
