/*
 * Reads the client-specific info group configuration registered for a configuration scheme. It
 * also copies the shared archive parameters from the current page onto a form that is about to be
 * opened. The service holds no state, so one shared instance is used.
 */
package kd.sdk.hr.hspm.business.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 档案页面注册的公共配置
 */
public class PageRegConfigService {

    private static final PageRegConfigService INSTANCE = new PageRegConfigService();

    /**
     * 档案页面之间传递的公共参数：人员、员工、任职经历、档案与业务状态
     */
    private static final String[] COMMON_PARAMS = {"person", "employee", "depemp", "erfileid", "businessstatus"};

    public static PageRegConfigService getInstance() {
        return INSTANCE;
    }

    /**
     * 把当前页面的公共参数带给要打开的表单
     */
    public void setCommonCustomParam(FormShowParameter form, IFormView view) {
        for (String key : COMMON_PARAMS) {
            Object value = view.getFormShowParameter().getCustomParam(key);
            // Only parameters present on the current page are copied; absent ones leave the target
            // form's own value untouched.
            if (value != null) {
                form.setCustomParam(key, value);
            }
        }
    }

    /**
     * 配置方案在客户端上注册的信息组配置（hspm_pageregconfig 的 cnfjson）：headentity 为表头字段（number、source、
     * isedit、isaudit），mainentry 为信息组（groupname、targetkey、pagenumber、mappingFormid、groups）
     *
     * @param cnfId      配置方案 id
     * @param clientType 客户端类型，见 ClientTypeEnum
     * @param isPre      是否预览（"1"）；预览与正式使用同一注册配置
     * @return 信息组配置，未注册时为 null
     */
    public Map<String, Object> getInfoGroupConfig(long cnfId, String clientType, String isPre) {
        // Looks up a single row that matches both the scheme id and the client type, and reads
        // only cnfjson.
        DynamicObject pageReg = new HRBaseServiceHelper("hspm_pageregconfig").queryOne("cnfjson",
                new QFilter[]{new QFilter("cnfid", "=", cnfId), new QFilter("clienttype", "=", clientType)});
        // A missing row and an empty cnfjson both give null, so callers cannot tell the two cases
        // apart.
        if (pageReg == null || HRStringUtils.isEmpty(pageReg.getString("cnfjson"))) {
            return null;
        }
        return SerializationUtils.fromJsonString(pageReg.getString("cnfjson"), Map.class);
    }
}
