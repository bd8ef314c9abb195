package kd.hr.hspm.common.constants;

/**
 * 动态配置页面的常量
 */
public interface DynConfigConstants {
}
