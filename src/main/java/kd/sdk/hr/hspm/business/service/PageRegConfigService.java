package kd.sdk.hr.hspm.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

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
            if (value != null) {
                form.setCustomParam(key, value);
            }
        }
    }

    /**
     * 多视图方案的信息组配置：headentity 为表头字段（number、name、groupname），方案不存在时为 null
     *
     * @param cnfId      方案 id
     * @param clientType 客户端类型
     * @param isPreview  是否预览（"1"）
     */
    public Map<String, Object> getInfoGroupConfig(long cnfId, String clientType, String isPreview) {
        DynamicObject plan = new HRBaseServiceHelper("hspm_multiviewconfig").loadSingle(cnfId);
        if (plan == null) {
            return null;
        }
        List<Map<String, Object>> headFields = new ArrayList<>();
        for (DynamicObject row : plan.getDynamicObjectCollection("headentity")) {
            DynamicObject field = row.getDynamicObject("fieldname");
            if (field != null) {
                Map<String, Object> headField = new LinkedHashMap<>(4);
                headField.put("number", field.getString("number"));
                headField.put("name", field.getString("name"));
                headField.put("groupname", row.getString("groupname"));
                headFields.add(headField);
            }
        }
        Map<String, Object> config = new HashMap<>(2);
        config.put("headentity", headFields);
        return config;
    }
}
