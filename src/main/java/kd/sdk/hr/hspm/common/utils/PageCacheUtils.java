package kd.sdk.hr.hspm.common.utils;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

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
}
