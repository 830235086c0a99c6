/*
 * Holds the shared state for an EAS upgrade check run: the parameter and context passed in, one
 * synchronized result list, and two ordered lists of checkers built in the constructor. The first
 * list holds prerequisite checks on tables, system version and schema. The second holds the
 * per-dimension and other item checks. A subclass reads these lists through the protected getters,
 * runs them, and pours their outputs into the shared result list, which is what it hands back to
 * the caller.
 */
package kd.epm.eb.business.easupgrade.impl.checker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.face.IRunChecker;
import kd.epm.eb.business.easupgrade.impl.checker.items.EASAccountChecker;
import kd.epm.eb.business.easupgrade.impl.checker.items.EASCslChecker;
import kd.epm.eb.business.easupgrade.impl.checker.items.EASCurrencyChecker;
import kd.epm.eb.business.easupgrade.impl.checker.items.EASCusMemberChecker;
import kd.epm.eb.business.easupgrade.impl.checker.items.EASElementChecker;
import kd.epm.eb.business.easupgrade.impl.checker.items.EASEntityChecker;
import kd.epm.eb.business.easupgrade.impl.checker.items.EASPeriodChecker;
import kd.epm.eb.business.easupgrade.impl.checker.items.EASPropertyChecker;
import kd.epm.eb.business.easupgrade.impl.checker.items.EASScenarioChecker;
import kd.epm.eb.business.easupgrade.impl.checker.items.EASSchemaChecker;
import kd.epm.eb.business.easupgrade.impl.checker.items.EASSysVersionChecker;
import kd.epm.eb.business.easupgrade.impl.checker.items.EASTableChecker;
import kd.epm.eb.business.easupgrade.impl.checker.items.EASVersionChecker;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractEASCheckerImpl {

    protected static final Log log = LogFactory.getLog(EASCheckerImpl.class);

    private final IEASUpgradeParam param;
    protected IEASUpgradeParam getParam() {
        return param;
    }

    private final IEASUpgradeContext context;
    protected IEASUpgradeContext getContext() {
        return context;
    }

    /**
     * Wrapped by Collections.synchronizedList so several threads can append through addAll. The
     * list is created once per instance and never cleared, so every result added during this
     * object's life stays in it.
     */
    private final List<IEASUpgradeResult> results = Collections.synchronizedList(new ArrayList<>());

    protected List<IEASUpgradeResult> getResults() {
        return results;
    }

    /**
     * Prerequisite checkers, filled in the constructor before the item checkers. The capacity of
     * 32 only presizes the backing array.
     */
    private final List<IRunChecker> relies = new ArrayList<>(32);

    protected final List<IRunChecker> getRelies() {
        return relies;
    }

    /**
     * Item checkers, ten of them after construction. Their order here is the order in which
     * EASCheckerImpl.check later merges their results.
     */
    private final List<IRunChecker> checkers = new ArrayList<>(32);

    protected final List<IRunChecker> getCheckers() {
        return checkers;
    }

    public AbstractEASCheckerImpl(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {

        this.param = param;
        this.context = context;

        // Every checker gets the same param and context instances, so any state those objects hold
        // is shared by all of them.
        getRelies().add(EASTableChecker.get(param, context));
        getRelies().add(EASSysVersionChecker.get(param, context));
        getRelies().add(EASSchemaChecker.get(param, context));

        getCheckers().add(EASEntityChecker.get(param, context));
        getCheckers().add(EASAccountChecker.get(param, context));
        getCheckers().add(EASPeriodChecker.get(param, context));
        getCheckers().add(EASScenarioChecker.get(param, context));
        getCheckers().add(EASVersionChecker.get(param, context));
        getCheckers().add(EASCurrencyChecker.get(param, context));
        getCheckers().add(EASElementChecker.get(param, context));
        getCheckers().add(EASCusMemberChecker.get(param, context));
        getCheckers().add(EASCslChecker.get(param, context));
        getCheckers().add(EASPropertyChecker.get(param, context));

    }

}
