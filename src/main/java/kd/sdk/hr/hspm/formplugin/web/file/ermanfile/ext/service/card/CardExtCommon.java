package kd.sdk.hr.hspm.formplugin.web.file.ermanfile.ext.service.card;

import kd.sdk.hr.hspm.common.ext.file.EmpSupRelDTO;

/**
 * 档案卡片的扩展点，客户可继承改写；默认不做处理
 */
public class CardExtCommon {

    /**
     * 结束汇报关系前处理要结束的数据（如设置主数据），默认不处理
     *
     * @param empSupRelDTO 要结束的汇报关系
     */
    public void handleExpireData(EmpSupRelDTO empSupRelDTO) {
        // 默认不处理
    }
}
