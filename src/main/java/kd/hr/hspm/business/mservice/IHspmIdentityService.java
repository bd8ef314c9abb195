package kd.hr.hspm.business.mservice;

import kd.hr.hspm.formplugin.common.IDCardUtils;

/**
 * 人事档案的证件号码校验服务
 */
public interface IHspmIdentityService {

    /**
     * 居民身份证的证件类型编码
     */
    String ID_CARD_CN = "CN01";

    static IHspmIdentityService getInstance() {
        return (country, credentialsType, number) -> ID_CARD_CN.equals(credentialsType) ? IDCardUtils.verify18(number) : null;
    }

    /**
     * 校验证件号码
     *
     * @param country         国家或地区，可为空
     * @param credentialsType 证件类型编码
     * @param number          证件号码
     * @return 是否有效；该证件类型无校验规则时为 null
     */
    Boolean validIdentityCardNo(Object country, String credentialsType, String number);
}
