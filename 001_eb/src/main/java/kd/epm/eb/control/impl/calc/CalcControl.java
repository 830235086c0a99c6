/*
 * Runs one budget-control request over a set of business models. beforeLock builds a CalcBalance
 * on a copy of the control data and merges its control params into a shared list. lockDo first
 * releases earlier reservations when the request asks for it, then takes the params produced by
 * the balance lock step and calls afterLock. afterLock writes the params to the operation log,
 * then passes, checks or saves control records to both the relational table and the cube. handler
 * chains beforeLock and lockDo, while getLockKeys and getLockTimestamps give the lock layer its
 * keys, and a lazily built thread pool is shared by all instances.
 */
package kd.epm.eb.control.impl.calc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.epm.eb.common.cache.control.BgLockCacheServiceHelper;
import kd.epm.eb.common.cache.control.BgLockMapping;
import kd.epm.eb.common.constant.BgControlConstant;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgReturnBudgetUtils;

/**
 * 预算控制即预算计算的总入口；
 */
public class CalcControl extends ControlLock {

    /**
     * 日志信息
     */
    private static final Log log = LogFactory.getLog(CalcControl.class);

    /**
     * 预算参与方，自动根据单据上维度转换，或直接赋值模型id
     */
    private Collection<BizModel> models = null;

    /**
     * Stores the caller's collection as is; getModels wraps it in a new read-only view on each
     * call, so later changes by the caller stay visible here.
     */
    public void setModels(Collection<BizModel> models) {
        this.models = models;
    }

    protected Collection<BizModel> getModels() {
        // Returns null if setModels was never called or was given null; callers that may see no
        // models must test the result.
        return models == null ? null : Collections.unmodifiableCollection(models);
    }

    /**
     * 控制元数据
     */
    private BgControlData controlData;

    protected BgControlData getControlData() {
        return controlData;
    }

    /**
     * 控制参数
     */
    private List<IControlParam> controlParams = Collections.synchronizedList(new LinkedList<IControlParam>());

    /**
     * Returns the live synchronized list, not a copy: merge appends to it and lockDo clears it, so
     * callers see every later change.
     */
    public List<IControlParam> getControlParams() {
        return controlParams;
    }

    /**
     * 接口工具类
     *
     * @param controlData
     * @return
     */
    public static CalcControl getInterface(BgControlData controlData) {
        return new CalcControl(controlData);
    }

    /**
     * Only the control data is set here; setModels must be called before beforeLock or handler, or
     * both return early without doing anything.
     */
    public CalcControl(BgControlData controlData) {
        this.controlData = controlData;
    }

    /**
     * 返回的预占记录；
     */
    public List<BgControlRecord> returnRecords = new ArrayList<>();

    /**
     * 异步汇总参数
     */
    private volatile static ThreadPool threadPool = null;

    /**
     * Double-checked locking on the class. The volatile field makes the pool built inside the lock
     * visible to other threads, so it is created at most once, with 2 core and 10 maximum threads.
     */
    public static ThreadPool getThreadPool() {
        if (threadPool == null) {
            synchronized (CalcControl.class) {
                if (threadPool == null) {
                    threadPool = CalcThreadPool.createExecutorService("controlCalcPools", 2, 10);
                }
            }
        }
        return threadPool;
    }

    /**
     * Uses only the first model in iteration order: its model id when it is EB-by-model, otherwise
     * its control business model id, and 0 when the collection is empty.
     */
    public Long getLockMainKey() {
        if (getModels().size() >= 1) {
            BizModel model = getModels().iterator().next();
            if (model.isEBByModel()) {
                return model.getId();
            }
            return model.getControlBusModelId();
        }
        return 0L;
    }

    /**
     * Filled by getLockKeys with the lock mapping time in milliseconds, under the same key used in
     * the returned lock map.
     */
    private Map<Long, Long> lockTimestamps = new HashMap<>(10);

