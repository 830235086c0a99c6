/*
 * Runs a full EAS upgrade check. The prerequisite checkers run one after another on the calling
 * thread, then the item checkers run concurrently on a common thread pool, and all their results
 * are gathered into the inherited synchronized list. A latch with one count per item checker lets
 * the caller wait until the submitted checkers have finished before it reads their futures.
 */
package kd.epm.eb.business.easupgrade.impl.checker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.face.IRunChecker;
import kd.epm.eb.business.easupgrade.utils.EASUpgradeUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.LogStats;

import org.jetbrains.annotations.NotNull;

public class EASCheckerImpl extends AbstractEASCheckerImpl {

    public static EASCheckerImpl get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {

        return new EASCheckerImpl(param, context);
    }

    public EASCheckerImpl(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {

        super(param, context);
    }

    /**
     * Returns the instance's shared result list, so calling this a second time appends a second
     * round of results to the same list.
     */
    public List<IEASUpgradeResult> check() {

        LogStats stats = new LogStats("budget-update-log : ");
        stats.addInfo("begin-checker.");

        List<Future<List<IEASUpgradeResult>>> futures = new ArrayList<>(getCheckers().size());

        try {

            // These run before anything is submitted. An exception here jumps to the outer catch,
            // so no item checker is started.
            for (IRunChecker checker : getRelies()) {
                getResults().addAll(checker.check());
            }

            // 全部执行，并记录异常
            RequestContext _context = RequestContext.getOrCreate();
            CountDownLatch cdl = new CountDownLatch(getCheckers().size());
            for (IRunChecker checker : getCheckers()) {
                checker.setCountDownLatch(cdl);
                // The request context taken on the calling thread is passed along with each task,
                // so the pool thread runs with it.
                Future<List<IEASUpgradeResult>> _result = EpmThreadPools.CommPools.submit(checker, _context);
                if (_result != null) {
                    futures.add(_result);
                }
            }
            try {
                cdl.await();
            } catch (InterruptedException ex) {
                log.error("eas-checker-error:", ex);
                EASUpgradeUtils.dealException("checker", ex, getResults());
            }

            // 处理返回值
            for (Future<List<IEASUpgradeResult>> future : futures) {
                // Futures are read in submission order, so results follow the checker list order.
                // An ExecutionException from get lands in the outer catch and skips the remaining
                // futures.
                getResults().addAll(future.get());
            }

        } catch (Exception ex) {
            log.error("eas-checker-error:", ex);
            EASUpgradeUtils.dealException("checker", ex, getResults());
        } finally {
            stats.addInfo("end-checker.");
            log.info(stats.toString());
        }

        return getResults();
    }

}
