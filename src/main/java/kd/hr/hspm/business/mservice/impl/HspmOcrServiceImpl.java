/*
 * Implements the OCR interface by forwarding each call unchanged to IHpfsOcrService of the hpfs
 * app through the HR microservice helper. The result is cast to AlgoResultData, and the class
 * holds no state.
 */
package kd.hr.hspm.business.mservice.impl;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hspm.business.mservice.IHspmOcrService;
import kd.hr.hspm.common.entity.ocr.AlgoResultData;

/**
 * 人事档案的 OCR 服务，识别由平台服务云的 OCR 服务完成
 */
public class HspmOcrServiceImpl implements IHspmOcrService {

    /**
     * 图片的完整地址：存储的相对路径由文件服务器提供
     *
     * @param imagePath 图片路径
     */
    public static String getImageFullUrl(String imagePath) {
        // Delegates wholly to HRImageUrlUtil.
        return HRImageUrlUtil.getImageFullUrl(imagePath);
    }

    @Override
    public AlgoResultData detectFaceImage(String image) {
        // Arguments go as an Object array in the remote method's order. A remote result of another
        // type makes the cast throw ClassCastException.
        return (AlgoResultData) HRMServiceHelper.invokeHRMPService("hpfs", "IHpfsOcrService", "detectFaceImage", new Object[]{image});
    }

    @Override
    public AlgoResultData distinguishOcrImage(String entityId, String ocrNumber, String url) {
        return (AlgoResultData) HRMServiceHelper.invokeHRMPService("hpfs", "IHpfsOcrService", "distinguishOcrImage",
                new Object[]{entityId, ocrNumber, url});
    }
}
