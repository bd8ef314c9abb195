/*
 * Keeps a process-wide, thread-safe map of parsed multi-view configurations, and offers one way to
 * empty it that logs each clear.
 */
package kd.hr.hspm.business.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 信息组字段解析任务
 */
public class InfoGroupFieldAnalysisTask {

    private static final Log LOGGER = LogFactory.getLog(InfoGroupFieldAnalysisTask.class);

    /**
     * 多视图配置缓存：方案或信息组标识到已解析的配置
     */
    public static final Map<String, Object> MULTIVIEW_CONFIG_CACHE = new ConcurrentHashMap<>();

    /**
     * 清除多视图配置缓存，之后的读取使用已保存的配置
     */
    public static void removeMultiViewConfigCache() {
        // Every entry is dropped at once; this class never adds entries, so refilling is left to
        // the code that reads the map.
        MULTIVIEW_CONFIG_CACHE.clear();
        LOGGER.info("multiview config cache cleared");
    }
}
