/*
 * Guards memory-heavy warning work by comparing JVM heap usage against a threshold.
 * getCheckMemberPercent reads that threshold from the "ControlWaringCheckMember" log-sign group,
 * returning null when it is absent or unreadable. checkMember then samples the heap and, if usage
 * stays above the threshold after one wait, throws a KDBizException. A null threshold turns the
 * check off entirely.
 */
package kd.epm.eb.control.warning;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogSignHelper;

/**
 * 控制cpu cost 较大，可以通过返回为null，不控制
 */
public class ControlWarningMemberCheckHelper {
    private static final Log log = LogFactory.getLog(ControlWarningMemberCheckHelper.class);

    /**
     * Uses the 0.60 floor, so thresholds below 60% are ignored rather than enforced.
     */
    public static void checkMember(Double usePercent) {
        checkMember(usePercent, true);
    }

    public static void checkMember(Double usePercent, boolean isCheckusePercent) {
        try {
            if (usePercent == null) {
                return;
            }
            // With the floor enabled, a threshold of 0.5 returns at once without sampling, so only
            // thresholds of 0.60 or more can ever cause a rejection.
            if ((isCheckusePercent && usePercent < 0.60D)) {
                return;
            }
            long free = Runtime.getRuntime().freeMemory();
            long total = Runtime.getRuntime().totalMemory();
            long max = Runtime.getRuntime().maxMemory();
            // Usage is measured against the maximum heap, not the currently reserved one. For
            // example, total 800 MB, free 200 MB and max 1000 MB give 0.6.
            double useP = (total - free) / (double) max;
            log.info("budget-control-warning-log : free=" + free + ";total=" + total + ";max=" + max + ";usePercent=" + useP);
            if (useP > usePercent) {//内存使用率超过阈值时，等待后重新检查
                log.info("budget-control-warning-log : start gc");
                try {
                    // Waits three seconds before resampling, so a short spike that the collector
                    // reclaims does not reject the operation.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    log.info("budget-control-warning-log : Thread-sleep" + e);
                }
                free = Runtime.getRuntime().freeMemory();
                total = Runtime.getRuntime().totalMemory();
                max = Runtime.getRuntime().maxMemory();
                useP = (total - free) / (double) max;
                log.info("budget-control-warning-log :  after gc free=" + free + ";total=" + total + ";max=" + max + ";usePercent=" + useP);

                if (useP > usePercent) {//内存使用率仍超过阈值时，抛异常
                    throw new KDBizException(ResManager.loadKDString("系统内存不足，无法支持指定的操作", "ControlWarningMemberCheckHelper_1", "epm-eb-business"));
                }
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Throwable e) {
            //吞掉异常，不影响使用
            log.info("budget-control-warning-log : ControlWarningMemberCheckHelper-exception" + e);
        }
    }

    public static Double getCheckMemberPercent() {
        try {
            Set<String> percent = LogSignHelper.getLogSignByGropNum("ControlWaringCheckMember");
            log.info("budget-control-warning-log : ControlWarningMemberCheckHelper-getCheckMemberPercent" + JSONUtils.toString(percent));
            if (percent == null || percent.isEmpty()) {
                return null;
            }
            // Takes whichever element the set's iterator yields first; a non-numeric value fails
            // parsing and falls into the catch, returning null.
            return Double.valueOf(percent.iterator().next());
        } catch (Throwable ex) {
            log.info("budget-control-warning-log : ControlWarningMemberCheckHelper-getCheckMemberPercent" + ex);
            return null;
        }
    }

}
