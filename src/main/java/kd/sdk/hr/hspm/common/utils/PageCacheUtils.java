/*
 * Finds the outermost page's cache by following parent views, and after a successful save sets a
 * flag field on the person's other pending rows so that only the saved row differs.
 */
package kd.sdk.hr.hspm.common.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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
        // The loop climbs until a view has no parent; a view that has no parent returns its own
        // cache.
        while (home.getParentView() != null) {
            home = home.getParentView();
        }
        return home.getPageCache();
    }

    /**
     * 保存成功后，当前数据的标记字段（如主证件）不为 value 时，人员其它待生效数据的该字段改为 value，使该标记只留一条
     *
     * @param tempInfo 人员其它待生效（datastatus -3）的数据
     * @param resultMap 保存结果
     * @param field 标记字段
     * @param value 其它数据应取的值
     * @param entityName 实体标识
     * @param view 当前视图
     * @param serviceHelper 该实体的服务
     */
    public static void updateTempData(DynamicObject[] tempInfo, Map<String, Object> resultMap, String field, boolean value,
                                      String entityName, IFormView view, HRBaseServiceHelper serviceHelper) {
        DynamicObject dataEntity = view.getModel().getDataEntity();
        // Stops when the save failed, the entity has no such field, or the saved data already
        // holds value, so no other row is written.
        if (!Boolean.TRUE.equals(resultMap.get("success"))
                || !dataEntity.getDataEntityType().getProperties().containsKey(field)
                || dataEntity.getBoolean(field) == value) {
            return;
        }
        for (DynamicObject temp : tempInfo) {
            if (temp.getBoolean(field) != value) {
                temp.set(field, value);
                serviceHelper.updateOne(temp);
            }
        }
    }
}
