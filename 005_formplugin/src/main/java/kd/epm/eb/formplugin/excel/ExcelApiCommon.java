package kd.epm.eb.formplugin.excel;

import kd.bos.logging.Log;

public class ExcelApiCommon {
    public static final String KEY_AREAINFOS = "KEY_AREAINFOS";
    public static final String KEY_DIMENSTIONVIEWINFOS = "KEY_DIMENSTIONVIEWINFOS";
    public static final String KEY_PAGEDIMFILTERS = "KEY_PAGEDIMFILTERS";
    public static final String KEY_PAGEDIMDEFAULTS = "KEY_PAGEDIMDEFAULTS";
    public static final String CACHE_CALLBACKMETHOD = "CACHE_CALLBACKMETHOD";
    public static final String KEY_ERROR = "KEY_ERROR";
    public static final String CACHE_CALLBACKBUTTON = "CACHE_CALLBACKBUTTON";

    public static void doLog(String value, Log logger) {
        // GAP: body to write
    }

    public static Object getPageCacheId(String formId) {
        // GAP: body to write
        return null;
    }
}
