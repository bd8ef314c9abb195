/*
 * Adapts the certificate-type configuration held in PercreFieldUtils for info-classify pages,
 * reusing its default field set and copying its type map into InfoclassifyPercreField values.
 */
package kd.sdk.hr.hspm.common.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hspm.formplugin.web.schedule.utils.PercreFieldUtils;
import kd.sdk.hr.hspm.common.constants.HspmCommonConstants;
import kd.sdk.hr.hspm.common.entity.InfoclassifyPercreField;
import kd.sdk.hr.hspm.common.entity.PercreField;

/**
 * 信息分类个人证件：证件类型与需要维护字段的对应
 */
public class InfoClassifyPercreFieldUtil {

    /**
     * 未选证件类型或证件类型未配置时显示的字段
     */
    public static final Set<String> DEFAULT_SHOW = PercreFieldUtils.DEFAULT_SHOW;

    /**
     * 证件类型id --》需要维护字段（与档案卡片的证件配置一致，取 PC 端背景图）
     */
    public static Map<Long, InfoclassifyPercreField> buildFieldMap() {
        // A new map is built on each call, so callers may add or remove entries without changing
        // the source map.
        Map<Long, InfoclassifyPercreField> fieldMap = new HashMap<>(32);
        for (Map.Entry<Long, PercreField> entry : PercreFieldUtils.TYPE_FIELD_MAP.entrySet()) {
            PercreField field = entry.getValue();
            // Only the face image, reverse image and field set are carried over.
            fieldMap.put(entry.getKey(), new InfoclassifyPercreField(field.getFaceUrl(), field.getReverseUrl(), field.getFieldSet()));
        }
        return fieldMap;
    }

    /**
     * 以附件面板代替正反面图片的“其他”证件类型
     */
    public static List<Long> buildOtherFieldList() {
        return Collections.singletonList(HspmCommonConstants.NUMBER_1150_ID);
    }
}
