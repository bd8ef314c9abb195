package kd.hr.hspm.business.mservice;

import kd.hr.hspm.business.mservice.impl.HspmOcrServiceImpl;
import kd.hr.hspm.common.entity.ocr.AlgoResultData;

/**
 * 人事档案的 OCR 服务，识别由平台服务云的 OCR 服务完成
 */
public interface IHspmOcrService {

    static IHspmOcrService getInstance() {
        return new HspmOcrServiceImpl();
    }

    /**
     * 人脸检测
     *
     * @param image 图片地址
     */
    AlgoResultData detectFaceImage(String image);

    /**
     * 按 OCR 业务类型（如 OPM-IdCardBack、OPM-Diploma）识别图片中的证件内容
     *
     * @param entityId  发起识别的实体
     * @param ocrNumber OCR 业务类型编码
     * @param url       图片地址
     */
    AlgoResultData distinguishOcrImage(String entityId, String ocrNumber, String url);
}
