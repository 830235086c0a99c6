/*
 * Re-checks budget when closed control records are reopened, using a CalcBalance prepared by the
 * caller. getLockKeys groups the org units of that CalcBalance's params by lock main key, merging
 * models that share a key, and records lock mapping times. handler calls beforeLock, which always
 * returns null, and then lockDo. lockDo runs the balance lock, checks the balance without
 * occupation and, only on a passing check, writes the reopened records to the cube and deletes the
 * closed records in a new transaction. On a failure there, the cube write is backed out and the
 * exception rethrown. setStats must be called first, because getStats returns only that field.
 */
package kd.epm.eb.control.impl.calc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.control.BgLockCacheServiceHelper;
import kd.epm.eb.common.cache.control.BgLockMapping;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BalanceCheckUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;

public class ReopenCalc extends ControlLock {

    /**
     * 日志信息
     */
    private static final Log log = LogFactory.getLog(ReopenCalc.class);
    /**
     * 使用Calcbalance预处理
     */
    private CalcBalance calcBalance = null;
    private List<BgControlRecord> reopenRecords = null;
    private Set<BgControlRecord> closedRecords = null;
    /**
     * Keyed by the business model key used in the params, not by model id.
     */
    private Map<Long, BizModel> bizModelMap = null;
    private LogStats stats = null;

    /**
     * @param calcBalance   参数控制类
     * @param closedRecords 解冻结的关闭释放预算的控制记录
     * @param bizModelMap   控制记录对应的业务模型
     */
    public ReopenCalc(CalcBalance calcBalance,
                      List<BgControlRecord> reopenRecords,
                      Set<BgControlRecord> closedRecords,
                      Map<Long, BizModel> bizModelMap) {
        this.calcBalance = calcBalance;
        this.reopenRecords = reopenRecords;
        this.closedRecords = closedRecords;
        this.bizModelMap = bizModelMap;
    }

    public void setStats(LogStats stats) {
        this.stats = stats;
    }

    @Override
    public LogStats getStats() {
        return stats;
    }

    /**
     * First pass: for each param with a model, the false org unit is always added under its model
     * key, and the true org unit only when it is non-null. Second pass: each key with a known
     * model is turned into a lock main key, which is the model id for EB-by-model models and the
     * control business model id otherwise.
     */
    public Map<Long, Set<Long>> getLockKeys() {
        Map<Long, Set<Long>> lockKeys = new HashMap<>(10);
        boolean isLockOrgUnit = false;
        Set<Long> bussModelIds = new HashSet<>(10);
        boolean isEb = false;
        Long lockMainKey = null;
        Map<Long, Set<Long>> orgIdMap = new HashMap<>(10);
        for (IControlParam param : calcBalance.getControlParams()) {
            if (param.getBizModel() == null) {
                continue;
            }
            Long bizModelKey = param.getBizModel().getKey();
            orgIdMap.computeIfAbsent(bizModelKey,
                    f -> new HashSet<>(10)).add(param.getOrgUnit(false).getId());
            if (param.getOrgUnit(true) != null) {
                orgIdMap.computeIfAbsent(bizModelKey,
                        f -> new HashSet<>(10)).add(param.getOrgUnit(true).getId());
            }
        }

        for (Map.Entry<Long, Set<Long>> entry : orgIdMap.entrySet()) {
            if ((bizModelMap != null) && (bizModelMap.get(entry.getKey()) != null)) {
                BizModel bizModel = bizModelMap.get(entry.getKey());
                Long bizModelId = bizModel.getId();
                isLockOrgUnit = ControlParamsSettingUtil.isLockOrgUnit(bizModelId);
                bussModelIds.clear();
                isEb = bizModel.isEBByModel();
                // The set always holds exactly one id, so the inner loop runs once per model key.
                // EB-by-model models look up the lock mapping with business model id 0.
                if (isEb) {
                    bussModelIds.add(0L);
                } else {
                    bussModelIds.add(bizModel.getControlBusModelId());
                }
                for (Long bussModelId : bussModelIds) {
                    if (isEb) {
                        lockMainKey = bizModelId;
                    } else {
                        lockMainKey = bussModelId;
                    }
                    if (isLockOrgUnit) {
                        BgLockMapping mapping = BgLockCacheServiceHelper
                                .getNoLeafLockMember(bizModelId, bussModelId, getStats());
                        lockTimestamps.put(lockMainKey, mapping.getTime().getTime());
                        Set<Long> lockOrgIds = mapping.getLockOrgIds(entry.getValue());
                        Set<Long> prevOrgIds = lockKeys.get(lockMainKey);
                        // Several model keys can map to the same lock main key. For example, two
                        // non-EB models with business model 9 give {9 = their lock orgs combined}.
                        // When either set is null, the later value replaces the earlier one
                        // instead.
                        if (prevOrgIds != null && lockOrgIds != null) {
                            Set<Long> merged = new HashSet<>(prevOrgIds);
                            merged.addAll(lockOrgIds);
                            lockOrgIds = merged;
                        }
                        lockKeys.put(lockMainKey, lockOrgIds);
                    } else {
                        lockKeys.put(lockMainKey, null);
                    }
                }
            } else {
                // Model keys missing from bizModelMap are only logged and get no lock entry.
                log.info("budget-control-log : nofound-bizmodel=" + entry.getKey());
            }

        }
        return lockKeys;
    }

    private Map<Long, Long> lockTimestamps = new HashMap<>(10);

    public Map<Long, Long> getLockTimestamps() {
        return lockTimestamps;
    }

    public void handler() {
        Object obj = this.beforeLock();
        lockDo(obj);
    }

    public Object beforeLock() {
        return null;
    }

    /**
     * The argument is ignored, since beforeLock always passes null.
     */
    public void lockDo(Object lockObject) {
        calcBalance.lockDo();
        BalanceCheckUtils.handleBalanceCheckControlParam(calcBalance.getControlParams(), false);
        BalanceCheck balanceCheck = BalanceCheck.getInterface(getStats())
                .setParameter(getParameter())
                .setControlParams(calcBalance.getControlParams());
        balanceCheck.setNeedOccupation(false);
        boolean check = balanceCheck.calc();
        if (check) {
            // The cube write runs before the delete. If either step throws, the transaction is
            // marked for rollback, backOlap reverses the cube write for the same records, and the
            // exception is rethrown.
            try (TXHandle tx = TX.requiresNew("eb/CloseBudgetImpl/reopeeeenBudget")) {
                try {
                    BgControlRecordUtils.batchSaveOlap(bizModelMap.values(),reopenRecords);
                    BgControlRecordUtils.delete(closedRecords);
                } catch (Exception ex) {
                    log.error("budget-control-log : closeBudget-save bgRecord error :", ex);
                    tx.markRollback();
                    BgControlRecordUtils.backOlap(bizModelMap.values(),reopenRecords);
                    throw ex;
                }
            }
        } else {
            // A failed check writes nothing and throws nothing; it only adds a stat line.
            stats.addInfo("check false.");
        }
    }
}
