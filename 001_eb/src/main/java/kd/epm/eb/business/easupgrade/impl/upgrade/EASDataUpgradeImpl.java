/*
 * Runs an upgrade of EAS base data and data into this model in three phases that share one result
 * list. The constructor fills three lists according to the param flags. The relies list runs
 * first, in order, on the calling thread. If the results so far pass EASUpgradeResult.isSuccess,
 * the upgrades list runs in parallel on a thread pool, and then the afterUpgrade list runs in
 * order. beforeUpgrade clears earlier upgrade output and the log records keyed by the upgrade
 * model id. Every exception is turned into an error result instead of being thrown, so callers
 * read getResults to learn the outcome.
 */
package kd.epm.eb.business.easupgrade.impl.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.face.IRunUpgrade;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.upgrade.items.EASAccountUpgrade;
import kd.epm.eb.business.easupgrade.impl.upgrade.items.EASAfterMemberUpgrade;
import kd.epm.eb.business.easupgrade.impl.upgrade.items.EASCslUpgrade;
import kd.epm.eb.business.easupgrade.impl.upgrade.items.EASCurrencyUpgrade;
import kd.epm.eb.business.easupgrade.impl.upgrade.items.EASCusMemberUpgrade;
import kd.epm.eb.business.easupgrade.impl.upgrade.items.EASDataClearUpgrade;
import kd.epm.eb.business.easupgrade.impl.upgrade.items.EASDataUpgrade;
import kd.epm.eb.business.easupgrade.impl.upgrade.items.EASDimsUpgrade;
import kd.epm.eb.business.easupgrade.impl.upgrade.items.EASElementUpgrade;
import kd.epm.eb.business.easupgrade.impl.upgrade.items.EASEntityUpgrade;
import kd.epm.eb.business.easupgrade.impl.upgrade.items.EASPeriodUpgrade;
import kd.epm.eb.business.easupgrade.impl.upgrade.items.EASPropertyUpgrade;
import kd.epm.eb.business.easupgrade.impl.upgrade.items.EASScenarioUpgrade;
import kd.epm.eb.business.easupgrade.impl.upgrade.items.EASSchemaUpgrade;
import kd.epm.eb.business.easupgrade.impl.upgrade.items.EASVersionUpgrade;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.LogStats;

import org.jetbrains.annotations.NotNull;

public class EASDataUpgradeImpl {

    private static final Log log = LogFactory.getLog(EASDataUpgradeImpl.class);

