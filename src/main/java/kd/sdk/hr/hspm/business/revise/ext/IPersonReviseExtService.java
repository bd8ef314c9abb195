package kd.sdk.hr.hspm.business.revise.ext;

/**
 * 人员信息修订的扩展点
 */
public interface IPersonReviseExtService {

    /**
     * 删除任职经历前的校验
     *
     * @return 不允许删除的原因，允许时为空
     */
    String beforeDeleteEmpPosOrgRel();
}
