package kd.hr.hspm.common.constants.common;

/**
 * 档案的通用常量
 */
public interface CommonConstants {

    /**
     * 劳动关系状态分期：在职期
     */
    Long ON_PRD = 1L;
}
