package kd.sdk.hr.hspm.formplugin.web.file.ermanfile.ext.service.edu.cert;

import java.util.List;
import java.util.Map;

import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;

/**
 * 教育证件字段的扩展点：未注册扩展时各证件类型保持标准字段
 */
public class EduCertExtHelper {

    /**
     * 各证件类型要绘制的字段
     *
     * @param clientType         客户端类型（0 为 PC）
     * @param certIdVsDtoListMap 证件类型 id 与其标准字段
     * @return 证件类型 id 与其字段；没有扩展时即标准字段
     */
    public static Map<Long, List<DrawFormFieldDto>> getEduCertDto(String clientType, Map<Long, List<DrawFormFieldDto>> certIdVsDtoListMap) {
        return certIdVsDtoListMap;
    }
}
