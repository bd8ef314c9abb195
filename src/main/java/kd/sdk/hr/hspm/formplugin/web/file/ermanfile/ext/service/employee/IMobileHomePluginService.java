package kd.sdk.hr.hspm.formplugin.web.file.ermanfile.ext.service.employee;

import java.util.Collections;
import java.util.Map;

/**
 * 移动端“我的档案”首页的扩展点：由客户实现，指定打开的人员与配置方案
 */
public interface IMobileHomePluginService {

    /**
     * 指定打开的档案
     *
     * @return personId（人员 id，Long）与 configId（配置方案 id，Long）；为空或为 0 时按登录用户取人员、按业务规则匹配方案。
     *         未注册扩展时即为空
     */
    default Map<String, Object> openAssignMobileFile() {
        return Collections.emptyMap();
    }
}
