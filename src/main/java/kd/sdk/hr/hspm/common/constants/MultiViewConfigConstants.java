package kd.sdk.hr.hspm.common.constants;

/**
 * 多视图配置常量
 */
public class MultiViewConfigConstants {

    /**
     * 字段分录行中引用信息组字段的属性位置（每个字段分录的首个属性）
     */
    public static final Integer REF_FIELD = 0;
}
