/*
 * A checker task: it runs as a Callable with the IChecker defaults, returns its results from
 * check, and holds a latch that callers can use to wait for all tasks.
 */
package kd.epm.eb.business.easupgrade.face;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.jetbrains.annotations.NotNull;

public interface IRunChecker extends Callable, IChecker {
    
    void setCountDownLatch(CountDownLatch countDownLatch);
    
    CountDownLatch getCountDownLatch();
    
    List<IEASUpgradeResult> check();
    
    static IRunChecker get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context,
            @NotNull IEASUpgradeResult result) {
        return null;
    }
}
