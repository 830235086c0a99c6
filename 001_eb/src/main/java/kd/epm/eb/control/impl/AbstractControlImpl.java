/*
 * Base for budget control implementations. It holds the control parameter and a lazily created
 * LogStats that subclasses share, and wraps organization-parameter lookups. getSourceBillsV2 works
 * out which upstream bills already hold budget control records. It tries three sources in order:
 * the lk relation source, the RelatedBillHelper chain walked upward round by round, and finally
 * the BOTP link-up tree. At each step queryControlRecord checks candidate ids against every
 * model's record table. checkSource checks that some reimbursement bills with write-off or
 * loan-clearing entries have source units. checkResult raises an out-of-balance error for a BEYOND
 * result and otherwise logs the budget request message.
 */
package kd.epm.eb.control.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ControlMessageTypeEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.control.BgContParamUtils;
import kd.epm.eb.common.utils.lock.Lock;
import kd.epm.eb.common.utils.lock.LockHandler;
import kd.epm.eb.control.eums.ControlLogTypeEnum;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IResultCause;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlRelationUtils;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * 控制实现类的基类
 *
 */

public abstract class AbstractControlImpl {

    private static final Log log = LogFactory.getLog(AbstractControlImpl.class);
    private static final DBRoute db_ai = DBRoute.of("ai");
    //控制参数
    private IControlParameter parameter = null;

    /**
     * If the constructor received null, an empty ControlParameter is created on first call, so
     * this getter never returns null.
     */
    protected IControlParameter getParameter() {
        if (parameter == null) {
            parameter = new ControlParameter();
        }
        return parameter;
    }

    //业务日志
    private LogStats stats = null;

    /**
     * One LogStats per instance, created on first use and shared by every stats call in this class
     * and its subclasses.
     */
    public LogStats getStats() {
        if (stats == null) {
            stats = new LogStats("budget-control-log : ");
        }
        return stats;
    }

    public AbstractControlImpl(IControlParameter parameter) {
        this.parameter = parameter;
    }

    protected void checkParameter() {
        if (getParameter() == null) {
            ControlException.errorControlParameter();
        }
    }

    /**
     * Returns null when there is no control data, so callers must accept a null set.
     */
    protected Set<Long> getParentOrgIds(BgControlData controlData) {
        return controlData != null ? controlData.getParentIds() : null;
    }

    /**
     * 获取组织参数：必控，查看预算权限，超标提示
     *
     * @param bizOrgUnit 业务多维组织(结构体)
     * @return 三个参数集
     */
    protected boolean[] getManagerParam(BizOrgUnit bizOrgUnit) {
        // bizOrgUnit must be non-null, because its org id is read directly.
        return BgContParamUtils.getManagerParam(getParameter().getEntityNumber(), bizOrgUnit.getOrgId());
    }

    /**
     * 是否控制（必控）
     */
    protected boolean isControl(boolean[] param) {
        return BgContParamUtils.isControl(param);
    }

    /**
     * 是否查看预算权限
     */
    protected boolean isShowCheckMemPermission(boolean[] param) {
        return BgContParamUtils.isShowCheckMemPermission(param);
    }

    /**
     * 超标提示
     */
    protected boolean isShowBeyondMessage(boolean[] param) {
        return BgContParamUtils.isShowBeyondMessage(param);
    }


