package kd.sdk.hr.hspm.common.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 页面缓存工具
 */
public class PageCacheUtils {

    /**
     * 档案主页（最外层的父页面）的页面缓存，档案各页面共用其中的待审核变更
     */
    public static IPageCache getHomePageCache(IFormView view) {
        IFormView home = view;
        while (home.getParentView() != null) {
            home = home.getParentView();
        }
        return home.getPageCache();
    }

    /**
     * 保存成功且本次数据的 field 为真时，把人员待生效（暂存）的数据的 field 改为 value 并保存，
     * 如主证件只能有一个
     *
     * @param tempInfo   待生效的数据
     * @param resultMap  保存结果
     * @param field      字段
     * @param value      改成的值
     * @param entityName 实体
     * @param view       页面
     * @param helper     实体的服务
     */
    public static void updateTempData(DynamicObject[] tempInfo, Map<String, Object> resultMap, String field, boolean value,
                                      String entityName, IFormView view, HRBaseServiceHelper helper) {
        if (tempInfo == null || tempInfo.length == 0 || resultMap == null || !Boolean.TRUE.equals(resultMap.get("success"))
                || !view.getModel().getDataEntity().getBoolean(field)) {
            return;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject temp : tempInfo) {
            temp.set(field, value);
            rows.add(temp);
        }
        helper.save(rows);
    }
}
