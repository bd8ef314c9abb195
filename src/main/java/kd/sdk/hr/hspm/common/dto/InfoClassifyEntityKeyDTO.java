package kd.sdk.hr.hspm.common.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 信息分类实体关联，注册于实体 hspm_infoclassifycnf
 */
public class InfoClassifyEntityKeyDTO {
    private static final HRBaseServiceHelper INFOCLASSIFYCNF_HELPER = new HRBaseServiceHelper("hspm_infoclassifycnf");

    /**
     * 附件等数据所属的实体标识
     */
    private final String sourceKey;

    private InfoClassifyEntityKeyDTO(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    /**
     * 根据表单标识查询注册的实体关联，未注册时返回 null
     */
    public static InfoClassifyEntityKeyDTO getEntityKeyEnumByFormKey(String formKey) {
        DynamicObject cnf = INFOCLASSIFYCNF_HELPER.queryOne("sourcekey", new QFilter("formkey", "=", formKey));
        return cnf == null ? null : new InfoClassifyEntityKeyDTO((String) cnf.get("sourcekey"));
    }

    public String getSourceKey() {
        return sourceKey;
    }
}
