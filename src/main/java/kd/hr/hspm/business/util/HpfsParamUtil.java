/*
 * Reads the OCR on/off switch from the development parameter configuration.
 */
package kd.hr.hspm.business.util;

import kd.hr.hpfs.business.service.config.IDevParamConfigService;

/**
 * 人事档案的开发参数
 */
public class HpfsParamUtil {

    /**
     * OCR 识别开关
     */
    private static final String HSPM_OPEN_OCR = "hspm_openocr";

    /**
     * 是否开启 OCR 识别，参数值为 "true" 时开启
     */
    public static boolean isOpenOcr() {
        // parseBoolean ignores case and maps null or any other text to false, so a missing
        // parameter leaves OCR off.
        return Boolean.parseBoolean(IDevParamConfigService.getInstance().queryBusinessValueByBusinessKey(HSPM_OPEN_OCR));
    }
}