    public Map<Long, Long> getLockTimestamps() {
        return lockTimestamps;
    }

    /**
     * Builds one entry per model, keyed by bizModel.getKey(). The value is null when org-unit
     * locking is off for that model id; otherwise it is the set of lock org ids derived from the
     * params' org units. For example, with two models of keys 1 and 2 where only model 2 locks org
     * units, the result is {1=null, 2=lock orgs of 2}. Models sharing a key overwrite each other.
     */
    public Map<Long, Set<Long>> getLockKeys() {
        Map<Long, Set<Long>> lockKeys = new HashMap<>(10);
        if (getModels() == null || getModels().isEmpty()) {
            return lockKeys;
        }
        for (BizModel bizModel : getModels()) {
            Long bizModelId = bizModel.getId();
            Long lockMainKey = bizModel.getKey();
            // Stays 0 for EB-by-model models, so the lock mapping lookup below receives 0 as the
            // business model id.
            Long bussModelId = 0L;
            if (!bizModel.isEBByModel()) {
                bussModelId = bizModel.getControlBusModelId();
            }
            if (ControlParamsSettingUtil.isLockOrgUnit(bizModel.getId())) {
                Set<Long> orgIds = new HashSet<>();
                // Only params already merged into the list are counted, both the true and false
                // org unit of each one. With no matching params, an empty org set is passed to the
                // mapping.
                getControlParams().forEach(f -> {
                    if (f.getBizModel() != null && f.getBizModel().getKey().equals(bizModel.getKey())) {
                        orgIds.add(f.getOrgUnit(true).getId());
                        orgIds.add(f.getOrgUnit(false).getId());
                    }
                });
                BizModel model = getModels().iterator().next();
                BgLockMapping mapping = BgLockCacheServiceHelper.getNoLeafLockMember(bizModelId, bussModelId, getStats());
                lockTimestamps.put(lockMainKey, mapping.getTime().getTime());
                lockKeys.put(lockMainKey, mapping.getLockOrgIds(orgIds));
            } else {
                lockKeys.put(lockMainKey, null);
            }
        }
        return lockKeys;
    }

    /**
     * @return
     */
    @Override
    public LogStats getStats() {
        // Prefers the stats carried by the control data, so every step of one request logs into
        // the same LogStats; otherwise falls back to the parent's stats.
        if (getControlData() != null && getControlData() != null) {
            return getControlData().getStats();
        }
        return super.getStats();
    }

    /**
     * Returns null without side effects when there are no models, no control data, or no biz org
     * unit or biz time. Otherwise it returns the prepared CalcBalance as an Object, and lockDo
     * must receive that object to do the lock step.
     */
    public Object beforeLock() {
        if (getModels() == null ||
                getModels().isEmpty() ||
                getControlData() == null ||
                getControlData().getBizOrgUnit() == null ||
                getControlData().getBizTime() == null) {
            return null;
        }
        StringBuilder error = new StringBuilder();
        try {
            CalcBalance calc = new CalcBalance(getParameter(), getControlData().copy(getModels()), this);
            calc.beforeCalc();
            //合并得到的Parameter
            merge(calc.getControlParams());
            return calc;
        } catch (KDBizException ex) {
            log.error("budget-control-log : calc-balance-error:", ex);/*仅用于诊断*/
            throw ex;
        } catch (Throwable ex) {
            log.error("budget-control-log : calc-balance-error:", ex);/*仅用于诊断*/
            error.append(ex.getMessage()).append("\r\n");
        }
        if (error.length() > 0) {
            ControlException.erorrOther(error.toString());
        }
        return null;
    }

    /**
     * returnBudget runs even when calc is null. The params from beforeLock are cleared and
     * replaced by the lock step's result, so afterLock sees only that result.
     */
    public void lockDo(Object calc) {
        returnBudget();
        if (calc != null) {
            Object result = ((CalcBalance) calc).lockDo();
            getControlParams().clear();
            // The cast is unchecked, so the lock result must be a collection of IControlParam. A
            // null or empty result leaves the list empty, and afterLock then takes the
            // empty-params path.
            merge((Collection<IControlParam>) result);
            afterLock();
        }
    }

