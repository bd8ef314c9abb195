/*
 * Asks the registered person-revise extension plugins whether a position-relation record may be
 * deleted, and returns the first non-empty refusal text so the caller can stop the deletion.
 */
package kd.hr.hspm.business.revise.ext.helper;

import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.revise.ext.IPersonReviseExtService;

/**
 * 人员信息修订扩展点的调用
 */
public class ReviseExtHelper {

    /**
     * 删除任职经历前调用扩展插件；没有扩展插件或都允许时为 null
     *
     * @return 第一个扩展插件给出的不允许删除的原因
     */
    public static String getExtReviseImpl() {
        // The extension interface serves as both the plugin type and, through its class name, the
        // lookup key; the other two arguments are left null.
        HRPluginProxy<IPersonReviseExtService> proxy = new HRPluginProxy<>(null, IPersonReviseExtService.class,
                IPersonReviseExtService.class.getName(), null);
        // callReplace gives one result per plugin; empty results count as no objection, so a null
        // return means every plugin allowed the deletion or none is registered.
        return proxy.callReplace(IPersonReviseExtService::beforeDeleteEmpPosOrgRel).stream()
                .filter(HRStringUtils::isNotEmpty).findFirst().orElse(null);
    }
}
