package kd.sdk.hr.hspm.common.constants;

/**
 * 人员信息修订常量
 */
public interface PersonReviseConstants {
}
