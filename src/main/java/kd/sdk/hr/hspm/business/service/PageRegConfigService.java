package kd.sdk.hr.hspm.business.service;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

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
}
