/*
 * Looks up one registration row in hspm_infoclassifycnf, either by form key or by list key, and
 * copies its five key columns into an immutable object. Both public lookups build an equality
 * filter and share one query path, so they differ only in the column matched.
 */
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
     * Lists exactly the columns the constructor reads; keep the two in step when adding a key.
     */
    private static final String SELECT_FIELDS = "formkey,sourcekey,listkey,querykey,importplugin";

    /**
     * 详情表单标识
     */
    private final String formKey;

    /**
     * 附件等数据所属的实体标识
     */
    private final String sourceKey;

    /**
     * 列表标识
     */
    private final String listKey;

    /**
     * 列表查询实体标识，列表权限按它校验
     */
    private final String queryKey;

    /**
     * 导入插件
     */
    private final String importPlugin;

    /**
     * Private, so instances only come from query, always built from a loaded row.
     */
    private InfoClassifyEntityKeyDTO(DynamicObject cnf) {
        this.formKey = cnf.getString("formkey");
        this.sourceKey = cnf.getString("sourcekey");
        this.listKey = cnf.getString("listkey");
        this.queryKey = cnf.getString("querykey");
        this.importPlugin = cnf.getString("importplugin");
    }

    /**
     * 根据表单标识查询注册的实体关联，未注册时返回 null
     */
    public static InfoClassifyEntityKeyDTO getEntityKeyEnumByFormKey(String formKey) {
        return query(new QFilter("formkey", "=", formKey));
    }

    /**
     * 根据列表标识查询注册的实体关联，未注册时返回 null
     */
    public static InfoClassifyEntityKeyDTO getEntityKeyEnumByListKey(String listKey) {
        return query(new QFilter("listkey", "=", listKey));
    }

    private static InfoClassifyEntityKeyDTO query(QFilter filter) {
        // A null row yields null rather than an object with empty keys, so callers must check the
        // result.
        DynamicObject cnf = INFOCLASSIFYCNF_HELPER.queryOne(SELECT_FIELDS, filter);
        return cnf == null ? null : new InfoClassifyEntityKeyDTO(cnf);
    }

    public String getFormKey() {
        return formKey;
    }

    public String getSourceKey() {
        return sourceKey;
    }

    public String getListKey() {
        return listKey;
    }

    public String getQueryKey() {
        return queryKey;
    }

    public String getImportPlugin() {
        return importPlugin;
    }
}