    /**
     * Uses the same guard as beforeLock, so returnBudget is also skipped when any precondition is
     * missing.
     */
    public void handler() {
        if (getModels() == null ||
                getModels().isEmpty() ||
                getControlData() == null ||
                getControlData().getBizOrgUnit() == null ||
                getControlData().getBizTime() == null) {
            return;
        }
        CalcBalance calc = (CalcBalance) beforeLock();
        lockDo(calc);
    }

    protected void afterLock() {
        // The log is written before branching, so a run with no params is recorded too.
        writeControlLong(getParameter(), getControlParams(), getStats());
        // With no params the request passes with code success-empty-params. initWarnBeyond runs
        // first, so a registered boolean warning field is reported as "0".
        if (getControlParams().isEmpty()) {
            getStats().addInfo("requestBudget: not controlparam!" + getParameter().getBizId());
            initWarnBeyond();
            getParameter().getResult().setCode("success-empty-params");
            getParameter().getResult().setResult(ControlResultEnum.PASS);
        } else {
            BalanceCheck balanceCheck = BalanceCheck
                    .getInterface(getStats())
                    .setParameter(getParameter())
                    .setControlParams(getControlParams());
            // In query-balance mode only check() runs, and neither records nor a result code are
            // written here.
            if (getParameter().getControlManager().isQueryBalance()) {
                balanceCheck.check();
            } else {
                getStats().add("begin-balanceCheck-calc");
                boolean check = balanceCheck.calc();
                getStats().add("end-balanceCheck-calc");
                if (getParameter().getControlManager().isValidBalance()) {
                    //试算不校验
                } else {
                    if (check) {
                        Collection<BgControlRecord> bgControlRecords = balanceCheck.getBgControlRecords();
                        // When BgControlConstant.isCheckRecord is on, a passing calculation that
                        // yields no records is reported as an error instead of being saved.
                        if (BgControlConstant.isCheckRecord && bgControlRecords.isEmpty()) {
                            ControlException.erorrOther(ResManager.loadResFormat("控制记录检查失败，预算占用或者执行的控制记录不允许为空，请检查业务数据", "BgControlRecordUtils_2", "epm-eb-business"));
                        }
                        try {
                            // Records flagged isDel go to the cube, are removed from the
                            // relational table, and are then filtered out into a new list, so the
                            // save below writes only the remaining records. The collection held by
                            // balanceCheck is not modified.
                            if(bgControlRecords.stream().anyMatch(k->k.isDel())){
                                //冲销
                                Set<BgControlRecord> deleteRecords = bgControlRecords.stream().filter(k -> k.isDel()).collect(Collectors.toSet());
                                //先写入cube
                                BgControlRecordUtils.batchSaveOlap(getModels(),deleteRecords);
                                //从关系表删除
                                BgControlRecordUtils.delete(deleteRecords);
                                //不写入关系表
                                bgControlRecords = bgControlRecords.stream().filter(k -> !k.isDel()).collect(Collectors.toList());
                            }
                            getStats().add("begin-save-record");
                            // The relational save runs before the cube write. The result is set to
                            // PASS only after both succeed; any Throwable is logged and rethrown,
                            // leaving the result unset.
                            BgControlRecordUtils.save(bgControlRecords);
                            BgControlRecordUtils.batchSaveOlap(getModels(), bgControlRecords);
                            getStats().add("end-save-record");
                            getParameter().getResult().setCode("success");
                            getParameter().getResult().setResult(ControlResultEnum.PASS);
                        } catch (Throwable ex) {
                            log.error("budget-control-log : ", ex);/*仅用于诊断*/
                            throw ex;
                        }
                    } else {
                        // A failed check raises no exception and sets no PASS result. The clones
                        // taken in returnBudget are written back to both stores, restoring the
                        // reservations that returnBudget released.
                        if (!returnRecords.isEmpty()) {
                            BgControlRecordUtils.save(returnRecords);
                            BgControlRecordUtils.batchSaveOlap(getModels(), returnRecords);
                        }
                        /* 不满足预算不抛出异常 */
                        getStats().addInfo("requestBudget: not budget!" + getParameter().getBizId());
                    }
                }
            }
        }
    }

