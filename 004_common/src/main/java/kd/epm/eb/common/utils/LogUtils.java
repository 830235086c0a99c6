/*
 * Builds multi-line timing logs for one operation, and also wraps a Log with tag prefixes for
 * single messages. begin resets the buffer and the timer. Each add appends a line with the
 * milliseconds since the previous step. end appends the total, adds a warning marker at 5, 10 or
 * 15 seconds, and writes everything at info level. The sequence begin, add, end shares one buffer
 * and two timestamps per instance, and getInstance builds a new instance on every call.
 */
package kd.epm.eb.common.utils;

import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 日志打印工具，减少不必要生成日志
 *
 */
public class LogUtils {

    /**
     * 预算业务日志标识
     */
    public static final String BUDGET_LOG_TAG = "budget-log : ";
    /**
     * olap接口日志标识
     */
    public static final String BGOLAP_LOG_TAG = "budget-olap-log : ";
    /**
     * 规则服务日志标识
     */
    public static final String BGRULE_LOG_TAG = "budget-bizrule-log : ";
    /**
     * 控制规则执行日志
     */
    public static final String BGCONTROL_LOG_TAG = "budget-control-log : ";

    /**
     * 控制规则锁操作日志
     */
    public static final String BGCONTROL_LOCK_LOG_TAG = "budget-control-lock-log : ";
    /**
     * 控制规则写入操作日志
     */
    public static final String BGCONTROL_WRITEOFF_LOG_TAG = "control-write-log : ";
    /**
     * 脚本日志
     */
    public static final String BGSCRIPT_LOG_TAG = "budget-script-log : ";
    /**
     * 从DB出来的数据数据结构
     */
    public static final String BGDATA_LOG_TAG = "budget-data-log : ";

    /**
     * 缓存相关日志
     */
    public static final String BGCACHE_LOG_TAG = "budget-cache-log : ";

    /**
     * 预算模型初始化相关日志
     */
    public static final String BUDGET_MODEL_INIT_LOG = "budget-model-init-log : ";

    public static final String BUDGET_CALC_LOG = "budget-calc-log : ";

    public static final String ASYNC_COMPOTE = ":epm-saveReportCalBizRule:";

    public static final String BUDGET_SHREK_LOG = "budget-shrek-log : ";

    /**
     * 币种转换服务异步日志
     */
    public static final String BG_CURRENCY_CONVERT_LOG = "bg-currency-convert-log : ";

    public static final String REPORT_OPER_TAG = "budget-oper-log : ";
    /**
     * 表单更新
     */
    public static final String BUDGET_UPDATE_TAG = "budget-update-log : ";
    /**
     * 公式模型
     */
    public static final String BUDGET_OlAP_TAG_NEW = "budget-olap-log-new:";

    /**
     * 滚动服务
     */
    public static final String BUDGET_ROLL_LOG = "budget-roll-log:";

    /*
     * olap私有云模型
     */
    public static final String CUBE_API_LOG = "budget-api-log:";

    /**
     * 升级相关日志
     */
    public static final String BUDGET_UPGRADE_LOG ="budget-upgrade-log:";

    /**
     * 审批相关日志
     */
    public static final String BUDGET_EXAMINE_LOG = "budget-examine_log:";

    /**
     * 成员引用
     */
    public static final String MEMBER_QUOTE_LOG = "member-quote-log:";

    /**
     * 成员裁剪
     */
    public static final String MEMBER_LOG = "member-log:";

    /**
     * 公式检查服务
     */
    public static final String FACTORY_CHECK_LOG = "budget-factory-check-log:";

    /**
     * 智能预警计算任务：logger
     */
    public static final String BGCONTROLWARNING_LOG_TAG = "budget-control-warning-log : ";


    private Log log = null;
    /**
     * Text builds up here between begin and end. end does not clear it; only the next begin starts
     * fresh text.
     */
    private StringBuffer sb = new StringBuffer();

    private long begin;
    private long previous;

    /**
     * 5s，开始打印警告日志 1
     */
    private static final long WARNING1 = 5000;

    /**
     * 10s，开始打印警告日志 2
     */
    private static final long WARNING2 = 10000;

    /**
     * 15s，开始打印警告日志 3
     */
    private static final long WARNING3 = 15000;

    private static final String WARNING1_INFO = "warning 1 script";
    private static final String WARNING2_INFO = "warning 2 script";
    private static final String WARNING3_INFO = "warning 3 script";

    /**
     * 获取操作实例
     *
     * @param clazz
     * @return
     */
    public static LogUtils getInstance(Class<?> clazz) {
        return new LogUtils(clazz);
    }

    public LogUtils(Class<?> clazz) {
        this.log = LogFactory.getLog(clazz);
    }

    private String getTag(String tag) {
        // A null tag falls back to the control-rule tag.
        return tag != null ? tag : BGCONTROL_LOG_TAG;
    }

    /**
     * Call this before add or end. Otherwise begin and previous are still 0, and the times shown
     * are measured from zero.
     */
    public void begin(String tag, String logStr) {
        this.begin = System.nanoTime();
        this.previous = begin;
        sb.setLength(0);
        sb.append(getTag(tag)).append(logStr).append("\r\n");
    }

    public void add(String logStr) {
        // The timestamp is taken before the step time is computed, and it becomes the start of the
        // next step.
        long time = System.nanoTime();
        this.sb.append(logStr).append("\r\n")
                .append(" use = ").append(use(previous)).append("ms.").append("\r\n");
        previous = time;
    }

    public void end(String logStr) {
        long use = use(begin);
        this.sb.append(logStr).append("\r\n");

        // Thresholds are checked from the largest down, so at most one marker is written. For
        // example, 12000 ms gets WARNING2_INFO and 4999 ms gets none.
        if (use >= WARNING3) {
            this.sb.append(WARNING3_INFO);
        } else if (use >= WARNING2) {
            this.sb.append(WARNING2_INFO);
        } else if (use >= WARNING1) {
            this.sb.append(WARNING1_INFO);
        }

        this.sb.append(" all use = ").append(use).append("ms.");

        this.log.info(sb.toString());
    }

    public void info(String tag, String logStr) {
        this.log.info(getTag(tag) + logStr);
    }

    public void error(String tag, Throwable ex) {
        this.log.error(getTag(tag), ex);
    }

    public void error(String tag, String logStr) {
        this.log.error(getTag(tag) + logStr);
    }

    public void error(String tag, String logStr, Throwable ex) {
        // A null message logs the tag alone rather than the text "null".
        if (logStr != null) {
            this.log.error(getTag(tag) + logStr, ex);
        } else {
            this.log.error(getTag(tag), ex);
        }

    }

    public void warn(String tag, Throwable ex) {
        // The level check skips building the message when warnings are off.
        if (this.log.isWarnEnabled()) {
            this.log.warn(getTag(tag), ex);
        }
    }

    public void warn(String tag, String logStr) {
        if (this.log.isWarnEnabled()) {
            this.log.warn(getTag(tag) + logStr);
        }
    }

    public void debug(String tag, String logStr) {
        if (this.log.isDebugEnabled()) {
            this.log.debug(getTag(tag) + logStr);
        }
    }

    public static long use(long begin) {
        // The conversion truncates, so 2,999,999 ns gives 2 ms.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - begin);
    }

    public static long use(long begin, long end) {
        // Takes two nanoTime readings, like those stored in LogStats items, and truncates their
        // difference to whole milliseconds.
        return TimeUnit.NANOSECONDS.toMillis(end - begin);
    }
}
