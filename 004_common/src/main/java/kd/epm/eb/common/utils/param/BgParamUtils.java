/*
 * Supplies fixed budget parameters: a cache-level value answered by key, a constant partition
 * size, and two on/off switches read from JVM system properties.
 */
package kd.epm.eb.common.utils.param;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.StringUtils;

public class BgParamUtils {

    private static final Log log = LogFactory.getLog(BgParamUtils.class);


    public static final String PARAM_CACHE_LEVEL = "PARAM_CACH_LEVEL";

    public static final String PARAM_CACHE_LEVEL_VALUE = "2";

    public static final String MAX_DATAFACT_SIZE = "MAX_DATAFACT_SIZE";

    public static final int MAX_DATAFACT_VALUE = 32;

    /**
     * 参数接口
     *
     * @param paramKey
     * @return
     */
    public static String getParamValue(String paramKey) {
        // Only PARAM_CACHE_LEVEL has a value ("2"); any other key, or null, yields null.
        if (paramKey == null) {//参数key不存在
            return null;
        }
        String value = null;
        switch (paramKey) {
            case PARAM_CACHE_LEVEL: {//参数key存在对应常量
                value = PARAM_CACHE_LEVEL_VALUE;
                break;
            }
            default: {

            }
        }
        return value;
    }

    public static int getCacheOrgLevel() {
        // With getParamValue fixed as it is, this returns 2; the initial 1 survives only if
        // parsing fails, and that failure is logged.
        int level = 1;
        String levelStr = BgParamUtils.getParamValue(PARAM_CACHE_LEVEL);
        if (StringUtils.isEmpty(levelStr)) {//未配置,默认层级为2
            levelStr = PARAM_CACHE_LEVEL_VALUE;
        }
        try {
            level = Integer.parseInt(levelStr);
        } catch (Throwable ex) {//异常,默认为1
            log.warn("trans cache org level error:", ex);
        }
        return level;
    }

    public static int getPartitionSize() {
        return MAX_DATAFACT_VALUE;
    }

    private static final String EPM_BUDGET_REMOVE_DATA = "EPM_BUDGET_REMOVE_DATA";

    /**
     * Read once at class load; an absent property means true, and any text other than "true" in
     * any letter case means false.
     */
    private static final boolean removeBudgetData = Boolean.parseBoolean(System.getProperty(EPM_BUDGET_REMOVE_DATA, "true"));

    public static boolean isRemoveBudgetData() {
        return removeBudgetData;
    }

    private static final String EPM_BUDGET_DATA_LOG = "EPM_BUDGET_DATA_LOG";

    /**
     * Same rule as removeBudgetData: read once, and an absent property means true.
     */
    private static final boolean writeDataOperationLog = Boolean.parseBoolean(System.getProperty(EPM_BUDGET_DATA_LOG, "true"));

    public static boolean isWriteDataOperationLog() {
        return writeDataOperationLog;
    }
}