    /**
     * 获取原始单据信息
     *
     * @param models    模型集合
     * @param parameter 控制参数
     * @param stats     业务日志
     */
    public Map<String, HashSet<Long>> getSourceBillsV2(Collection<BizModel> models, IControlParameter parameter, LogStats stats) {
        // Seeded with the current bill. It grows with upstream bills that had no record, and
        // insertion order keeps the current bill first for the BOTP step.
        Map<String, HashSet<Long>> param = new LinkedHashMap<>();
        Map<String, HashSet<Long>> lkmap = null;
        if (parameter.getBizObj() != null) {
            String entityNumber = parameter.getEntityNumber();
            Long bizId = IDUtils.toLong(parameter.getBizId());
            param.put(entityNumber, new HashSet<Long>() {{
                add(bizId);
            }});
            // A failing lk lookup is only noted in stats; the search then continues with the
            // relation chain and BOTP.
            try {
                lkmap = getRelationSource(parameter);
                stats.add("lk get upstreamId");
            } catch (Exception e) {
                stats.add("lk get exception");
            }
            if (lkmap == null || lkmap.isEmpty()) {
                //查botp
            } else {
                //查台账
                //lkmap为当前单据的上游单据,判断是否有上游单据已占用额度
                Set<Long> value = lkmap.entrySet().iterator().next().getValue();
                Set<String> idStrs = value.stream().map(v -> String.valueOf(v)).collect(Collectors.toSet());
                Set<String> _ctrlIds = queryControlRecord(models, idStrs);
                // A null result (no models) counts the same as no record. Either way the lk bills
                // are merged into param without overwriting existing keys.
                if (_ctrlIds == null || _ctrlIds.isEmpty()) {
                    //没有查到记录，一般用于整体进度下寻找最接近的单据
                    computIfAbsent(param, lkmap);
                } else {
                    stats.add("lk get upstreamId record");
                    // Returns the whole lkmap once any of the checked ids has a record.
                    return lkmap;
                }
            }
        } else {
            // Without a business object, both biz id and entity number are needed; otherwise the
            // result is an empty map and no search runs.
            if (parameter.getBizId() == null || parameter.getEntityNumber() == null) {
                return new HashMap<>();
            }
            param.put(parameter.getEntityNumber(), new HashSet<Long>() {{
                add(IDUtils.toLong(parameter.getBizId()));
            }});
        }
        // Holds every id already queried, so the loop below stops once a round finds nothing new,
        // for example when the relation chain repeats.
        HashSet<String> queryIds = new HashSet<>(16);

        try {
            //取lk关联单据，如果没有，再查botp
            Map<String, HashSet<Long>> relateParam = new HashMap<>(param);
            // Each round replaces relateParam with the upstream bills just found; it stays empty,
            // and the loop ends, unless a round finds no record.
            while (relateParam.entrySet().iterator().hasNext()) {
                Map<String, HashSet<Long>> sourceRelated = getSourceRelated(relateParam);
                log.info("getSourceRelatedlog>>" + JSONUtils.toString(sourceRelated));
                relateParam.clear();
                if (!sourceRelated.isEmpty()) {
                    Iterator<Map.Entry<String, HashSet<Long>>> iterator = sourceRelated.entrySet().iterator();
                    Set<String> idStrs = new HashSet<>(16);
                    while (iterator.hasNext()) {
                        Set<String> value = iterator.next().getValue().stream().map(hs -> String.valueOf(hs)).collect(Collectors.toSet());
                        idStrs.addAll(value);
                    }
                    // Example: queryIds {1,2} and a new round giving {2} stops the loop without
                    // another query.
                    if (queryIds.containsAll(idStrs)) {
                        break;
                    }
                    Set<String> _ctrlIds = queryControlRecord(models, idStrs);
                    queryIds.addAll(idStrs);
                    // With no record, this round's bills become the next round's input and are
                    // also merged into param for the BOTP fallback.
                    if (_ctrlIds == null || _ctrlIds.isEmpty()) {
                        //没有查到记录，一般用于整体进度下寻找最接近的单据
                        computIfAbsent(relateParam, sourceRelated);
                        computIfAbsent(param, sourceRelated);
                    } else {
                        stats.add("relation get upstream");
                        // Returns only the round where a record was found, not the accumulated
                        // bills.
                        return sourceRelated;
                    }
                }
            }
        } catch (Exception e) {
            // Reflection errors and query failures end the relation search here, and the BOTP
            // fallback below still runs.
            log.error("search-upstrem-relation-error", e);
        }

        // Walks param in insertion order: the current bill first, then upstream bills without
        // records. It stops at the first entity whose BOTP tree yields recorded sources.
        Iterator<Map.Entry<String, HashSet<Long>>> paramIterator = param.entrySet().iterator();
        Boolean hasRecord = Boolean.FALSE;
        Map<String, HashSet<Long>> sourceIdMap = new HashMap<>();
        while (paramIterator.hasNext() && !hasRecord) {
            Map.Entry<String, HashSet<Long>> next = paramIterator.next();
            List<BFRowLinkUpNode> nodes = loadLinkUpNodes(next);
            if (nodes != null && !nodes.isEmpty()) {
                stats.add("botp get upstreamId record");
                Map<Integer, Map<String, Set<Long>>> sourceIds = Maps.newLinkedHashMap();
                for (BFRowLinkUpNode node : nodes) {
                    // Each tree is walked from level 0, its root node.
                    buildSourceIds(sourceIds, next.getValue(), node, 0);
                }
                sourceIdMap = getSourceIds(sourceIds, models);
                hasRecord = sourceIdMap != null && !sourceIdMap.isEmpty();
            }
        }
        // Empty when nothing was found, and null if getSourceIds returned null for the last tree
        // it checked.
        return sourceIdMap;
    }

