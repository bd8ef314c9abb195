package kd.sdk.hr.hspm.formplugin.web.file.ermanfile.ext.service.employee;

import kd.sdk.hr.hspm.common.ext.file.EmployeeBillParamsDTO;

/**
 * 员工信息变更单据明细的扩展点：客户可改写明细变更前后的显示值，未扩展时保持原值
 */
public class MobileBillDetailExtUtil {

    /**
     * 改写明细的显示值；默认不作修改
     *
     * @param paramsDTO 明细参数
     */
    public static void modifyEmployeeBillDetail(EmployeeBillParamsDTO paramsDTO) {
    }
}
