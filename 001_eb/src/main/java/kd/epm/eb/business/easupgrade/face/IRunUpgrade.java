/*
 * An upgrade task that runs as a Callable, returns its results from upgrade, and holds a latch
 * that callers can use to wait for all tasks.
 */
package kd.epm.eb.business.easupgrade.face;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.jetbrains.annotations.NotNull;

public interface IRunUpgrade extends Callable {
    
    void setCountDownLatch(CountDownLatch countDownLatch);
    
    CountDownLatch getCountDownLatch();
    
    List<IEASUpgradeResult> upgrade();
    
    static IRunUpgrade get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context,
            @NotNull IEASUpgradeResult result) {
        return null;
    }
}