    protected List<BFRowLinkUpNode> loadLinkUpNodes(Map.Entry<String, HashSet<Long>> next) {
        // The bill ids are converted to a Long array for the tracker call.
        return BFTrackerServiceHelper.loadLinkUpNodes(next.getKey(), "", next.getValue().toArray(new Long[0]));
    }

    //获取LK单据
    protected Map<String, HashSet<Long>> getRelationSource(IControlParameter parameter) {
        return BgControlRelationUtils.get().getSource(parameter.getBizObj());
    }

    /**
     * @param sourceIds   按级次收集的上游单据Id
     * @param currBillIds 当前单据
     * @param node        botp追踪节点
     * @param level       上游单据级次 botp节点 中 是否当前单据 和lk关联不同
     */
    private void buildSourceIds(Map<Integer, Map<String, Set<Long>>> sourceIds, Set<Long> currBillIds, BFRowLinkUpNode node, int level) {
        // Guards against null inputs, since the method recurses into child nodes.
        if (sourceIds == null || currBillIds == null || node == null) {
            return;
        }
        //源头节点不为当前单据
        if (!currBillIds.contains(node.getRowId().getBillId())) {
            Map<String, Set<Long>> sourceIdMap = sourceIds.computeIfAbsent(level, (f) -> Maps.newLinkedHashMap());
            TableDefine tableDefine = EntityMetadataCache.loadTableDefine(node.getRowId().getTableId());
            // The entity number comes from the row's table definition; if that cannot be loaded,
            // the bill id is dropped.
            if (tableDefine != null) {
                Set<Long> ids = sourceIdMap
                        .computeIfAbsent(tableDefine.getEntityNumber(), (f) -> Sets.newHashSet());
                ids.add(node.getRowId().getBillId());
            }
        }
        // Each step toward the source adds one to the level, so a lower level means a closer
        // upstream bill.
        if (node.getSNodes() != null) {
            for (Map.Entry<BFRowId, BFRowLinkUpNode> entry : node.getSNodes().entrySet()) {
                buildSourceIds(sourceIds, currBillIds, entry.getValue(),
                        level + 1);
            }
        }
    }

