package kd.hr.hspm.common.constants;

/**
 * 档案页面动态绘制的常量
 */
public interface ScheduleDrawConstants {
}
