package kd.hr.hspm.common.constants;

/**
 * 人员模型中实体的归属：附属于人员、员工或任职经历
 */
public enum PersonModelClassificationEnum {

    /**
     * 人员附属信息（按 person 关联）
     */
    PERATTACHED,

    /**
     * 员工附属信息（按 employee 关联）
     */
    EMPATTACHED,

    /**
     * 任职经历附属信息（按 depemp 关联）
     */
    DEPEMPATTACHED
}