    private Map<String, HashSet<Long>> getSourceIds(Map<Integer, Map<String, Set<Long>>> sourceIds,
                                                    Collection<BizModel> models) {
        // Returns null, not an empty map, when there are no levels or no models.
        if (sourceIds == null || sourceIds.isEmpty() || models == null || models.isEmpty()) {
            return null;
        }
        // All levels are flattened into one id set, so each model is queried once.
        Set<String> tmpIds = Sets.newLinkedHashSet();
        for (Map<String, Set<Long>> bizBill : sourceIds.values()) {
            for (Set<Long> billIds : bizBill.values()) {
                for (Long billId : billIds) {
                    tmpIds.add(billId.toString());
                }
            }
        }
        Set<String> hasRecord = queryControlRecord(models, tmpIds);
        Map<String, HashSet<Long>> _sourceIds = Maps.newLinkedHashMap();
        if (!hasRecord.isEmpty()) {
            //按级次由近到远寻找有记录的单据
            int count = sourceIds.size();
            for (int level = 1; level <= count; level++) {
                Map<String, Set<Long>> tmpMap = sourceIds.get(level);
                if (tmpMap != null) {
                    for (Map.Entry<String, Set<Long>> bills : tmpMap.entrySet()) {
                        for (Long billId : bills.getValue()) {
                            if (hasRecord.contains(billId.toString())) {
                                HashSet<Long> _sourceId = _sourceIds.computeIfAbsent(bills.getKey(),
                                        (f) -> new HashSet<>());
                                _sourceId.add(billId);
                            }
                        }
                    }
                    if (!_sourceIds.isEmpty()) {
                        return  _sourceIds;
                    }
                }
            }
        }
        return _sourceIds;
    }

    /**
     * 查询是否有预留记录
     */
    private Set<String> queryControlRecord(Collection<BizModel> models, Set<String> bizBillIds) {
        // Returns null on empty input; callers treat null the same as finding no record.
        if (models == null || models.isEmpty() || bizBillIds == null || bizBillIds.isEmpty()) {
            return null;
        }
        log.info("bgControlData.size=" + models.size());
        // Collects the union of recorded ids across all models.
        Set<String> hasRecord = Sets.newHashSetWithExpectedSize(bizBillIds.size());
        for (BizModel bizModel : models) {
            queryControlRecord(bizBillIds, hasRecord, bizModel);
        }
        return hasRecord;
    }

