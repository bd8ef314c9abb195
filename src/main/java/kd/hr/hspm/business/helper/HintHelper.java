/*
 * Returns the fertility info page hint read from the business parameters, unchanged.
 */
package kd.hr.hspm.business.helper;

import kd.sdk.hr.hspm.common.utils.BusinessUtils;

/**
 * 页面提示：按业务参数配置的提示文字
 */
public class HintHelper {

    /**
     * 生育信息页面的提示（业务参数 hspm_fertilityinfo_hint），未配置时为 null
     */
    public static String getFertilityInfoHint() {
        return BusinessUtils.getBusinessValueByKey("hspm_fertilityinfo_hint");
    }
}
