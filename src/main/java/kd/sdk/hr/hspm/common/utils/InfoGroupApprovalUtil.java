/*
 * Helpers for the detail rows of an info-change approval bill: classifying a row's field type,
 * rendering the pass/fail result, and matching a displayed row back to bill rows.
 * findDynamicObjects groups deletion rows by dataid so one displayed deletion stands for all its
 * rows.
 */
package kd.sdk.hr.hspm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;

/**
 * 信息变更审批明细的工具
 */
public class InfoGroupApprovalUtil {

    /**
     * 明细是否为文本类字段：照片、附件以外的字段
     *
     * @param entryRow 单据明细
     */
    public static boolean isText(DynamicObject entryRow) {
        FieldTypeEnum fieldType = FieldTypeEnum.geCodeByFieldType(entryRow.getString("fieldtype"));
        // Every field type except picture and attachment counts as text.
        return fieldType != FieldTypeEnum.PICTURE && fieldType != FieldTypeEnum.ATTACHMENT;
    }

    /**
     * 审核结果的显示文本：不通过标记为 true 时“不通过”，否则“通过”
     *
     * @param notPass 不通过标记
     */
    public static String getAuditResult(Boolean notPass) {
        // Null is treated like false and shows the pass text.
        return Boolean.TRUE.equals(notPass) ? ResManager.loadKDString("不通过", "InfoGroupApprovalUtil_0", "hr-hspm-common")
                : ResManager.loadKDString("通过", "InfoGroupApprovalUtil_1", "hr-hspm-common");
    }

    /**
     * 单据明细中与展示行对应的行：主键为 datarefid 的行；它是删除的明细时，同一数据的全部删除明细
     *
     * @param entryRows 单据明细
     * @param dataRefId 展示行对应的明细主键
     */
    public static List<DynamicObject> findDynamicObjects(DynamicObjectCollection entryRows, long dataRefId) {
        List<DynamicObject> found = new ArrayList<>();
        // If several rows share the id, only the first is the reference; no match returns an empty
        // list.
        DynamicObject ref = entryRows.stream().filter(row -> row.getLong("id") == dataRefId).findFirst().orElse(null);
        if (ref == null) {
            return found;
        }
        for (DynamicObject row : entryRows) {
            if (row == ref || ref.getBoolean("isdel") && row.getBoolean("isdel") && row.getLong("dataid") == ref.getLong("dataid")) {
                found.add(row);
            }
        }
        return found;
    }
}
