package kd.sdk.hr.hspm.common.constants;

/**
 * 人事档案公共常量：预置基础资料（证件类型、性别等）的 id，与其编码相同
 */
public interface HspmCommonConstants {

    /**
     * 编码 1010 的预置基础资料
     */
    Long NUMBER_1010_ID = 1010L;

    /**
     * 编码 1020 的预置基础资料
     */
    Long NUMBER_1020_ID = 1020L;

    /**
     * 编码 1030 的预置基础资料
     */
    Long NUMBER_1030_ID = 1030L;

    /**
     * 编码 1040 的预置基础资料
     */
    Long NUMBER_1040_ID = 1040L;

    /**
     * 编码 1050 的预置基础资料
     */
    Long NUMBER_1050_ID = 1050L;

    /**
     * 编码 1060 的预置基础资料
     */
    Long NUMBER_1060_ID = 1060L;

    /**
     * 编码 1070 的预置基础资料
     */
    Long NUMBER_1070_ID = 1070L;

    /**
     * 编码 1080 的预置基础资料
     */
    Long NUMBER_1080_ID = 1080L;

    /**
     * 编码 1090 的预置基础资料
     */
    Long NUMBER_1090_ID = 1090L;

    /**
     * 编码 1100 的预置基础资料
     */
    Long NUMBER_1100_ID = 1100L;

    /**
     * 编码 1110 的预置基础资料
     */
    Long NUMBER_1110_ID = 1110L;

    /**
     * 编码 1120 的预置基础资料
     */
    Long NUMBER_1120_ID = 1120L;

    /**
     * 编码 1130 的预置基础资料
     */
    Long NUMBER_1130_ID = 1130L;

    /**
     * 编码 1140 的预置基础资料
     */
    Long NUMBER_1140_ID = 1140L;

    /**
     * 编码 1150 的预置基础资料
     */
    Long NUMBER_1150_ID = 1150L;

    /**
     * 变动类型：职级职等调整
     */
    Long VARIATION_TYPE_101240 = 101240L;

    /**
     * 预置学校“其他学校”的 boid：只有其他学校可填写校外学校记录
     */
    Long OTHER_SCHOOL_BOID = 1010L;
}