    /**
     * Runs one distinct-id query per model, using that model's own control record table.
     */
    private void queryControlRecord(Set<String> bizBillIds, Set<String> hasRecord, BizModel bizModel) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct fbizid from ");
        sql.append(bizModel.getBgControlRecordTable());
        sql.append(" where ");
        sql.appendIn("fbizid", bizBillIds.toArray());
        try (DataSet ds = DB.queryDataSet("querySourceIds", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    hasRecord.add(row.getString("fbizid"));
                }
            }
        }
    }


    /**
     * 获取原始单据，防止botp尚未生效的时候，本地单据信息的丢失
     */
    public void checkSource() {
        if (getParameter() == null || getParameter().getBizObj() == null) {
            return;
        }
        // Skips the check once source units are already present; past this point the map is null
        // or empty.
        if (getParameter().getDataManager().getSourceBizUnit() != null && !getParameter().getDataManager().getSourceBizUnit().isEmpty()) {
            return;
        }
        // Only these three reimbursement entity numbers are checked; all others return.
        switch (getParameter().getEntityNumber()) {
            case "er_dailyreimbursebill":
            case "er_publicreimbursebill":
                // Entry field "writeoffapply", with "writeoffmoney" as the source-unit key to look
                // for.
                checkBillEntry(new String[] { "writeoffapply" }, new String[] { "writeoffmoney" });
                break;
            case "er_tripreimbursebill":
                // Only an entry name is given, so any non-empty "clearloanentry" finds no source
                // ids and raises errorErLoanBill.
                checkBillEntry(new String[][] { { "clearloanentry" } });
                break;
            default:
                return;
        }
    }

    /**
     * 获取原始单据，防止botp尚未生效的时候，本地单据信息的丢失
     *
     * @param entries 关联分录字段
     */
    private void checkBillEntry(String[]... entries) {
        if (entries == null || entries.length == 0) {
            return;
        }
        // entry[0] is the entry field on the bill; the remaining items are source-unit keys, tried
        // in order.
        for (String[] entry : entries) {
            Object obj = getParameter().getBizObj().get(entry[0]);
            if (!(obj instanceof DynamicObjectCollection)) {
                continue;
            }
            DynamicObjectCollection ls = (DynamicObjectCollection) obj;
            // A null source-unit map skips the check for this entry.
            if (!ls.isEmpty() && getParameter().getDataManager().getSourceBizUnit() != null) {
                HashSet<Long> sourceIds = null;
                for (int i = 1; i < entry.length; i++) {
                    // The first key that gives a non-empty id set is used, and later keys are not
                    // read.
                    if (sourceIds == null || sourceIds.isEmpty()) {
                        sourceIds = getParameter().getDataManager().getSourceBizUnit().get(entry[i]);
                    }
                }
                if (sourceIds == null || sourceIds.isEmpty()) {
                    ControlException.errorErLoanBill();
                }
            }
        }
    }

    protected void lock(LockHandler handler) {
        // A null handler means no lock; otherwise needLock is forced on before Lock.doLock.
        if(handler==null){
            return;
        }
        handler.setNeedLock(true);
        Lock.doLock(handler);
    }

    @SuppressWarnings({"unchecked", "unused"})
    protected Map<String, HashSet<Long>> getSourceRelated(Map<String, HashSet<Long>> billMap)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // The class is looked up by name on every call, and the static relatedBill(Map) method is
        // invoked; a missing class raises ClassNotFoundException to the caller.
        String classPath = "kd.bos.ext.fi.bill.RelatedBillHelper";
        Class<?> clazz = Class.forName(classPath);
        Method method = clazz.getMethod("relatedBill", Map.class);
        Map<String, HashSet<Long>> invokeResult = (Map<String, HashSet<Long>>) method.invoke(null, billMap);
        return invokeResult;
    }

    /**
     * Adds m2's keys that m1 lacks and never overwrites. Example: m1 {A:[1]} merged with
     * {A:[2],B:[3]} becomes {A:[1],B:[3]}, sharing B's set object.
     */
    private void computIfAbsent(Map<String, HashSet<Long>> m1, Map<String, HashSet<Long>> m2) {
        Iterator<Map.Entry<String, HashSet<Long>>> iterator = m2.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, HashSet<Long>> next = iterator.next();
            if (!m1.containsKey(next.getKey())) {
                m1.put(next.getKey(), next.getValue());
            }
        }
    }

    protected void checkResult(IControlParameter parameter) {
        // A missing parameter or result raises NullPointerException instead of returning.
        if (parameter == null || parameter.getResult() == null) {
            throw new NullPointerException("not control result.");
        }
        //不计算余额则直接返回
        if (!parameter.getControlManager().isCalcBalance()) {
            return;
        }
        // Results are compared by enum number. For BEYOND, the message is built, logged and then
        // raised through errorOutOfBalance.
        if (parameter.getResult().getResult().getNumber().equals(ControlResultEnum.BEYOND.getNumber())) {
            List<IResultCause> causeList = parameter.getResult().getCause();
            //检查是否需要抛出异常-中止发布
            String controlMessage = BgControlUtils.getControlMessage(causeList, parameter.getEntityNumber(), parameter.getResult().getShowBeyondMessage(),ControlMessageTypeEnum.BUDGET_NOT_ENOUGH.getNumber());
            getStats().addInfo(controlMessage);
            BgControlLogUtils.addDetail(getStats(),ControlLogTypeEnum.CONTROLRESULT,2,null,controlMessage,null,false);
            ControlException.errorOutOfBalance(controlMessage);
        } else {
            // The bill number is read from getParameter(), not the argument. It falls back to
            // getBizNumber, ignoring anything that call throws, and then to an empty string.
            String bizno = getParameter().getBizNo();
            if (bizno == null) {
                try {
                    bizno = getParameter().getBizNumber();
                } catch (Throwable ex) {
                }
            }
            if (bizno == null) {
                bizno = "";
            }
            BgControlLogUtils.addDetail(getStats(),ControlLogTypeEnum.CONTROLRESULT,0,parameter.getResult().getCode(),ControlException.requestBudget(bizno),null,false);
            getStats().addInfo(ControlException.requestBudget(bizno));
        }
    }

}
