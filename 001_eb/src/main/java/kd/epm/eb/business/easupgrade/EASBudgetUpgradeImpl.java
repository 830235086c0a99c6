/*
 * Drives one EAS budget upgrade: it validates the parameters, runs the pre-upgrade checkers, runs
 * the data upgrade only if all checks pass, and always records the run status. Results from every
 * stage land in the shared list inherited from the parent class, and that list is returned.
 */
package kd.epm.eb.business.easupgrade;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.checker.EASCheckerImpl;
import kd.epm.eb.business.easupgrade.impl.upgrade.EASDataUpgradeImpl;

import org.jetbrains.annotations.NotNull;

public class EASBudgetUpgradeImpl extends AbstractEASBudgetUpgradeImpl {

    /**
     * Returns a new object on each call, so results and context are never shared between runs.
     */
    public static EASBudgetUpgradeImpl getInstance() {
        return new EASBudgetUpgradeImpl();
    }

    /**
     * 校验升级参数，执行升级前校验，校验通过后升级EAS数据，最后保存运行结果。
     *
     * @param param 数据升级参数
     */
    public List<IEASUpgradeResult> upgrade(@NotNull IEASUpgradeParam param) {
        // Parameter errors are thrown before the try block, so no run status is saved for them.
        checkUpgradeParam(param);
        if (checkRunUpgrade()) {
            throw new KDBizException("");
        }
        try {
            if (runChecker()) {
                upgradeEasData();
            }
        } catch (Exception ex) {
            log.error("eas-upgrade-error:", ex);
            // Any exception becomes an error result, so the caller gets results back instead of an
            // exception.
            getResults().add(EASUpgradeResult.error("upgrade", ex));
        } finally {
            // Runs even after an exception, so the model's upgrade status is always updated.
            saveRunResult();
        }
        return getResults();
    }

    protected synchronized boolean checkRunUpgrade() {
        return false;
    }

    /**
     * 升级前校验，全部结果成功时返回true
     */
    protected boolean runChecker() {
        getResults().addAll(EASCheckerImpl.get(getParam(), getContext()).check());
        boolean checker = true;
        for (IEASUpgradeResult result : getResults()) {
            // Every entry in the list counts, not only those added by the checker call above.
            checker = checker && result.isSuccess();
        }
        return checker;
    }

    /**
     * 执行EAS数据升级并收集升级结果
     */
    private void upgradeEasData() {
        EASDataUpgradeImpl impl = EASDataUpgradeImpl.get(getParam(), getContext());
        impl.beforeUpgrade();
        impl.upgrade();
        getResults().addAll(impl.getResults());
    }

}
