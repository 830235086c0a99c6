/*
 * Returns budget adjustment bills to the saved state when the operation's transaction closes, and
 * writes matching budget-occupation cells to the OLAP cube. The work runs under a distributed lock
 * and then a database row lock. Only the first bill passed in is processed. Its detail rows become
 * both CompareDataPojo rows and dimension-member maps. Budget balances are queried for those maps,
 * and money values are copied onto the maps that pass the validator. The bill's budget figures are
 * then recomputed from other pending bills, the bill is saved, and the occupation cells are
 * written with a refresh script.
 */
package kd.epm.eb.opplugin.Adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.business.expr.command.ScriptCommand;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.servicehelper.EbBatchSave;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

public class UnAuditOp extends AbstractOperationServicePlugIn {
    /**
     * Shared logger, written once with the dimension maps before the OLAP write and once when
     * processing finishes.
     */
    protected final static Log log = LogFactory.getLog(AuditOp.class);

    /**
     * Key of the entry collection read only by getDimQueryList, whose fields use the adj prefix
     * (adjentity, adjaccount).
     */
    private final static String ENTRYENTITY = "entryentity";

    /**
     * Key of the detail entry collection. Its rows drive the pojo list, the dimension maps, the
     * recomputation of budget figures and the OLAP write.
     */
    private final static String ADJENTRYENTITY = "adjdetailentity";

    /**
     * Custom-dimension metadata for the bill's model, rebuilt on each adjust call. Several methods
     * read it afterwards, so adjust must set it before they run.
     */
    private DynamicInfoCollection dynamicInfoCollection;

    /**
     * One pojo per detail row, in row order. updateBillInfoAfterChange relies on that order to
     * find a row's pojo by its detail index.
     */
    private List<CompareDataPojo> finalDataByPeriodAndOrg;

    /**
     * One member map per detail row, filled by queryBalance and later completed by addDim with
     * money and the remaining system members.
     */
    private List<Map<String, String>> dimlist;

    /**
     * Statistics collector; adjust records a begin marker in it.
     */
    private LogStats logStats = new LogStats("adjustAudio");

    public UnAuditOp() {
    }

