package kd.hr.hspm.business.mservice;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hspm.common.entity.ocr.AlgoResultData;

/**
 * 人事档案的 OCR 服务，识别由平台服务云的 OCR 服务完成
 */
public interface IHspmOcrService {

    static IHspmOcrService getInstance() {
        return image -> (AlgoResultData) HRMServiceHelper.invokeHRMPService("hpfs", "IHpfsOcrService", "detectFaceImage", new Object[]{image});
    }

    /**
     * 人脸检测
     *
     * @param image 图片地址
     */
    AlgoResultData detectFaceImage(String image);

    /**
     * 证件图片识别
     *
     * @param formId   发起的页面
     * @param algoType 识别的证件面，如 OPM-IDCardFront、OPM-IdCardBack
     * @param image    图片地址
     */
    default AlgoResultData distinguishOcrImage(String formId, String algoType, String image) {
        return (AlgoResultData) HRMServiceHelper.invokeHRMPService("hpfs", "IHpfsOcrService", "distinguishOcrImage", new Object[]{formId, algoType, image});
    }
}