    /**
     * Creates a new instance on every call; no instance is cached.
     */
    public static EASDataUpgradeImpl get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        return new EASDataUpgradeImpl(param, context);
    }

    private final IEASUpgradeParam param;

    protected final IEASUpgradeParam getParam() {
        return param;
    }

    private final IEASUpgradeContext context;

    protected IEASUpgradeContext getContext() {
        return context;
    }

    /**
     * The synchronized wrapper makes each add and addAll atomic. The live list is returned, so
     * callers see results as they are added, and iterating it still needs the list's own lock.
     */
    private final List<IEASUpgradeResult> results = Collections.synchronizedList(new ArrayList<>());

    public List<IEASUpgradeResult> getResults() {
        return results;
    }

    /**
     * Steps that must finish before any member step starts; they run one at a time in list order.
     */
    private final List<IRunUpgrade> relies = new ArrayList<>(32);

    protected final List<IRunUpgrade> getRelies() {
        return relies;
    }

    /**
     * Member steps submitted together to the thread pool; each one is handed a shared
     * CountDownLatch before submission.
     */
    private final List<IRunUpgrade> upgrades = new ArrayList<>(32);

    protected final List<IRunUpgrade> getUpgrades() {
        return upgrades;
    }

    /**
     * Steps run one at a time on the calling thread, only after every parallel member step has
     * been collected.
     */
    private final List<IRunUpgrade> afterUpgrade = new ArrayList<>(32);

    protected final List<IRunUpgrade> getAfterUpgrade() {
        return afterUpgrade;
    }

    public EASDataUpgradeImpl(@NotNull IEASUpgradeParam param,
                              @NotNull IEASUpgradeContext context) {
        this.param = param;
        this.context = context;
        // With the base-data flag off, relies and upgrades stay empty and the latch starts at
        // zero, so afterUpgrade holds only the data step, if that flag is set.
        if (getParam().isUpgradeBaseData()) {
            // The schema step is added before the dimension templates, and relies run in list
            // order, so the schema step always runs first.
            getRelies().add(EASSchemaUpgrade.get(param, context));
            //1、维度模版
            getRelies().add(EASDimsUpgrade.get(param, context));

            //维度成员（并行执行）
            //2.1 主体
            getUpgrades().add(EASEntityUpgrade.get(param, context));
            //2.2 科目
            getUpgrades().add(EASAccountUpgrade.get(param, context));
            //2.3 期间
            getUpgrades().add(EASPeriodUpgrade.get(param, context));
            //2.4 情景
            getUpgrades().add(EASScenarioUpgrade.get(param, context));
            //2.5 版本
            getUpgrades().add(EASVersionUpgrade.get(param, context));
            //2.6 币种
            getUpgrades().add(EASCurrencyUpgrade.get(param, context));
            //2.7 自定义要素（维度）
            getUpgrades().add(EASElementUpgrade.get(param, context));
            //2.8 自定义维度成员
            getUpgrades().add(EASCusMemberUpgrade.get(param, context));

            //成员升级之后执行
            getAfterUpgrade().add(EASCslUpgrade.get(param, context));
            //属性
            getAfterUpgrade().add(EASPropertyUpgrade.get(param, context));
            getAfterUpgrade().add(EASAfterMemberUpgrade.get(param, context));
        }

        // The data step is appended last, so when both flags are set it runs after the property
        // and after-member steps.
        if (getParam().isUpgradeData()) {
            //3、升级数据
            getAfterUpgrade().add(EASDataUpgrade.get(param, context));
        }
    }

    public void beforeUpgrade() {
        LogStats stats = new LogStats("budget-update-log : ");
        stats.addInfo("begin-before-upgrade.");
        try {
            //清除EAS升级数据
            getResults().addAll(EASDataClearUpgrade.get(getParam(), getContext()).upgrade());

            // Dimension and member logs are removed only for a base-data upgrade, while
            // data-upgrade logs are removed every time.
            if(param.isUpgradeBaseData()) {
                EasUpgradeLogService easUpgradeLogService =EasUpgradeLogService.getInstance();
                easUpgradeLogService.delete(param.getUpgradeModelId());
            }
            EasDataUpgradeLogService easDataUpgradeLogService = EasDataUpgradeLogService.getInstance();
            easDataUpgradeLogService.delete(param.getUpgradeModelId());

        } catch (Exception ex) {
            // The failure is recorded as a result instead of being rethrown; finally still writes
            // the timing stats.
            dealException(ex);
        } finally {
            stats.addInfo("end-before-upgrade.");
            log.info(stats.toString());
        }
    }

    public void upgrade() {
        LogStats stats = new LogStats("budget-update-log : ");
        stats.addInfo("begin-upgrade.");
        // Sized to the number of parallel steps; one future per submitted step.
        List<Future<List<IEASUpgradeResult>>> futures = new ArrayList<>(getUpgrades().size());
        try {
            for (IRunUpgrade upgrade : getRelies()) {
                getResults().addAll(upgrade.upgrade());
            }
            // Any failing result from beforeUpgrade or the relies phase skips both the parallel
            // and the after phases.
            if (EASUpgradeResult.isSuccess(getResults())) {
                // The caller's request context is handed to the pool with each task so the worker
                // threads run under it.
                RequestContext requestContext = RequestContext.getOrCreate();
                // The count equals the number of parallel steps, so await returns only after each
                // step has counted down once; a step that never counts down would block here.
                CountDownLatch latch = new CountDownLatch(getUpgrades().size());
                for (IRunUpgrade runUpgrade : getUpgrades()) {
                    runUpgrade.setCountDownLatch(latch);
                    Future<List<IEASUpgradeResult>> result = EpmThreadPools.CommPools.submit(runUpgrade, requestContext);
                    // A null future is skipped, so that step's results are never collected.
                    if (result != null) {
                        futures.add(result);
                    }
                }
                try {
                    // An interruption is recorded as an error, but the code still goes on to
                    // collect the futures below.
                    latch.await();
                } catch (InterruptedException ex) {
                    dealException(ex);
                }
                for (Future<List<IEASUpgradeResult>> future : futures) {
                    // future.get blocks until that step finishes; an ExecutionException jumps to
                    // the outer catch, which skips the remaining futures and the whole after
                    // phase.
                    getResults().addAll(future.get());
                }

                for (IRunUpgrade upgrade : getAfterUpgrade()) {
                    getResults().addAll(upgrade.upgrade());
                }
            }
        } catch (Exception ex) {
            dealException(ex);
        } finally {
            stats.addInfo("end-upgrade.");
            log.info(stats.toString());
        }
    }
    /**
     * Logs the stack trace and adds an error result labelled "checker" to the shared list.
     */
    private void dealException(Exception ex) {
        log.error("eas-upgrade-error:", ex);
        getResults().add(EASUpgradeResult.error("checker", ex));
    }


}