    /**
     * Adds to the loaded field list every header and detail property that later methods read. A
     * property left out here would not be loaded for the operation.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("model");
        fieldKeys.add("version");
        fieldKeys.add("year");
        fieldKeys.add("changetype");
        fieldKeys.add("currency");
        fieldKeys.add("multperiod");
        fieldKeys.add(ADJENTRYENTITY + ".entity");
        fieldKeys.add(ADJENTRYENTITY + ".account");
        fieldKeys.add(ADJENTRYENTITY + ".customdim1");
        fieldKeys.add(ADJENTRYENTITY + ".customdim2");
        fieldKeys.add(ADJENTRYENTITY + ".customdim3");
        fieldKeys.add(ADJENTRYENTITY + ".customdim4");
        fieldKeys.add(ADJENTRYENTITY + ".customdim5");
        fieldKeys.add(ADJENTRYENTITY + ".customdim6");
        fieldKeys.add(ADJENTRYENTITY + ".groupnum");
        fieldKeys.add(ADJENTRYENTITY + ".budgetdata");
        fieldKeys.add(ADJENTRYENTITY + ".adjustdata");
        fieldKeys.add(ADJENTRYENTITY + ".finaldata");
        fieldKeys.add(ADJENTRYENTITY + ".adjexplain");
        fieldKeys.add(ADJENTRYENTITY + ".period");
        fieldKeys.add("datatype");
        fieldKeys.add(ADJENTRYENTITY + ".ordersign");
        fieldKeys.add("billtype");

        fieldKeys.add(ADJENTRYENTITY + ".submitvalue");
    }


    /**
     * Runs when the operation's transaction ends, so the bill recomputation and OLAP write happen
     * while that transaction is still in play.
     */
    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        final DynamicObject[] dataEntities = e.getDataEntities();
        lock(dataEntities);
    }

    /**
     * Serializes processing in two stages. First a cluster-wide DLock on a fixed key must be won
     * within 5000 ms, otherwise a KDBizException with the lock message is thrown. Then dbLock
     * takes a database row lock, and only after that does adjust run. The distributed lock is
     * released in the finally block whatever the outcome.
     */
    private void lock(final DynamicObject[] dataEntities) {
        if (StringUtils.isEmpty("audit/control")) {
            throw new KDBizException("error lock key.");
        }
        //1.申请锁
        String lockKey = "eb/audit/control/9999";
        final DLock lock = DLock.create(lockKey);
        try {
            if (!lock.tryLock(5000)) {
                throw new KDBizException(getLockErrorMessage("audit/control"));
            }
            try {
                //2.更新事务表中固定记录的计数，触发数据库行锁
                dbLock();
                //3.执行逻辑
                adjust(dataEntities);
            } catch (final Exception ex) {
                throw ex;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Order matters here. The pojo list and the balances must both exist before the validator is
     * built, and addDim needs all three. The bill is updated before the OLAP write. An empty or
     * null array raises a localized error instead.
     */
    private void adjust(final DynamicObject[] dataEntities) {
        if (dataEntities != null && dataEntities.length > 0) {
            logStats.add("begin endOperationTransaction", true);
            final DynamicObject doc = dataEntities[0];
            // The model id read from the first bill selects which custom dimensions and default
            // members are loaded.
            dynamicInfoCollection = buildCustomDimInfo(
                    ((DynamicObject) doc.get("model")).getString("id"));
            finalDataByPeriodAndOrg = new ArrayList<>();
            dimlist = new ArrayList<>();
            getFinalDataByPeriodAndOrgByEnd(doc, dynamicInfoCollection, finalDataByPeriodAndOrg);
            // The null state makes queryBalance build its maps from the detail rows, one map per
            // row.
            final Collection<IBudgetBalance> iBudgetBalances = queryBalance(doc, dynamicInfoCollection, dimlist, null);
            final IsSuperPassBudgetValidator isSuperPassBudgetValidator = new IsSuperPassBudgetValidator(
                    dynamicInfoCollection, finalDataByPeriodAndOrg, iBudgetBalances);
            addDim(dimlist, finalDataByPeriodAndOrg, dynamicInfoCollection, isSuperPassBudgetValidator);
            try {
                updateBillInfoAfterChange(doc);
                log.info("auditmessage" + dimlist.toString());
                saveDataToOlap(doc, dimlist);
            } catch (final Exception exception) {
                throw new KDBizException("updateBill faild:" + exception.getMessage());
            }
            log.info("auditopend");
        } else {
            throw new KDBizException(
                    ResManager.loadKDString("获取到的动态对象为空", "AuditOp_0", "epm-eb-opplugin", new Object[0]));
        }
    }

    /**
     * For every map and every pojo that the validator's adjustDataIsZero accepts, the custom
     * members and six system members (account, entity, period, version, year and currency) are
     * compared. On a match, scenario, process, audit trail, internal company, adjustdata and money
     * (taken from finaldata) are written into the map. A later matching pojo overwrites an earlier
     * one's values.
     */
    private void addDim(final List<Map<String, String>> dimlist,
                        final List<CompareDataPojo> finalDataByPeriodAndOrg,
                        final DynamicInfoCollection dynamicInfoCollection,
                        final IsSuperPassBudgetValidator isSuperPassBudgetValidator) {
        List<DynamicInfoCollection.InfoObject> values = dynamicInfoCollection.getValues();
        for (Map<String, String> map : dimlist) {

            for (CompareDataPojo com : finalDataByPeriodAndOrg) {
                // Maps that no pojo matches keep no adjustdata entry, and saveDataToOlap then
                // skips them.
                if (isSuperPassBudgetValidator.adjustDataIsZero(com)) {
                    if (dimlistSameComBycustom(com, map, values)) {
                        if (map.get(SysDimensionEnum.Account.getNumber()).equals(com.getAccountNumber())
                                && map.get(SysDimensionEnum.Entity.getNumber()).equals(com.getOrgnumber())
                                && map.get(SysDimensionEnum.Period.getNumber()).equals(com.getPreiod())
                                && map.get(SysDimensionEnum.Version.getNumber()).equals(com.getVersionNumber())
                                && map.get(SysDimensionEnum.Year.getNumber()).equals(com.getYearNumber())
                                && map.get(SysDimensionEnum.Currency.getNumber()).equals(com.getCurrencyNumber())) {
                            map.put(SysDimensionEnum.Scenario.getNumber(), com.getScenarioNumber());
                            map.put(SysDimensionEnum.Process.getNumber(), com.getProcess());
                            map.put(SysDimensionEnum.AuditTrail.getNumber(), com.getAuditTrailNumber());
                            map.put(SysDimensionEnum.InternalCompany.getNumber(), com.getInternalCompanyNumber());
                            map.put("adjustdata", String.valueOf(com.getAdjustdata()));
                            map.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), String.valueOf(com.getFinaldata()));

                        }

                    }
                }
            }
        }
    }

    /**
     * A pojo without a custom-dimension map matches any map. Otherwise every configured custom
     * dimension must hold the same member in both. The pojo map is keyed by the control key
     * without its first three characters, and the dimension map by the dimension number.
     */
    private boolean dimlistSameComBycustom(final CompareDataPojo com, final Map<String, String> map,
                                           final List<DynamicInfoCollection.InfoObject> values) {
        Map<String, String> customdimMap = com.getCustomdimMap();
        if (customdimMap == null) {
            return true;
        }
        for (DynamicInfoCollection.InfoObject in : values) {
            String controlkey = (String) in.getValueByPropName("controlkey");
            // Dropping three characters turns a key such as adjcustomdim2 into customdim2, the key
            // the pojo map uses.
            controlkey = controlkey.substring(3, controlkey.length());
            if (!(customdimMap.get(controlkey).equals(map.get(in.getValueByPropName("number"))))) {
                return false;
            }
        }
        return true;
    }


    /**
     * Writes one cell per map that carries adjustdata. A BgData is built from every entry except
     * money. It first looks up the existing cell with AuditTrail fixed to BudgetOccupation and the
     * map's members on every other dimension. A save is queued only when exactly one value comes
     * back and the adjustment is zero or negative. After flushing, a script command is run for the
     * members collected in the aggregate expression.
     */
    private void saveDataToOlap(final DynamicObject doc, final List<Map<String, String>> dimlist) {
        final EbBatchSave batchSave = EbOlapServiceHelper.getBatchSave();
        SaveCommandInfo saveCommandInfo = null;

        final long modelId = doc.getDynamicObject("model").getLong("id");
        final String cubeNumber = doc.getDynamicObject("model").getString("number");

        final IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        final List<Dimension> dimensions = cacheHelper.getDimensionList();
        // Dimension numbers are kept in cache order; the filters, the dims list and the checks for
        // index 12 onward all follow this order.
        final List<String> dimesnionNums = new ArrayList<>(dimensions.size());
        for (final Dimension dimension : dimensions) {
            dimesnionNums.add(dimension.getNumber());
        }
        List<IExpress> expresses = null;
        try {
            final AggregateExpr expr = new AggregateExpr();
            for (final Map<String, String> map : dimlist) {
                final BgData bgData = new BgData(modelId);
                for (final Map.Entry<String, String> entry : map.entrySet()) {
                    if (entry.getKey() != null
                            && !entry.getKey().equals(FacTabFieldDefEnum.FIELD_MONEY.getField())) {
                        bgData.setMember(entry.getKey(), entry.getValue());
                    }
                }
                // The batch save is opened lazily on the first map, with all model dimensions and
                // the money measure, so nothing is opened for an empty list.
                if (saveCommandInfo == null) {
                    saveCommandInfo = new SaveCommandInfo();
                    saveCommandInfo.addDimensions(cacheHelper.getModelobj().getDimensionNums());
                    saveCommandInfo.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
                    batchSave.open(((DynamicObject) doc.get("model")).getString("number"),
                            saveCommandInfo);
                }
                final SelectCommandInfo commandInfo = new SelectCommandInfo();

                for (final String dimesnionNum : dimesnionNums) {
                    if (SysDimensionEnum.AuditTrail.getNumber().equals(dimesnionNum)) {
                        commandInfo.addFilter(SysDimensionEnum.AuditTrail.getNumber(),
                                new String[]{"BudgetOccupation"});
                    } else {
                        commandInfo.addFilter(dimesnionNum, new String[]{bgData.getMemberNumber(dimesnionNum)});
                    }
                }
                commandInfo.addDims(dimesnionNums.toArray(new String[0]));
                commandInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
                // The query command is already built at this point, but a map without adjustdata
                // is skipped before any query or save.
                if (map.get("adjustdata") == null) {
                    continue;
                }
                BigDecimal adjustData = new BigDecimal(map.get("adjustdata"));
                Map<String, Object> olapDatas = EbOlapServiceHelper.queryData(commandInfo, cubeNumber);
                // Cells are written only in this branch: one existing value and an adjustment that
                // is not positive.
                if (olapDatas.size() == 1 && adjustData.compareTo(BigDecimal.ZERO) <= 0) {

                    for (Map.Entry<String, Object> entry : olapDatas.entrySet()) {
                        if (entry.getValue() == null) {
                            continue;
                        }
                        final BigDecimal oldData = new BigDecimal(entry.getValue().toString());
                        // A negative existing value replaces the adjustment with old minus
                        // adjustment. For example, old -100 and adjustment -30 give -100 - (-30) =
                        // -70, so a negative result is saved with that amount.
                        if (oldData.compareTo(BigDecimal.ZERO) < 0) {
                            adjustData = oldData.subtract(adjustData);
                        }
                    }
                    bgData.setMember(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");
                    // A result of zero or more is queued with its value set to null, and a
                    // negative result is queued with the computed amount.
                    if (adjustData.compareTo(BigDecimal.ZERO) >= 0) {
                        bgData.setValue(null);
                        batchSave.add(dimesnionNums, bgData);
                    } else {
                        batchSave.add(dimesnionNums, bgData, adjustData);
                    }
                    // Every member of the queued cell is added to the expression, so the script
                    // covers each written cell.
                    for (final String dimNum : dimesnionNums) {
                        expr.addMembers(dimNum,
                                new HashSet<>(Collections.singletonList(bgData.getMemberNumber(dimNum))));
                    }
                }
            }
            batchSave.flush();
            expresses = new ArrayList<>();
            // ATTotal is added to the AuditTrail member set that the expression returns. When that
            // set is null, the new set is not stored back in the expression.
            Set<String> members = expr.getMembers().get(SysDimensionEnum.AuditTrail.getNumber());
            members = members == null ? new HashSet<>(10) : members;
            members.add("ATTotal");
            // The same handling applies to each dimension from index 12 onward: the dimension's
            // own number is added to whatever member set the expression returns for it.
            if (dimesnionNums.size() > 12) {
                for (int i = 12; i < dimesnionNums.size(); i++) {
                    Set<String> mems = expr.getMembers().get(dimesnionNums.get(i));
                    mems = mems == null ? new HashSet<>(10) : mems;
                    mems.add(dimesnionNums.get(i));
                }
            }
            expresses.add(expr);
            final ScriptCommand command = ScriptCommand.getIntance(OlapServiceHelper.getOlapConnection(cubeNumber));
            command.execute(modelId, expresses);
        } catch (final Exception e) {
            throw new KDBizException(ResManager.loadResFormat("olap保存失败%s", "AuditOp_3", "epm-eb-formplugin",
                    new Object[]{e.getMessage()}));
        } finally {
            batchSave.close();
        }
    }

    /**
     * 构建自定义维度参数信息
     */
    private static DynamicInfoCollection buildCustomDimInfo(final String modelId) {
        // Non-system dimensions of the model are read in dseq order. The order fixes which control
        // key each dimension receives.
        final DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension",
                "number,name,id,shortnumber",
                new QFBuilder().add("model", "=", Long.valueOf(modelId))
                        .add("issysdimension", "=", "0").toArray(),
                "dseq");
        final DynamicInfoCollection customdimInfo = new DynamicInfoCollection(
                ResManager.loadKDString(
                        "自定义维度信息-前端标识、编码、名称、id、默认不区分成员id、不区分成员编码",
                        "AuditOp_4", "epm-eb-opplugin", new Object[0]),
                // 页面标识 编码 简码 名称 dimId 不区分默认成员的id 不区分默认成员的number
                new String[]{"controlkey", "number", "shortNum", "name", "id", "defMemberId", "defMemberNum"});
        int seq = 1;
        for (final DynamicObject customDim : dims) {
            final String name = customDim.getString("name");
            final String number = customDim.getString("number");
            final String id = customDim.getString("id");
            final String shortNum = customDim.getString("shortnumber");
            // Control keys are numbered from 1 in query order, so the second custom dimension gets
            // adjcustomdim2. The two default-member slots start as null.
            customdimInfo.addInfo(new Object[]{"adjcustomdim" + seq++, number, shortNum, name, id, null, null});
        }

        // Default members are looked up only when custom dimensions exist. A member counts as
        // default when it belongs to one of those dimensions, has membersource 1 and has a number
        // ending in None.
        if (!customdimInfo.isEmpty()) {
            final QFBuilder qb = new QFBuilder("dimension", "in", IDUtils.toLongs(customdimInfo.getAllValOfOneProp("id")));
            qb.add("membersource", "=", "1");
            qb.add("number", "like", "%None");
            final DynamicObjectCollection defMembers = QueryServiceHelper.query("epm_userdefinedmembertree",
                    "id,dimension,number", qb.toArray());
            DynamicInfoCollection.InfoObject infoOb = null;
            // If several members of one dimension match, the last one returned overwrites the
            // earlier defaults.
            for (final DynamicObject member : defMembers) {
                final String memberId = member.getString("id");
                final String dimensionId = member.getString("dimension");
                infoOb = customdimInfo.getInfoByOneProp("id", dimensionId);
                infoOb.setValueByPropName("defMemberId", memberId);
                infoOb.setValueByPropName("defMemberNum", member.getString("number"));
            }
        }
        return customdimInfo;
    }

    /**
     * Builds one map per row, chosen by the state argument, and returns balances for them. When
     * every map shares a single period kind (quarter, half year or month), one query runs with
     * that type. Otherwise getAllIbCollection queries each kind separately.
     */
    private Collection<IBudgetBalance> queryBalance(final DynamicObject doc,
                                                    final DynamicInfoCollection dynamicInfoCollection,
                                                    final List<Map<String, String>> dimlist, final String state) {
        final Collection<String> type = new ArrayList<>();
        if (state != null) {
            getDimQueryList(dimlist, doc, dynamicInfoCollection);
        } else {
            getDimQueryListByEnd(dimlist, doc, dynamicInfoCollection);
        }
        if (!IsExitMixturePeriod(dimlist, type)) {
            return getAllIbCollection(dimlist, null, type,
                    ((DynamicObject) doc.get("model")).getLong("id"));
        } else {
            return queryBalanceBytype(null, dimlist, type,
                    ((DynamicObject) doc.get("model")).getLong("id"));
        }
    }

    /**
     * Splits the maps by Period prefix: Q_ goes to quarter, HF_ to half year and M_ to month. A
     * map with any other period is dropped. For each non-empty group the shared type collection
     * gets that group's setting type, the balance is queried, and the collection is cleared, so
     * each query sees exactly one type.
     */
    private static Collection<IBudgetBalance> getAllIbCollection(final List<Map<String, String>> dimlist,
                                                                 final IDataModel dataModel,
                                                                 final Collection<String> type, final Long modelid) {
        final Collection<IBudgetBalance> cl = new ArrayList<>();
        final List<Map<String, String>> qlist = new ArrayList<>();
        final List<Map<String, String>> hlist = new ArrayList<>();
        final List<Map<String, String>> mlist = new ArrayList<>();
        for (int k = 0; k < dimlist.size(); k++) {
            for (final String key : dimlist.get(k).keySet()) {
                if (key.equals("Period") && dimlist.get(k).get(key).startsWith("Q_")) {
                    qlist.add(dimlist.get(k));
                } else if (key.equals("Period") && dimlist.get(k).get(key).startsWith("HF_")) {
                    hlist.add(dimlist.get(k));
                } else if (key.equals("Period") && dimlist.get(k).get(key).startsWith("M_")) {
                    mlist.add(dimlist.get(k));
                }
            }
        }
        if (qlist.size() != 0) {
            type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
            final Collection<IBudgetBalance> budgetBalances = queryBalanceBytype(dataModel, qlist, type, modelid);
            cl.addAll(budgetBalances);
            type.clear();
        }
        if (hlist.size() != 0) {
            type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            final Collection<IBudgetBalance> budgetBalances = queryBalanceBytype(dataModel, hlist, type, modelid);
            cl.addAll(budgetBalances);
            type.clear();
        }
        if (mlist.size() != 0) {
            type.add(BgControlSettingTypeEnum.MONTH.getNumber());
            final Collection<IBudgetBalance> budgetBalances = queryBalanceBytype(dataModel, mlist, type, modelid);
            cl.addAll(budgetBalances);
            type.clear();
        }
        return cl;
    }

    /**
     * Queries balances with the caller's flag set to true. The model id comes from the data model
     * when one is given, otherwise from modelid. Any failure is rethrown as a KDBizException with
     * the same message.
     */
    private static Collection<IBudgetBalance> queryBalanceBytype(final IDataModel dataModel,
                                                                 final List<Map<String, String>> dimlist,
                                                                 final Collection<String> type, final Long modelid) {
        final BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        Collection<IBudgetBalance> iBudgetBalances = null;
        try {
            if (dataModel == null) {
                iBudgetBalances = bgControlCaller.queryBalance(modelid, dimlist, type, true);
            } else {
                iBudgetBalances = bgControlCaller.queryBalance(
                        Long.valueOf(((DynamicObject) dataModel.getValue("model")).getLong("id")),
                        dimlist, type, true);
            }

        } catch (final Exception e) {
            throw new KDBizException(e.getMessage());
        }
        return iBudgetBalances;
    }

    /**
     * Counts Q_, HF_ and M_ periods across all maps. Returns true and adds that setting type only
     * when exactly one kind is present. For example, two Q_ maps and one M_ map return false and
     * add nothing, and so does a list with none of the three.
     */
    private static boolean IsExitMixturePeriod(final List<Map<String, String>> dimlist,
                                               final Collection<String> type) {
        int i = 0;
        int j = 0;
        int z = 0;
        for (final Map<String, String> map : dimlist) {
            for (final Map.Entry<String, String> entry : map.entrySet()) {
                if (entry.getKey() != null && entry.getKey().equals("Period")) {
                    if (entry.getValue().startsWith("Q_")) {
                        i++;
                    } else if (entry.getValue().startsWith("HF_")) {
                        j++;
                    } else if (entry.getValue().startsWith("M_")) {
                        z++;
                    }
                }
            }
        }
        if (i != 0 && j == 0 && z == 0) {
            type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
        } else if (i == 0 && j != 0 && z == 0) {
            type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
        } else if (i == 0 && j == 0 && z != 0) {
            type.add(BgControlSettingTypeEnum.MONTH.getNumber());
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds one map for each pair of an entry row and a period from the header's multperiod. Two
     * rows and three periods give six maps. Every header member goes into each map, and custom
     * members are read with the full adj control key.
     */
    private void getDimQueryList(final List<Map<String, String>> dimlist, final DynamicObject doc,
                                 final DynamicInfoCollection dynamicInfoCollection) {
        final DynamicObjectCollection priod = (DynamicObjectCollection) doc.get("multperiod");
        final DynamicObjectCollection entryEntity = doc.getDynamicObjectCollection(ENTRYENTITY);
        for (final DynamicObject entryDynamicObject : entryEntity) {
            final String entryNumber = ((DynamicObject) entryDynamicObject.get("adjentity")).getString("number");
            final String accountNumber = ((DynamicObject) entryDynamicObject.get("adjaccount")).getString("number");
            for (final DynamicObject dynamicObject : priod) {
                final Map<String, String> dimMap = new HashMap<>();
                dimMap.put(SysDimensionEnum.Period.getNumber(), dynamicObject.getString("fbasedataid.number"));
                final String datatypeNumber = ((DynamicObject) doc.get("datatype")).getString("number");
                dimMap.put(SysDimensionEnum.DataType.getNumber(), datatypeNumber);
                final String versionNumber = ((DynamicObject) doc.get("version")).getString("number");
                dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                final String yearNumber = ((DynamicObject) doc.get("year")).getString("number");
                dimMap.put(SysDimensionEnum.Year.getNumber(), yearNumber);
                final String currencyNumber = ((DynamicObject) doc.get("currency")).getString("number");
                dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                final String changetypeNumber = ((DynamicObject) doc.get("changetype"))
                        .getString("number");
                dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changetypeNumber);
                dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
                dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                if (!dynamicInfoCollection.isEmpty()) {
                    for (final DynamicInfoCollection.InfoObject in : dynamicInfoCollection.getValues()) {
                        dimMap.put((String) in.getValueByPropName("number"),
                                ((DynamicObject) entryDynamicObject.get((String) in.getValueByPropName("controlkey")))
                                        .getString("number"));
                    }
                }
                dimlist.add(dimMap);
            }

        }
    }

    /**
     * Builds one map per detail row, with its own period plus the header members. An empty custom
     * dimension is filled with the dimension's short number followed by None, so every map holds a
     * member for each configured custom dimension.
     */
    private void getDimQueryListByEnd(final List<Map<String, String>> dimlist, final DynamicObject doc,
                                      final DynamicInfoCollection dynamicInfoCollection) {
        final DynamicObjectCollection entryEntity = doc.getDynamicObjectCollection(ADJENTRYENTITY);
        for (final DynamicObject entryDynamicObject : entryEntity) {
            final Map<String, String> dimMap = new HashMap<>();
            final String entryNumber = ((DynamicObject) entryDynamicObject.get("entity"))
                    .getString("number");
            final String accountNumber = ((DynamicObject) entryDynamicObject.get("account"))
                    .getString("number");
            dimMap.put(SysDimensionEnum.Period.getNumber(),
                    ((DynamicObject) entryDynamicObject.get("period")).getString("number"));
            final String datatypeNumber = ((DynamicObject) doc.get("datatype")).getString("number");
            dimMap.put(SysDimensionEnum.DataType.getNumber(), datatypeNumber);
            final String versionNumber = ((DynamicObject) doc.get("version")).getString("number");
            dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
            final String yearNumber = ((DynamicObject) doc.get("year")).getString("number");
            dimMap.put(SysDimensionEnum.Year.getNumber(), yearNumber);
            final String currencyNumber = ((DynamicObject) doc.get("currency")).getString("number");
            dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
            final String changetypeNumber = ((DynamicObject) doc.get("changetype"))
                    .getString("number");
            dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changetypeNumber);
            dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
            dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
            if (!dynamicInfoCollection.isEmpty()) {
                for (final DynamicInfoCollection.InfoObject in : dynamicInfoCollection.getValues()) {
                    String controlkey = (String) in.getValueByPropName("controlkey");
                    controlkey = controlkey.substring(3, controlkey.length());
                    if (((DynamicObject) entryDynamicObject.get(controlkey)) != null) {
                        dimMap.put((String) in.getValueByPropName("number"),
                                ((DynamicObject) entryDynamicObject.get(controlkey)).getString("number"));
                    } else {
                        dimMap.put((String) in.getValueByPropName("number"),
                                (String) in.getValueByPropName("shortNum") + "None");
                    }

                }
            }

            dimlist.add(dimMap);

        }
    }


    /**
     * Turns each detail row into a CompareDataPojo with its period, entity, account, final and
     * adjust amounts, and the header members. Scenario, process, audit trail and internal company
     * get the fixed members that addDim later copies into the maps.
     */
    private void getFinalDataByPeriodAndOrgByEnd(final DynamicObject doc,
                                                 final DynamicInfoCollection dynamicInfoCollection,
                                                 final List<CompareDataPojo> rowData) {
        final DynamicObjectCollection entryEntity = doc.getDynamicObjectCollection(ADJENTRYENTITY);
        final String versionNumber = ((DynamicObject) doc.get("version")).getString("number");
        final String yearNumber = ((DynamicObject) doc.get("year")).getString("number");
        final String currencyNumber = ((DynamicObject) doc.get("currency")).getString("number");
        final String datatypeNumber = ((DynamicObject) doc.get("datatype")).getString("number");
        final String changetypeNumber = ((DynamicObject) doc.get("changetype"))
                .getString("number");
        int row = 0;
        for (int i = 0; i < entryEntity.size(); i++) {
            final DynamicObject entry = entryEntity.get(i);
            final String orgNumber = ((DynamicObject) entry.get("entity")).getString("number");
            final String accountNumber = ((DynamicObject) entry.get("account")).getString("number");
            final String periodName = ((DynamicObject) entry.get("period")).getString("name");
            final String period = ((DynamicObject) entry.get("period")).getString("number");
            // The row number is the text before the first colon, so 3:abc gives row 3. A sign
            // without a colon keeps the previous row's number, starting from 0.
            final String ordersign = entry.getString("ordersign");
            if (ordersign.indexOf(":") != -1) {
                final String substring = ordersign.substring(0, ordersign.indexOf(":"));
                row = Integer.parseInt(substring);
            }
            final BigDecimal adjadjustdata = (BigDecimal) entry.get("adjustdata");
            final BigDecimal finaldata = (BigDecimal) entry.get("finaldata");
            final CompareDataPojo com = new CompareDataPojo(periodName, finaldata, adjadjustdata, orgNumber,
                    accountNumber, row);
            com.setPreiod(period);
            com.setRow(row);
            com.setCurrencyNumber(currencyNumber);
            com.setYearNumber(yearNumber);
            com.setVersionNumber(versionNumber);
            com.setChangetypeNumber(changetypeNumber);
            com.setDatatypeNumber(datatypeNumber);
            com.setScenarioNumber("NoScenario");
            com.setProcess("IRpt");
            com.setAuditTrailNumber("EntityInput");
            com.setInternalCompanyNumber("ICNone");
            // Keys drop the adj prefix, and empty members become short number plus None, matching
            // the maps from getDimQueryListByEnd so that dimlistSameComBycustom can compare them.
            final Map<String, String> CustomdimMap = new HashMap<>();
            if (dynamicInfoCollection != null && dynamicInfoCollection.getValues().size() != 0) {
                for (final DynamicInfoCollection.InfoObject in : dynamicInfoCollection.getValues()) {
                    String controlKey = (String) in.getValueByPropName("controlkey");
                    controlKey = controlKey.substring(3);
                    if (entry.get(controlKey) == null) {
                        CustomdimMap.put(controlKey, in.getValueByPropName("shortNum") + "None");
                    } else {
                        CustomdimMap.put(controlKey, ((DynamicObject) entry.get(controlKey)).getString("number"));
                    }

                }
                com.setCustomdimMap(CustomdimMap);
            }
            rowData.add(com);
        }
    }

    /**
     * 数据变化后
     */
    private void updateBillInfoAfterChange(final DynamicObject billObj) {
        // With no detail rows, the bill is not changed, saved or reset.
        if (finalDataByPeriodAndOrg.isEmpty()) {
            return;
        }

        // Narrows the search for other bills to the same model and the same header members,
        // compared by id.
        final QFBuilder qfBuilder = new QFBuilder();
        final List<String> billHeadKeys = Arrays.asList("DataType", "Version", "Year",
                "ChangeType", "Currency");
        // The order of these keys fixes the order of members in each composite key built by
        // selectAdjustData.
        final List<String> entryentityKeys = Arrays.asList("Period", "Entity", "Account",
                "customdim1", "customdim2",
                "customdim3", "customdim4",
                "customdim5", "customdim6");

        qfBuilder.add("model", "=", billObj.getLong("model.id"));
        for (final String dimKey : billHeadKeys) {
            qfBuilder.add(dimKey, "=", billObj.getLong(dimKey + ".id"));
        }

        final DynamicObjectCollection entityRows = billObj.getDynamicObjectCollection(ADJENTRYENTITY);
        final Map<String, Pair<Integer, BigDecimal>> allAdjustData = new HashMap<>();
        // The current bill seeds one key per distinct member combination, with its first row index
        // and zero. Other pending bills then add their adjustdata to the keys that already exist.
        selectAdjustData(entityRows, allAdjustData, dynamicInfoCollection.getAllValOfOneProp("controlkey"), false,
                entryentityKeys);
        selectOtherBillsAdjustData(qfBuilder, allAdjustData, entryentityKeys, billObj.getLong("id"));
        DynamicObject entityObj = null;
        Pair<Integer, BigDecimal> vals = null;
        int rowIndex = -1;
        CompareDataPojo rowPojo = null;
        for (final Object indexAndVal : allAdjustData.values()) {
            vals = (Pair<Integer, BigDecimal>) indexAndVal;
            rowIndex = vals.getKey();
            entityObj = entityRows.get(rowIndex);
            final BigDecimal budgetdata = entityObj.getBigDecimal("budgetdata");
            // The pojo at the same index belongs to the same detail row, since both lists follow
            // the detail order. Its final minus adjust amount is the row's base before adjustment.
            // For example, 50 from other bills plus 1200 - 200 gives 1050.
            rowPojo = finalDataByPeriodAndOrg.get(rowIndex);
            if (rowPojo != null) {
                vals.setValue(
                        vals.getValue().add(rowPojo.getFinaldata().subtract(rowPojo.getAdjustdata())));
            }
            // Only a changed total is written: budgetdata becomes the total and finaldata becomes
            // adjustdata plus the total, so 1050 and 200 give 1250.
            if (budgetdata.compareTo(vals.getValue()) != 0) {
                final BigDecimal adjustdata = entityObj.getBigDecimal("adjustdata");
                entityObj.set("finaldata", adjustdata.add(vals.getValue()));
                entityObj.set("budgetdata", vals.getValue());
            }
        }
        // The status returns to the saved state before the bill is persisted.
        billObj.set("billstatus", AdjustBillStateEnum.SAVE.getShortNumber());

        SaveServiceHelper.save(new DynamicObject[]{billObj});
        // 调整单保存后，将明细的提交值清零
        final String entityNumber = billObj.getDataEntityType().getName();
        // Submitted values are cleared directly in the detail table, only for these two entity
        // types and only after the save.
        if ("eb_adjustbill".equals(entityNumber) || "eb_adjpstbill".equals(entityNumber)) {
            DB.execute(BgBaseConstant.epm, "update t_eb_adjdetail set fsubmitvalue = 0 where fid = ?",
                    new Object[]{billObj.getLong("id")});
        }
    }

    /**
     * Loads bills of type eb_adjustbill whose status is submitted, auditing or not passed and
     * whose header matches. The filter is added to the caller's builder. Each bill's detail rows
     * are summed into existing keys, and the bill with curBillId is skipped so that its own rows
     * are not counted twice.
     */
    private void selectOtherBillsAdjustData(final QFBuilder qb,
                                            final Map<String, Pair<Integer, BigDecimal>> allAdjustData,
                                            final List<String> entryentityKeys, final Long curBillId) {
        Map<Object, DynamicObject> objs = null;
        Iterator<DynamicObject> iterator = null;
        qb.add("billstatus", "in",
                new String[]{AdjustBillStateEnum.SUBMIT.getShortNumber(),
                        AdjustBillStateEnum.AUDITING.getShortNumber(),
                        AdjustBillStateEnum.NOPASS.getShortNumber()});
        objs = BusinessDataServiceHelper.loadFromCache("eb_adjustbill", qb.toArray());
        iterator = objs.values().iterator();
        final List<Object> customDimKeys = dynamicInfoCollection.getAllValOfOneProp("controlkey");
        DynamicObject billObj = null;
        while (iterator.hasNext()) {
            billObj = iterator.next();
            if (curBillId == null || !curBillId.equals(billObj.getLong("id"))) {
                selectAdjustData(billObj.getDynamicObjectCollection(ADJENTRYENTITY), allAdjustData, customDimKeys, true, entryentityKeys);
            }
        }
    }

    /**
     * 查询分录数据
     */
    private void selectAdjustData(final DynamicObjectCollection entityObjs,
                                  final Map<String, Pair<Integer, BigDecimal>> allAdjustData,
                                  final List<Object> customDimKeys, final boolean isSelect,
                                  final List<String> entryentityKeys) {
        DynamicObject F7Val = null;
        BigDecimal adjustData = null;
        Pair<Integer, BigDecimal> val = null;
        String membNum = null;
        String membNumStr = null;
        int index = -1;
        final StringBuilder sb = new StringBuilder();
        rows:
        for (final DynamicObject entityObj : entityObjs) {
            // The index is raised before any skip, so it always matches the row's position in the
            // collection, which updateBillInfoAfterChange uses to find the row.
            index++;
            for (String key : entryentityKeys) {
                if (!key.startsWith("customdim")) {
                    F7Val = entityObj.getDynamicObject(key);
                    // 基础维度成员为空时跳过该行
                    if (F7Val == null) {
                        continue rows;
                    }
                    membNum = F7Val.getString("number");
                } else if (customDimKeys.contains("adj" + key)) {
                    F7Val = entityObj.getDynamicObject(key);
                    key = ("adj" + key);
                    if (F7Val == null) {
                        membNum = (String) dynamicInfoCollection.getValOfOnePropByAnotherProp("defMemberNum", "controlkey",
                                key);
                    } else {
                        membNum = F7Val.getString("number");
                    }
                } else {
                    break;
                }
                sb.append(membNum);
                sb.append("!!");
            }
            // The last two characters removed are the trailing !! separator.
            membNumStr = sb.substring(0, sb.length() - 2);
            val = allAdjustData.get(membNumStr);
            // A key seen before gains this row's nonzero adjustdata, which holds even within the
            // current bill. A new key is stored only when seeding the current bill, and other
            // bills never add keys.
            if (val != null) {
                adjustData = entityObj.getBigDecimal("adjustdata");
                if (adjustData.compareTo(BigDecimal.ZERO) != 0) {
                    val.setValue(val.getValue().add(adjustData));
                }
            } else if (!isSelect) {
                allAdjustData.put(membNumStr, new Pair<>(index, new BigDecimal(0L)));
            }
            sb.setLength(0);
        }
    }

    /**
     * 数据库锁实现:
     * <p>
     * 先将一个唯一标识Id新增到表中, 再更新这个Id对应的记录;
     */
    private static void dbLock() {
        final DBRoute eb = DBRoute.of("epm");
        // The insert runs only when no row with this id exists, so repeated calls never duplicate
        // the record.
        DB.execute(eb,
                "insert into t_eb_transaction (fid, fcount)  select a.fid, a.fcount FROM  (select fid, fcount from t_eb_transaction UNION select ?, 0 from t_eb_transaction) as a  where a.fid not in (select fid from t_eb_transaction)",
                new Object[]{8888L});
        DB.execute(eb, "update t_eb_transaction set fcount = fcount + 1 where fid = ?", new Object[]{8888L});
    }

    /**
     * Returns the retry message for the audit/control lock type and the generic lock-failure
     * message for any other type.
     */
    private static String getLockErrorMessage(final String lockType) {
        return "audit/control".equals(lockType)
                ? ResManager.loadKDString("预算调整单失败，请稍后尝试", "AuditOp_5", "epm-eb-opplugin",
                new Object[0])
                : ResManager.loadKDString("预算调整单申请锁失败", "AuditOp_6", "epm-eb-opplugin",
                new Object[0]);
    }

}
