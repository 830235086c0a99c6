/*
 * Holds the keys used in the operation map returned to the Excel client and in page caches. It
 * also provides two helpers, one for timing logs and one for page cache ids.
 */
package kd.epm.eb.formplugin.excel;

import java.util.UUID;

import kd.bos.logging.Log;

/**
 * Excel 插件接口的公共常量与工具：返回给 Excel 的操作集键、页面缓存键和日志。
 */
public class ExcelApiCommon {
    public static final String KEY_AREAINFOS = "KEY_AREAINFOS";
    public static final String KEY_DIMENSTIONVIEWINFOS = "KEY_DIMENSTIONVIEWINFOS";
    public static final String KEY_PAGEDIMFILTERS = "KEY_PAGEDIMFILTERS";
    public static final String KEY_PAGEDIMDEFAULTS = "KEY_PAGEDIMDEFAULTS";
    public static final String CACHE_CALLBACKMETHOD = "CACHE_CALLBACKMETHOD";
    public static final String KEY_ERROR = "KEY_ERROR";
    public static final String CACHE_CALLBACKBUTTON = "CACHE_CALLBACKBUTTON";

    /**
     * 记录 Excel 调用的步骤及时间点
     */
    public static void doLog(String step, Log logger) {
        // Each line has the form excel_api:<step>:<current millis>, so the time between steps can
        // be read by comparing lines.
        logger.info("excel_api:" + step + ":" + System.currentTimeMillis());
    }

    /**
     * 为没有页面的 Excel 调用生成一个页面缓存 id
     */
    public static String getPageCacheId(String formId) {
        // The id is the form id followed by the 32 hex characters of a random UUID with the
        // hyphens removed, so each call gives a different id.
        return formId + UUID.randomUUID().toString().replace("-", "");
    }
}