    /**
     * 预占情况下的预算释放与回收
     */
    public void returnBudget() {
        // Runs only when the control manager asks for a return. The model map is keyed by model
        // id, and a duplicate id keeps the last model. Each queried record is cloned into
        // returnRecords before BgReturnBudgetUtils processes the originals, so afterLock can
        // restore them on a failed check. returnRecords is never cleared, so repeated calls add to
        // it.
        if (getParameter().getControlManager().isReturnBudget()) {
            getControlData().getStats().addInfo("begin-return-records.");
            Map<Long, BizModel> modelMap = new HashMap<>(models.size());
            for (BizModel bizModel : models) {
                modelMap.put(bizModel.getId(), bizModel);
            }
            List<BgControlRecord> records = BgControlRecordUtils.query(getParameter().getBizId(), modelMap);
            /* 深度复制一份 */
            records.forEach((k) -> {
                returnRecords.add(k.getClone());
            });
            BgReturnBudgetUtils.returnBudget(getParameter().getEntityNumber(), getParameter().getBizId(), records);
            getControlData().getStats().addInfo("end-return-records.");
        }
    }

    /**
     * Does nothing when any argument is null. Failures while writing are caught and never reach
     * the caller.
     */
    protected void writeControlLong(IControlParameter parameter, Collection<IControlParam> controlParams, LogStats stats) {
        if (parameter == null || controlParams == null || stats == null) {
            return;
        }
        stats.add("begin-write-log");
        Collection<Map<String, Object>> _controlParams = new ArrayList<>(controlParams.size());
        // The count is checked after each add, so at most 21 param maps are logged: with 30
        // params, the loop breaks once count reaches 21.
        int count = 0;
        for (IControlParam param : controlParams) {
            _controlParams.add(param.toMap());
            if (++count > 20) {
                break;
            }
        }
        Long globalId = null;
        //在接口中写入了多次流程重复查询id，在这里获取id
        if (parameter.getControlManager().isStandard()
                && parameter.getGlobalId() == 0L) {
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("entitynumber", "=", parameter.getEntityNumber()));
            builder.add(new QFilter("billid", "=", parameter.getBizId()));
            builder.add(new QFilter("operation",
                    "=",
                    parameter.getControlManager() != null && parameter.getControlManager().isUserRequest()
                            ? "userRequest"
                            : parameter.getOperation()));
            DynamicObjectCollection logs = QueryServiceHelper.query("eb_bgcontroloperlog", "id", builder.toArrays(), "createdate desc", 1);
            if (logs != null && !logs.isEmpty()) {
                globalId = logs.get(0).getLong("id");
            } else {
                globalId = DBServiceHelper.genGlobalLongId();
            }
            parameter.setGlobalId(globalId);
        } else {
            globalId = parameter.getGlobalId();
        }
        // A separate new transaction keeps the log write apart from the caller's transaction. An
        // Exception is logged at info and only this transaction is marked for rollback.
        try (TXHandle tx = TX.requiresNew("write-operation-log")) {
            try {
                if (globalId != null) {
                    DynamicObject log =
                            BusinessDataServiceHelper.loadSingle(globalId, "eb_bgcontroloperlog", "id, " +
                                    "controlparams, " +
                                    "hasparams");
                    // When no log row is found for the id, only a stat is recorded and nothing is
                    // saved.
                    if (log == null) {
                        stats.add("log-no-found");
                        return;
                    }
                    log.set("controlparams", JSONUtils.toString(_controlParams));
                    log.set("hasparams", '1');
                    SaveServiceHelper.save(new DynamicObject[]{log});
                } else {
                    stats.addInfo("no-operation-log.");
                }
            } catch (Exception ex) {
                log.info(ex.getMessage());/*仅用于诊断*/
                tx.markRollback();
            } finally {
                stats.add("end-write-log");
            }
        }
    }

    /**
     * Null or empty input is ignored. Other params are appended as is, with no duplicate removal.
     */
    protected void merge(Collection<IControlParam> controlParams) {
        if (controlParams == null || controlParams.isEmpty()) {
            return;
        }
        getControlParams().addAll(controlParams);
    }

    /**
     * CalcBalance is a Callable, so the returned query can be submitted to the shared thread pool.
     */
    protected Callable<Collection<IControlParam>> getModelQuery(IControlParameter controlParameter, BgControlData controlData) {
        return new CalcBalance(controlParameter, controlData, this);
    }

    /**
     * 初始化警告
     */
    private void initWarnBeyond() {
        // Looks up the warning field registered for this entity. Only when the bill has that field
        // and it is a BooleanProp is the warning result set to "0". Any Exception becomes a stat
        // line instead of failing the request.
        try {

            String entityNumber = getParameter().getEntityNumber();
            final DynamicObject bizBill = getParameter().getBizObj();
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("type", "=", BillFieldTypeEmum.WARNING.getNumber()));
            filters.add(new QFilter("fieldtable", "=", entityNumber));

            DynamicObject regDy = QueryServiceHelper.queryOne("eb_bgcontrolbizreg", "number", filters.toArray(new QFilter[0]));
            //获取不到字段 或者未获取单据对象时
            if (null == regDy || null == bizBill) {
                return;
            }
            String fieldName = regDy.getString("number");
            // Presence is checked on the data entity type's properties, and the type is then read
            // from the dynamic object type.
            Boolean isContainKey = bizBill.getDataEntityType().getProperties().containsKey(fieldName);
            if (isContainKey) {
                DynamicProperty fieldType = bizBill.getDynamicObjectType().getProperty(fieldName);
                if(fieldType instanceof BooleanProp){
                    getParameter().getResult().getWarningResult().put(fieldName, "0");
                }
            }
        }catch (Exception e){
            getControlData().getStats().addInfo("white-initwarn-error"+e.getMessage());
        }
    }

    /**
     * 内部使用的线程池辅助类
     *
     */
    static class CalcThreadPool {

        /**
         * The executor is wrapped by ThreadLifeCycleManager before being adapted to the platform
         * ThreadPool interface.
         */
        private static ThreadPool createExecutorService(String poolName, int coreThread, int maxThread) {
            return new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(genThreadPoolExecutor(poolName, coreThread, maxThread)));
        }

        private static ThreadPoolExecutor genThreadPoolExecutor(final String poolName, final int coreThread, final int maxThread) {
            // Idle threads, core threads included through allowCoreThreadTimeOut below, exit after
            // 30 minutes. With an unbounded LinkedBlockingQueue, tasks wait in the queue once the
            // core threads are busy, and threads beyond the core count are started only when the
            // queue refuses a task.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(
                    coreThread, /* 核心线程数 */
                    maxThread, /* 最大线程数 */
                    30, /* 超时时间 */
                    TimeUnit.MINUTES, /* 时间单位；分钟 */
                    new LinkedBlockingQueue<>(), /* 任务队列 */
                    new ThreadFactory() {
                        private AtomicInteger atomicInteger = new AtomicInteger(0);

                        @Override
                        public Thread newThread(Runnable r) {
                            // Each factory keeps its own counter, so threads are named poolName-1,
                            // poolName-2 and so on.
                            return new Thread(r, poolName + "-" + atomicInteger.incrementAndGet());
                        }
                    } /* 线程工厂 */
            );
            executor.allowCoreThreadTimeOut(true);
            return executor;
        }
    }
}
