/*
 * Base for a single upgrade checker run as a pool task. call invokes the subclass's check and
 * turns any exception into result entries via EASUpgradeUtils.dealException. It then counts down
 * the latch the coordinator set, so the waiting thread is released whether the check failed or
 * not. Each instance owns its own result list, which both check and call return.
 */
package kd.epm.eb.business.easupgrade.impl.checker.items;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.face.IRunChecker;
import kd.epm.eb.business.easupgrade.utils.EASUpgradeUtils;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractChecker implements IRunChecker {

    protected static final Log log = LogFactory.getLog(AbstractChecker.class);

    private final IEASUpgradeParam param;
    protected IEASUpgradeParam getParam() {
        return param;
    }

    private final IEASUpgradeContext context;
    protected IEASUpgradeContext getContext() {
        return context;
    }

    /**
     * Per-checker list; EASCheckerImpl copies it into its synchronized list after the task ends.
     */
    private final List<IEASUpgradeResult> results = new ArrayList<>();
    protected List<IEASUpgradeResult> getResults() {
        return results;
    }

    /**
     * Stays null for checkers run directly through check, as the prerequisite checkers are, and
     * call then skips the count-down.
     */
    private CountDownLatch cdl = null;

    @Override
    public void setCountDownLatch(CountDownLatch cdl) {
        this.cdl = cdl;
    }

    @Override
    public CountDownLatch getCountDownLatch() {
        return cdl;
    }

    private boolean checked = false;
    protected void setChecked(boolean checked) {
        this.checked = checked;
    }
    protected boolean isChecked() {
        return this.checked;
    }

    protected AbstractChecker(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        this.param = param;
        this.context = context;
    }

    /**
     * Category tag each subclass stamps on the result entries it creates.
     */
    protected abstract String getCategoryInfo();

    @Override
    public Object call() throws Exception {

        try {
            // 执行检查
            check();
        } catch (Exception ex) {
            log.error("eas-checker-error:", ex);
            EASUpgradeUtils.dealException("checker", ex, getResults());
        } finally {
            if (getCountDownLatch() != null) {
                getCountDownLatch().countDown();
            }
        }

        return getResults();
    }
}
