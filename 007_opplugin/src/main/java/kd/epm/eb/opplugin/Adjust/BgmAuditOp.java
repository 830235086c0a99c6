/*
 * Approves budget adjustment bills: once a status check passes, it applies each detail row's
 * adjustment to the OLAP cube, recomputes the adjusted and pre-adjustment amounts on the bill and
 * marks the bill as passed. beforeExecuteOperationTransaction cancels the operation when
 * AdjustHelper.verifyBillStatus rejects the bills. endOperationTransaction takes a distributed
 * lock and a database row lock, then calls adjust once per bill. adjust builds one CompareDataPojo
 * and one dimension-member map per detail row and may query budget balances; it then runs
 * IsSuperPassBudgetValidator.bgmIsAdjustment and reads current cube amounts to get the final
 * amounts. After that it fills the member maps with amounts, saves the bill, writes the maps to
 * OLAP as increments and starts rule chains. The steps share per-bill instance fields and the
 * static adjustValueMap, submitValueMap and adjustCheckFlag, so they rely on running in this order
 * within one adjust call.
 */
package kd.epm.eb.opplugin.Adjust;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * One instance holds the state of the bill being approved in instance fields, which adjust
 * overwrites at its start. queryBalanceByType is static and reads the static adjust maps and flag
 * instead of any instance state.
 */
public class BgmAuditOp extends AbstractOperationServicePlugIn {

    protected static final Log log = LogFactory.getLog(BgmAuditOp.class);

    /**
     * Key of the detail entry collection. Every row-level read and the field list in
     * onPreparePropertys go through it. Row positions in this collection are the indices stored as
     * rowIndex and used by createCells.
     */
    private static final String ADJENTRYENTITY = "adjdetailentity";

    /**
     * Holds one CompareDataPojo per detail row, in entry order, with rowIndex equal to the row
     * position. calculateFMoney replaces each finaldata and addDim reads adjustdata.
     * updateBillInfoAfterChange writes both back to the rows by rowIndex.
     */
    private List<CompareDataPojo> finalDataByPeriodAndOrg;

    /**
     * Custom-dimension descriptors for the bill's model and business model, rebuilt for each bill.
     * Each entry is read through the props controlkey, number and shortnumber. The text of
     * controlkey after its first three characters is the detail field key, and number is the key
     * used in the member maps.
     */
    private DynamicInfoCollection customDimInfoList;

    /**
     * Member maps for the cube write, one per detail row in entry order, because adjust builds
     * them with checkFlag false so no row is skipped. createCells reads them by the same row index
     * that saveDataToOlap uses, so their order and count must stay aligned with the entry rows.
     */
    private List<Map<String, String>> dimList;

    /**
     * Static. adjust builds it from the rows with a nonzero adjustment, and it reaches the balance
     * query only while adjustCheckFlag is true.
     */
    private static Map<String, BigDecimal> adjustValueMap;

    /**
     * Built by the same call as adjustValueMap, with the tag submitValue instead of adjustValue,
     * over the same nonzero rows.
     */
    private static Map<String, BigDecimal> submitValueMap;

    /**
     * Member maps for the balance query. They cover only rows whose adjustdata is not zero, each
     * with a billNumber entry, plus summary-member copies when custom dimensions exist;
     * queryBalance deduplicates them.
     */
    private List<Map<String, String>> checkBalance;

    /**
     * Static switch that makes queryBalanceByType use the overloads taking adjustValueMap and
     * submitValueMap. adjust sets it to true before any balance query, and nothing in this class
     * sets it back to false.
     */
    private static Boolean adjustCheckFlag = false;

    /**
     * Per-instance stats logger named adjustAudio; adjust adds a begin entry to it for each bill
     * it processes.
     */
    private LogStats logStats = new LogStats("adjustAudio");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Lists the header and detail fields that the later events read from the bill, so that the
        // loaded entities carry them. A field read by adjust or its helpers but missing here may
        // not be loaded.
        List<String> fieldKeys = e.getFieldKeys();
        // 主表
        fieldKeys.add("model");
        fieldKeys.add("version");
        fieldKeys.add("changetype");
        fieldKeys.add("currency");
        fieldKeys.add("budgetperiods");
        fieldKeys.add("bizmodel");
        // 子表
        fieldKeys.add(ADJENTRYENTITY + "." + "entity");

        // Per-row dimension members. The account decides the dataset through
        // AdjustHelper.getDatasetId. customdim1 to customdim50 are the detail field keys that
        // controlkey values point to once their three-character prefix is cut.
        fieldKeys.add(ADJENTRYENTITY + "." + "account");
        fieldKeys.add(ADJENTRYENTITY + "." + "metric");

        fieldKeys.add(ADJENTRYENTITY + "." + "customdim1");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim2");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim3");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim4");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim5");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim6");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim7");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim8");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim9");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim10");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim11");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim12");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim13");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim14");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim15");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim16");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim17");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim18");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim19");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim20");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim21");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim22");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim23");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim24");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim25");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim26");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim27");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim28");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim29");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim30");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim31");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim32");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim33");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim34");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim35");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim36");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim37");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim38");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim39");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim40");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim41");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim42");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim43");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim44");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim45");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim46");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim47");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim48");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim49");
        fieldKeys.add(ADJENTRYENTITY + "." + "customdim50");
        // Amount fields. adjustdata is the change; finaldata and budgetdata are rewritten by
        // updateBillInfoAfterChange. budgetbalance is filled only when the balance display
        // parameter is on.
        fieldKeys.add(ADJENTRYENTITY + "." + "groupnum");
        fieldKeys.add(ADJENTRYENTITY + "." + "budgetbalance");
        fieldKeys.add(ADJENTRYENTITY + "." + "budgetdata");
        fieldKeys.add(ADJENTRYENTITY + "." + "adjustdata");
        fieldKeys.add(ADJENTRYENTITY + "." + "finaldata");
        fieldKeys.add(ADJENTRYENTITY + "." + "adjexplain");
        fieldKeys.add(ADJENTRYENTITY + "." + "budgetperiod");

        // ordersign supplies the number before its first colon as the CompareDataPojo row, and
        // submitvalue feeds submitValueMap.
        fieldKeys.add(ADJENTRYENTITY + "." + "ordersign");
        fieldKeys.add(ADJENTRYENTITY + "." + "submitvalue");
        // queryBalance, getDimQueryListByEnd, getFinalDataByPeriodAndOrgByEnd and calculateFMoney
        // fall back to the adjust bill type when billtype is null. adjust and
        // updateBillInfoAfterChange pass it on as read.
        fieldKeys.add("datatype");
        fieldKeys.add("billtype");
        fieldKeys.add("applier");
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        //通过审批之前的校验
        DynamicObject[] dataEntities = e.getDataEntities();
        // A false result sets cancel on the event for the whole batch; no per-bill filtering
        // happens here.
        if (!AdjustHelper.verifyBillStatus(dataEntities)) {
            e.setCancel(true);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // All approval work (locks, cube writes, bill save) runs inside lock, which lets only one
        // approval proceed at a time.
        lock(dataEntities);
    }

    /**
     * 加分布式锁和数据库锁后执行审批通过的调整逻辑
     *
     * @param dataEntities
     */
    private void lock(DynamicObject[] dataEntities) {
        // Used only to choose the failure message in getLockErrorMessage. The distributed lock key
        // below is a separate literal, so changing this string changes the message, not the lock.
        String lock = "audit/control";
        if (StringUtils.isEmpty(lock)) {
            throw new KDBizException("error lock key.");
        }
        // 构造锁
        DLock load = DLock.create("eb/audit/control/9999");
        try {
            // 获取锁
            if (!load.tryLock(5000L)) {
                throw new KDBizException(getLockErrorMessage(lock));
            }
            // Any failure in the database lock or in adjust, including a KDBizException thrown
            // inside adjust, is logged and rethrown as a new KDBizException. Its text is the
            // original message after the prefix audit failed:, so callers see one exception type.
            try {
                // Runs before adjust. The counter-row update in dbLock holds its row lock until
                // the surrounding database transaction ends, if one is open, so approvals are also
                // ordered at database level.
                dbLock();
                this.adjust(dataEntities);
            } catch (Exception ex) {
                log.info("[OverallBudgetAuditOp] audit error: {}", ex);
                throw new KDBizException("audit failed:" + ex.getMessage());
            }
        } finally {
            load.unlock();
        }
    }

    /**
     * 通过审批之后
     */
    public void adjust(DynamicObject[] dataEntities) {
        // A null or empty array stops the approval with a message saying the fetched dynamic
        // objects are empty. The check also covers adjust being called directly rather than
        // through lock.
        if (dataEntities == null || dataEntities.length <= 0) {
            throw new KDBizException(ResManager.loadKDString("获取到的动态对象为空", "OverallBudgetAuditOp_0", "epm-eb-opplugin", new Object[0]));
        }
        // Each recursive call rebuilds customDimInfoList, dimList, checkBalance and
        // finalDataByPeriodAndOrg and replaces the static maps. This keeps one bill's rows out of
        // the next bill's balance query and cube write.
        if (dataEntities.length > 1) {
            for (DynamicObject dataEntity : dataEntities) {
                adjust(new DynamicObject[]{dataEntity});
            }
            return;
        }
        //加日志
        logStats.add("begin endOperationTransaction", true);
        // Each call processes a single bill; a batch is split into one call per bill above.
        DynamicObject doc = dataEntities[0];
        String billNo = doc.getString("billno");
        log.info("[OverallBudgetAuditOp] adjust==>start, billNo={}", billNo);
        // Both model and bizmodel must be set. A missing one fails here with a
        // NullPointerException, which lock turns into the audit failed error.
        Long modelId = doc.getDynamicObject("model").getLong("id");
        Long bizModelId = doc.getDynamicObject("bizmodel").getLong("id");
        customDimInfoList = AdjustHelper.buildCustomDimInfo(modelId, bizModelId);

        // Fresh lists are needed because getDimQueryListByEnd only appends. Reusing the previous
        // bill's list would make createCells read another bill's maps.
        dimList = new ArrayList<>();
        checkBalance = new ArrayList<>();
        // Builds the pojos from the stored row values. finaldata here is the value saved on the
        // bill, and calculateFMoney replaces it later.
        finalDataByPeriodAndOrg = getFinalDataByPeriodAndOrgByEnd(doc, customDimInfoList);

        // compareTo is used instead of equals so that scaled zeros count as zero. Rows with
        // adjustdata 0, 0.00, 150 and -20 leave two rows, 150 and -20, and only these rows feed
        // the adjust and submit maps.
        List<CompareDataPojo> checkByPeriodAndOrg = new ArrayList<>(finalDataByPeriodAndOrg.size());
        for (CompareDataPojo com : finalDataByPeriodAndOrg) {
            if (com.getAdjustdata().compareTo(BigDecimal.ZERO) != 0) {
                checkByPeriodAndOrg.add(com);
            }
        }
        // checkFlag false keeps every row, uses each row's actual custom members and adds no
        // billNumber. The result is the maps that addDim completes and createCells turns into
        // cells.
        getDimQueryListByEnd(doc, customDimInfoList, dimList, false, false);
        String formType = doc.getString("billtype");
        // Both maps come from the nonzero rows only; BudgetAdjustCheckUtils builds their keys from
        // the pojos and the bill type.
        adjustValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg, "adjustValue", formType);
        submitValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg, "submitValue", formType);
        // Set before queryBalance so that every balance query for this bill passes the two maps
        // built just above.
        adjustCheckFlag = true;

        // 余额预算结果
        Collection<IBudgetBalance> checkIBudgetBalances = new ArrayList<>(16);
        // 校验单据关联关系“预算联查”和“预算占用”参数
        if (BudgetAdjustCheckUtils.checkAuditTrailParamRelation(modelId, formType)) {
            // queryBalance also fills checkBalance. When the parameter check returns false, the
            // collection stays empty and the validator gets no balances.
            checkIBudgetBalances = queryBalance(customDimInfoList, doc);
        }
        // The validator receives the full row list, not only the nonzero rows. Its
        // adjustDataIsZero later decides in addDim which rows get an amount in the cube maps.
        IsSuperPassBudgetValidator isSuperPassBudgetValidator = new IsSuperPassBudgetValidator(customDimInfoList, finalDataByPeriodAndOrg, checkIBudgetBalances);
        isSuperPassBudgetValidator.bgmIsAdjustment();

        // 计算预算 = 调整值 + olap数据
        calculateFMoney(doc, customDimInfoList);

        // calculateFMoney has already replaced each finaldata with the cube amount plus the
        // adjustment. addDim then puts only adjustdata into the maps because the cube write is
        // incremental.
        addDim(finalDataByPeriodAndOrg, customDimInfoList, isSuperPassBudgetValidator);

        //更新保存单据数据
        updateBillInfoAfterChange(doc);

        // updateBillInfoAfterChange runs before saveDataToOlap, so its cube reads for actual
        // amounts and balances see the values from before this bill's write. It also resets the
        // audit-trail members in dimList that queryBudgetBalance changed, before they are written.
        log.info("[OverallBudgetAuditOp] adjust==>dimList={}, billNo={}", dimList.toString(), billNo);
        //保存olap数据
        saveDataToOlap(doc);
        log.info("[OverallBudgetAuditOp] adjust==>end, billNo={}", billNo);
        return;
    }

    /**
     * No validators are added here; the only check before the transaction is the bill status check
     * in beforeExecuteOperationTransaction.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    /**
     * 构造dimList
     */
    public void addDim(List<CompareDataPojo> finalDataByPeriodAndOrg, DynamicInfoCollection dynamicInfoCollection, IsSuperPassBudgetValidator isSuperPassBudgetValidator) {
        // Matches every dimList map against every row, so the cost is maps times rows. A map
        // matched by no row gets no FMONEY entry, and createCells later skips it. When several
        // rows match one map, the last row's values win.
        List<DynamicInfoCollection.InfoObject> values = dynamicInfoCollection.getValues();
        for (Map<String, String> map : dimList) {
            //字段：组织、科目、指标、期间、版本、变动类型、币种
            for (CompareDataPojo com : finalDataByPeriodAndOrg) {
                // Computed first, so rows that adjustDataIsZero rejects skip the other comparisons
                // through short-circuit evaluation.
                boolean judge = isSuperPassBudgetValidator.adjustDataIsZero(com);
                // The map side always has these keys because getDimQueryListByEnd puts them for
                // every row, so equals is called on non-null values. The period is compared by
                // number, which the pojo holds through setPreiod.
                boolean flag = judge && dimlistSameComBycustom(com, map, values) && map.get(SysDimensionEnum.Account.getNumber()).equals(com.getAccountNumber()) && map.get(SysDimensionEnum.Entity.getNumber()).equals(com.getOrgnumber())
                        && map.get(SysDimensionEnum.Metric.getNumber()).equals(com.getMetricNumber())
                        && map.get(SysDimensionEnum.BudgetPeriod.getNumber()).equals(com.getPreiod())
                        && map.get(SysDimensionEnum.Version.getNumber()).equals(com.getVersionNumber())
                        && map.get(SysDimensionEnum.ChangeType.getNumber()).equals(com.getChangetypeNumber()) && map.get(SysDimensionEnum.Currency.getNumber()).equals(com.getCurrencyNumber());
                if (flag) {
                    // 表单关联关系：预算联查
                    map.put(SysDimensionEnum.AuditTrail.getNumber(), com.getAuditTrailNumber());
                    // The map already holds ICNone for datasets with an internal company. This
                    // replaces it only when the row has a value, and
                    // getFinalDataByPeriodAndOrgByEnd sets that value to the same ICNone under the
                    // same condition.
                    if (StringUtils.isNotEmpty(com.getInternalCompanyNumber())) {
                        map.put(SysDimensionEnum.InternalCompany.getNumber(), com.getInternalCompanyNumber());
                    }
                    // Stored as text because the map is String to String; createCells looks this
                    // entry up under the literal FMONEY and turns it back into a BigDecimal with
                    // ConvertUtils.toDecimal.
                    map.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), String.valueOf(com.getAdjustdata()));
                }

            }

        }
    }

    /**
     * Returns true when every custom dimension for which the row has a member carries the same
     * member in the map; a row whose customdimMap is null matches any map. Example: controlkey
     * adjcustomdim3 gives the field key customdim3. If the row holds m1 there and the map holds m1
     * under that dimension's number, the loop goes on; otherwise the method returns false.
     */
    public boolean dimlistSameComBycustom(CompareDataPojo com, Map<String, String> map, List<DynamicInfoCollection.InfoObject> values) {
        Map<String, String> customdimMap = com.getCustomdimMap();
        if (customdimMap == null) {
            return true;
        }
        //拿每个自定义维度的成员跟维度组合中的成员进行比较
        for (DynamicInfoCollection.InfoObject in : values) {

            String controlkey = (String) in.getValueByPropName("controlkey");
            // Assumes controlkey has at least three characters; a shorter or null value throws and
            // fails the whole approval.
            controlkey = controlkey.substring(3);
            String customMember = customdimMap.get(controlkey);
            // Dimensions listed for the model but not for this row's dataset have no entry in
            // customdimMap, so they are skipped rather than counted as a mismatch.
            if (StringUtils.isEmpty(customMember)) {
                continue;
            }
            // A map without this dimension number returns null, which never equals the non-empty
            // row member, so the row counts as not matching.
            if (!customdimMap.get(controlkey).equals(map.get(in.getValueByPropName("number")))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据要获取的维度获取对应的成员
     *
     * @param dimMap
     * @param dimNums
     * @return
     */
    public String[] copyNumbers(Map<String, Object> dimMap, String[] dimNums) {
        // The result length is the map size without the FMONEY entry. Members are filled in
        // dimNums order, and only for dimensions present in the map. Example: the map {Entity=E1,
        // Account=A1, FMONEY=5} with dimNums [Account, Entity, Metric] gives [A1, E1]. Map keys
        // missing from dimNums leave trailing nulls.
        int length = dimMap.size();
        if (dimMap.get("FMONEY") != null) {
            length--;
        }
        String[] cellMeta = new String[length];
        int index = 0;
        for (String dimNum : dimNums) {
            if (dimMap.get(dimNum) != null) {
                cellMeta[index++] = dimMap.get(dimNum).toString();
            }
        }
        return cellMeta;
    }


    /**
     * Turns the dimList map at rowNum into a one-element BGCell list. Every entry except FMONEY
     * becomes a member, and FMONEY becomes the value. Returns null when addDim gave the row no
     * amount.
     */
    public List<BGCell> createCells(String[] dimensionNums, int rowNum) {
        Map<String, String> dimMap = dimList.get(rowNum);
        Object fmoney = dimMap.get("FMONEY");
        if (fmoney == null) {
            return null;
        }
        BigDecimal value = ConvertUtils.toDecimal(dimMap.get("FMONEY"));
        List<BGCell> cells = new LinkedList<>();
        Map<String, String> memberMap = Maps.newHashMap();
        // Copies into a new map so the cell leaves out the amount entry and later changes to
        // dimList do not reach the cell.
        dimMap.forEach((k, v) -> {
            if ("FMONEY".equals(k)) return;
            memberMap.put(k, v);
        });
        BGCell bgCell = new BGCell(memberMap, value);
        cells.add(bgCell);
        return cells;
    }

    /**
     * 保存olap数据
     *
     * @param doc
     */
    public void saveDataToOlap(DynamicObject doc) {
        // The model cache helper is fetched once per call and also passed to the occupation update
        // at the end.
        long modelId = doc.getDynamicObject("model").getLong("id");
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        DynamicObjectCollection entryEntity = doc.getDynamicObjectCollection(ADJENTRYENTITY);
        Map<Long, List<BGCell>> changeCellMap = new HashMap<>(entryEntity.size());
        // Writes row by row. The entry index i picks both the detail row for the dataset and the
        // dimList map, which relies on dimList being built in entry order.
        for (int i = 0; i < entryEntity.size(); i++) {
            Long accountId = entryEntity.get(i).getLong("account.id");
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            String[] dimensionNums = cacheHelper.getDimensionNums(datasetId);
            List<BGCell> cellValues = createCells(dimensionNums, i);
            if (cellValues != null) {
                log.info("[OverallBudgetAuditOp] saveDataToOlap==>datasetId={}, cellValues={}", datasetId, JSONUtils.toString(cellValues));
                // A fresh context is set before each save so that OlapContext tags the following
                // write with OlapDataAuditEventEnum.Adjust.
                SaveDataContext context = new SaveDataContext(OlapDataAuditEventEnum.Adjust);
                OlapContext.setSaveDataContext(context);
                //保存时不校验权限和数据锁，按增量写入
                OlapWriteOption olapWriteOption = new OlapWriteOption();
                olapWriteOption.setValidPerm(false);
                olapWriteOption.setValidDataLock(false);
                // Increment mode adds FMONEY to the stored cell instead of replacing it: a stored
                // 1000 with FMONEY 150 becomes 1150. This is why addDim writes adjustdata and not
                // finaldata.
                olapWriteOption.setIncrement(true);
                List<BGCell> changedCells = OlapCommService.getInstance().save(new SaveRequest(modelId, datasetId, cellValues), olapWriteOption);
                // Groups the changed cells by dataset so that each dataset's rule chain runs once
                // with all of its changed cells from this bill.
                List<BGCell> bgCells = changeCellMap.computeIfAbsent(datasetId, v -> Lists.newArrayList());
                bgCells.addAll(changedCells);
                changeCellMap.put(datasetId, bgCells);
            }
        }
        //触发规则计算
        for (Map.Entry<Long, List<BGCell>> entry : changeCellMap.entrySet()) {
            Long datasetId = entry.getKey();
            List<BGCell> changedCells = entry.getValue();
            // A dataset whose saves reported no changed cells starts no rule chain.
            if (changedCells == null || changedCells.isEmpty()) {
                continue;
            }
            log.info("[OverallBudgetAuditOp] saveDataToOlap==>datasetId={}, bgm audit save cells:{}", datasetId, changedCells.size());
            // The trace id is read on the calling thread and set inside the task, so the pooled
            // rule run logs under the same trace. The task runs asynchronously; this method does
            // not wait for it, and a failure inside it does not reach the approval.
            String traceId = RequestContext.getOrCreate().getTraceId();
            EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> {
                RequestContext.getOrCreate().setTraceId(traceId);
                RuleExecutionService.getInstance().executeRuleChain(null,
                        datasetId, modelId, changedCells, RuleExecuteTypeEnum.ADJUST.getType());
            });
        }
        // 更新占用
        AdjustHelper.saveOccupationData2Olap(doc, cacheHelper, false);
    }

    /*
     *调用预算余额接口,获取余额金额（传过去的维度：组织、科目、指标、期间、版本、变动类型、币种等）
     * */
    public Collection<IBudgetBalance> queryBalance(DynamicInfoCollection customDimInfoList, DynamicObject doc) {
        // Looks up balances for the rows with a nonzero adjustment and fills checkBalance as a
        // side effect. It chooses between one query and per-period-kind queries based on what
        // IsExitMixturePeriod finds in dimList.
        Long modelId = doc.getDynamicObject("model").getLong("id");
        Long bizModelId = doc.getDynamicObject("bizmodel").getLong("id");
        String formType = doc.getString("billtype");
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        // The value from getAuditTrailShow replaces the audit-trail member that
        // getDimQueryListByEnd put in the maps, so balances are asked for under this value rather
        // than the stored one.
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        // Starts empty. IsExitMixturePeriod adds the single period kind, while getAllIbCollection
        // adds and clears one kind per group.
        Collection<String> type = new ArrayList<>();
        boolean total = false;
        // First pass: nonzero rows with their actual custom members.
        getDimQueryListByEnd(doc, customDimInfoList, checkBalance, true, total);
        // 存在自定义维度时，再按自定义维度汇总成员查一遍
        if (BudgetAdjustCheckUtils.checkCustomDimExist(modelId, bizModelId)) {
            // Second pass: each custom dimension is set to its own dimension number, so a
            // dimension numbered D gets the member D in these maps.
            getDimQueryListByEnd(doc, customDimInfoList, checkBalance, true, true);
        }

        // distinct uses HashMap equality, so identical maps collapse. Two nonzero rows that differ
        // only in custom members leave two first-pass maps but one second-pass map.
        checkBalance = checkBalance.stream().distinct().collect(Collectors.toList());
        // IsExitMixturePeriod inspects dimList, which holds every row including zero-adjustment
        // ones, while the query itself uses checkBalance.
        if (!(IsExitMixturePeriod(type))) {
            return getAllIbCollection(null, type, ((DynamicObject) doc.get("model")).getLong("id"), auditTrail);
        }
        // Single period kind: one query over all maps, with that kind in type and the business
        // model id. The per-kind path passes null for the business model instead.
        List<Map<String, String>> tempList = new ArrayList<>(checkBalance.size());
        for (Map<String, String> map : checkBalance) {
            // Every map from getDimQueryListByEnd has this key, so each map gets the
            // getAuditTrailShow value before being copied.
            if (map.containsKey(SysDimensionEnum.AuditTrail.getNumber())) {
                map.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            }
            tempList.add(getStringMap(map));
        }
        return queryBalanceByType(null, tempList, type, ((DynamicObject) doc.get("model")).getLong("id"), ((DynamicObject) doc.get("bizmodel")).getLong("id"));
    }

    /**
     * Splits checkBalance by period number. Text containing .Q goes to quarters, else .HF to
     * half-years, else .M to months; a period matching none is left out of every query. Each group
     * is queried with only its kind in type, and type is cleared afterwards so the next group
     * starts clean. Results are concatenated in quarter, half-year, month order.
     */
    public Collection<IBudgetBalance> getAllIbCollection(IDataModel dataModel, Collection<String> type, Long modelId, String auditTrail) {
        Collection<IBudgetBalance> cl = new ArrayList<>();
        List<Map<String, String>> qlist = new ArrayList<>();
        List<Map<String, String>> hlist = new ArrayList<>();
        List<Map<String, String>> mlist = new ArrayList<>();
        for (Map<String, String> map : checkBalance) {
            if (map.containsKey(SysDimensionEnum.AuditTrail.getNumber())) {
                map.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            }
            String bperiod = map.get("BudgetPeriod");
            if (bperiod.contains(".Q")) {
                qlist.add(getStringMap(map));
            } else if (bperiod.contains(".HF")) {
                hlist.add(getStringMap(map));
            } else if (bperiod.contains(".M")) {
                mlist.add(getStringMap(map));
            }
        }
        if (qlist.size() != 0) {
            type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceByType(dataModel, qlist, type, modelId, null);
            cl.addAll(budgetBalances);
            type.clear();
        }
        if (hlist.size() != 0) {
            type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceByType(dataModel, hlist, type, modelId, null);

            cl.addAll(budgetBalances);
            type.clear();
        }
        if (mlist.size() != 0) {
            type.add(BgControlSettingTypeEnum.MONTH.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceByType(dataModel, mlist, type, modelId, null);
            cl.addAll(budgetBalances);
            type.clear();
        }
        return cl;
    }

    /**
     * Copies the entries into a new HashMap, so the balance call gets maps separate from the ones
     * kept in checkBalance.
     */
    public Map<String, String> getStringMap(Map<String, String> map) {
        Map<String, String> stringMap = new HashMap<>(16);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            stringMap.put(entry.getKey(), entry.getValue());
        }
        return stringMap;
    }

    /**
     * Static, so it reads the static adjustCheckFlag and maps rather than anything of the calling
     * instance. With no data model the modelId argument is used; otherwise the model id is read
     * from the data model. Every caller in this class passes null. The four branches differ only
     * in where the model id comes from and in whether the adjust and submit maps are passed.
     */
    public static Collection<IBudgetBalance> queryBalanceByType(IDataModel dataModel, List<Map<String, String>> tempDimList, Collection<String> type, Long modelId, Long bussModelId) {
        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        try {
            Collection<IBudgetBalance> iBudgetBalances;
            if (dataModel == null) {
                if (adjustCheckFlag) {
                    iBudgetBalances = bgControlCaller.queryBalance(modelId, tempDimList, type, true, bussModelId, adjustValueMap, submitValueMap);
                } else {
                    iBudgetBalances = bgControlCaller.queryBalance(modelId, tempDimList, type, true, bussModelId);
                }
            } else {
                if (adjustCheckFlag) {
                    iBudgetBalances = bgControlCaller.queryBalance(((DynamicObject) dataModel.getValue("model")).getLong("id"), tempDimList, type, true, bussModelId, adjustValueMap, submitValueMap);
                } else {
                    iBudgetBalances = bgControlCaller.queryBalance(((DynamicObject) dataModel.getValue("model")).getLong("id"), tempDimList, type, true, bussModelId);
                }
            }
            return iBudgetBalances;
        } catch (Exception e) {
            // Any failure, checked or not, becomes a KDBizException that carries only the original
            // message.
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * 判断期间是否为单一类型（季度、半年或月），是则将该类型放入type并返回true，混合期间返回false
     *
     * @return
     */

    public boolean IsExitMixturePeriod(Collection<String> type) {
        //fb108830.Q1  1bd3e5c3.HF1
        int i = 0;//quarter
        int j = 0;//halfyear
        int z = 0;//month
        // Counts dimList period members by kind; each value is counted once, checked as quarter,
        // then half-year (.H), then month. Example: P.Q1 and P.Q2 give i=2 and add QUARTER. P.Q1
        // with P.M3 is mixed and returns false with type unchanged. An empty dimList also returns
        // false.
        for (Map<String, String> map : dimList) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if ("BudgetPeriod".equals(entry.getKey())) {
                    String value = entry.getValue();
                    if (value.indexOf(".Q") >= 0) {
                        i++;
                    } else if (value.indexOf(".H") >= 0) {
                        j++;
                    } else if (value.indexOf(".M") >= 0) {
                        z++;
                    }
                }
            }
        }
        if (i != 0 && j == 0 && z == 0) {
            type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
            return true;
        } else if (i == 0 && j != 0 && z == 0) {
            type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            return true;
        } else if (i == 0 && j == 0 && z != 0) {
            type.add(BgControlSettingTypeEnum.MONTH.getNumber());
            return true;
        }
        return false;
    }

    /**
     * 按单据分录构造维度成员组合，放入dimList
     *
     * @param doc
     * @param dynamicInfoCollection
     * @return void
     */
    public void getDimQueryListByEnd(DynamicObject doc, DynamicInfoCollection dynamicInfoCollection, List<Map<String, String>> dimList, boolean checkFlag, boolean customTotalFlag) {
        // Appends one map per detail row to the list passed in, which hides the dimList field of
        // the same name. checkFlag skips rows whose adjustdata compares equal to zero (a null
        // adjustdata is kept) and adds a billNumber entry. customTotalFlag has an effect only
        // together with checkFlag.
        Long modelId = doc.getDynamicObject("model").getLong("id");
        String formType = doc.getString("billtype");
        String billNumber = doc.getString("billno");
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        // Computed once per bill and put in every map. Later steps overwrite it in place with the
        // getAuditTrailShow value and then set it back.
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        DynamicObjectCollection entryEntity = doc.getDynamicObjectCollection(ADJENTRYENTITY);
        for (DynamicObject entryDynamicObject : entryEntity) {
            if (checkFlag) {
                BigDecimal adjustValue = entryDynamicObject.getBigDecimal("adjustdata");
                if (adjustValue != null && adjustValue.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
            }
            Long accountId = entryDynamicObject.getLong("account.id");
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            // Custom dimensions are taken per row because each account's dataset can carry a
            // different set.
            DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(dynamicInfoCollection, modelId, datasetId);
            Map<String, String> dimMap = new HashMap<>(16);
            DynamicObject entityObj = (DynamicObject) entryDynamicObject.get("entity");
            String entityNumber = entityObj.getString("number");
            dimMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);

            DynamicObject accountObj = (DynamicObject) entryDynamicObject.get("account");
            String accountNumber = accountObj.getString("number");
            dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
            DynamicObject period1 = (DynamicObject) entryDynamicObject.get("budgetperiod");
            String periodNumber = period1.getString("number");
            dimMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
            // Data type, version, currency and change type come from the bill header, so every
            // row's map repeats them.
            DynamicObject datatype = (DynamicObject) doc.get("datatype");
            String datatypeNumber = datatype.getString("number");
            dimMap.put(SysDimensionEnum.DataType.getNumber(), datatypeNumber);
            DynamicObject dytion = (DynamicObject) doc.get("version");
            String versionNumber = dytion.getString("number");
            dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
            DynamicObject dchangetype = (DynamicObject) doc.get("changetype");
            DynamicObject dCurr = (DynamicObject) doc.get("currency");
            String currencyNumber = dCurr.getString("number");
            dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
            String changetypeNumber = dchangetype.getString("number");
            dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changetypeNumber);
            DynamicObject metric = (DynamicObject) entryDynamicObject.get("metric");
            String metricNumber = metric.getString("number");
            dimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
            dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            // Datasets with an internal company dimension get the fixed member ICNone; addDim may
            // overwrite it from the matching row.
            if (AdjustHelper.isHasInternalCompany(modelId, datasetId)) {
                dimMap.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
            }

            if (!rowCustomDims.isEmpty()) {
                for (DynamicInfoCollection.InfoObject in : rowCustomDims.getValues()) {
                    // Summary mode: the member is the dimension's own number.
                    if (checkFlag && customTotalFlag) {
                        dimMap.put(((String) in.getValueByPropName("number")), ((String) in.getValueByPropName("number")));
                    } else {
                        // Otherwise the detail field named by controlkey, without its
                        // three-character prefix, holds the member. An empty field gives
                        // shortnumber followed by None; for example, shortnumber CD gives CDNone.
                        String controlkey = (String) in.getValueByPropName("controlkey");
                        controlkey = controlkey.substring(3);
                        if (entryDynamicObject.get(controlkey) != null) {
                            DynamicObject object = (DynamicObject) entryDynamicObject.get(controlkey);
                            dimMap.put(((String) in.getValueByPropName("number")), object.getString("number"));
                        } else {
                            String number = (String) in.getValueByPropName("shortnumber");
                            dimMap.put(((String) in.getValueByPropName("number")), number + "None");
                        }
                    }
                }
            }
            // Added only to balance maps. The cube-write maps built with checkFlag false carry no
            // billNumber, so createCells never turns it into a member.
            if (checkFlag) {
                dimMap.put("billNumber", billNumber);
            }
            // Rows skipped by checkFlag leave no map, so positions in a list built with checkFlag
            // do not match entry rows.
            dimList.add(dimMap);
        }
    }

    /**
     * 按单据分录构造比较数据
     *
     * @param doc
     * @param dynamicInfoCollection
     * @return java.util.List<kd.epm.eb.common.dao.adjust.CompareDataPojo>
     */
    public List<CompareDataPojo> getFinalDataByPeriodAndOrgByEnd(DynamicObject doc, DynamicInfoCollection dynamicInfoCollection) {
        // Builds one pojo per detail row with its members and amounts, and with rowIndex set to
        // the row position, which later steps use to write back into the same row.
        List<CompareDataPojo> rowData = new ArrayList<>(16);
        DynamicObjectCollection entryEntity = doc.getDynamicObjectCollection(ADJENTRYENTITY);
        // 版本
        DynamicObject dytion = (DynamicObject) doc.get("version");
        String versionNumber = dytion.getString("number");
        // 币种
        DynamicObject dCurr = (DynamicObject) doc.get("currency");
        String currencyNumber = dCurr.getString("number");
        //源数据类型
        DynamicObject datatype = (DynamicObject) doc.get("datatype");
        String datatypeNumber = datatype.getString("number");
        //变动类型
        DynamicObject dchangetype = (DynamicObject) doc.get("changetype");
        String changetypeNumber = dchangetype.getString("number");
        //模型、业务模型
        Long modelId = doc.getDynamicObject("model").getLong("id");
        Long bizModelId = doc.getDynamicObject("bizmodel").getLong("id");

        String formType = doc.getString("billtype");

        String billNumber = doc.getString("billno");
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        // Declared outside the loop, so a row whose ordersign has no colon keeps the previous
        // row's value. Example: ordersign 3:x sets 3, and a following row with x also gets 3. Rows
        // before the first colon get 0.
        int row = 0;
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            Long accountId = entry.getLong("account.id");
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(dynamicInfoCollection, modelId, datasetId);

            DynamicObject orgObj = (DynamicObject) entry.get("entity");
            String orgNumber = orgObj.getString("number");
            //科目
            DynamicObject account = (DynamicObject) entry.get("account");
            String accountNumber = account.getString("number");

            //获取指标
            DynamicObject metric = (DynamicObject) entry.get("metric");
            String metricNumber = metric.getString("number");

            DynamicObject period = (DynamicObject) entry.get("budgetperiod");
            // The pojo constructor takes the period name, while setPreiod stores the number that
            // addDim and getDimKeys compare.
            String periodName = period.getString("name");
            DynamicObject period1 = (DynamicObject) entry.get("budgetperiod");
            String periodNumber = period1.getString("number");
            String ordersign = entry.getString("ordersign");
            // A null ordersign throws on indexOf, and a non-numeric prefix throws
            // NumberFormatException; both abort the approval.
            if (ordersign.indexOf(":") != -1) {
                String substring = ordersign.substring(0, ordersign.indexOf(":"));
                row = Integer.parseInt(substring);
            }
            BigDecimal adjadjustdata = (BigDecimal) entry.get("adjustdata");
            BigDecimal finaldata = (BigDecimal) entry.get("finaldata");
            //提交值
            BigDecimal submitValue = (BigDecimal) entry.get("submitvalue");
            CompareDataPojo com = new CompareDataPojo(periodName, finaldata, adjadjustdata, orgNumber, accountNumber, row);
            com.setSubmitValue(submitValue);
            com.setPreiod(periodNumber);
            com.setRowIndex(i);
            com.setCurrencyNumber(currencyNumber);
            com.setVersionNumber(versionNumber);
            com.setChangetypeNumber(changetypeNumber);
            com.setDatatypeNumber(datatypeNumber);
            // Uses getAuditTrail, the same value getDimQueryListByEnd puts in its maps, so addDim
            // writes the stored audit trail into the cube maps.
            com.setAuditTrailNumber(ControlParamsSettingUtil.getAuditTrail(modelId, formType, ModelUtil.isEbOrBgModel(modelId)));
            com.setMetricNumber(metricNumber);
            // Same condition as in getDimQueryListByEnd, so a row has an internal-company member
            // exactly when its map does.
            if (AdjustHelper.isHasInternalCompany(modelId, datasetId)) {
                com.setInternalCompanyNumber("ICNone");
            }
            Map<String, String> customdimMap = new HashMap<>(16);
            Map<String, String> customDimMemberMap = new HashMap<>(16);
            // customdimMap is keyed by detail field key, such as customdim3, and is what
            // dimlistSameComBycustom and getDimKeys read. customDimMemberMap is keyed by dimension
            // number. An empty field stores shortnumber plus None in both. Rows whose dataset has
            // no custom dimensions get neither map set.
            if (rowCustomDims != null && rowCustomDims.getValues().size() != 0) {
                for (DynamicInfoCollection.InfoObject in : rowCustomDims.getValues()) {
                    String controlkey = (String) in.getValueByPropName("controlkey");
                    String memberKey = (String) in.getValueByPropName("number");
                    controlkey = controlkey.substring(3);
                    if (entry.get(controlkey) == null) {
                        customdimMap.put(controlkey, (String) in.getValueByPropName("shortnumber") + "None");
                        customDimMemberMap.put(memberKey, (String) in.getValueByPropName("shortnumber") + "None");
                        continue;
                    }
                    customdimMap.put(controlkey, ((DynamicObject) entry.get(controlkey)).getString("number"));
                    customDimMemberMap.put(memberKey, ((DynamicObject) entry.get(controlkey)).getString("number"));
                }
                com.setCustomdimMap(customdimMap);
                com.setCustomdimMemberMap(customDimMemberMap);
            }
            com.setModel(modelId);
            com.setBizmodel(bizModelId);
            com.setBillNumber(billNumber);
            rowData.add(com);
        }
        return rowData;
    }

    /**
     * 回填预算余额、调整后数据，将单据置为审批通过后保存
     *
     * @param billObj
     */
    public void updateBillInfoAfterChange(DynamicObject billObj) {
        // An empty row list returns here, before the status change and save below, so such a bill
        // keeps its earlier status.
        if (finalDataByPeriodAndOrg.isEmpty()) {
            return;
        }
        DynamicObjectCollection entityRows = billObj.getDynamicObjectCollection(ADJENTRYENTITY);
        Long modelId = billObj.getDynamicObject("model").getLong("id");
        Long bizModelId = billObj.getDynamicObject("bizmodel").getLong("id");
        String formType = billObj.getString("billtype");
        // Needed to restore dimList's audit-trail member after queryBudgetBalance switches it to
        // the getAuditTrailShow value.
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        // isBGModel here differs from the isEbOrBgModel used for the audit trail; its result only
        // selects the parameter set for isShowBudgetBalance.
        boolean isEbParam = ModelUtil.isBGModel(modelId);
        boolean isShowBudgetBalance = ControlParamsSettingUtil.isShowBudgetBalance(modelId, formType, isEbParam);
        //判断是否配置了控制维度
        QFilter modelQF = new QFilter("model", "=", modelId);
        QFilter bizModelQF = new QFilter("businessmodel", "=", bizModelId);
        // A row in eb_bgmcontroldimension for this model and business model selects the
        // balance-service path. Without one, the balance is computed as the final amount minus the
        // cube amount.
        boolean exists = QueryServiceHelper.exists("eb_bgmcontroldimension", new QFilter[]{modelQF, bizModelQF});
        if (isShowBudgetBalance) {
            if (exists) {
                // Each returned balance is tested against every row, and every match sets the
                // row's budgetbalance. When several balances match one row the last one wins, and
                // a null balance is stored as zero.
                Collection<IBudgetBalance> budgetBalances = queryBudgetBalance(modelId, bizModelId, finalDataByPeriodAndOrg, formType);

                for (IBudgetBalance budgetBalance : budgetBalances) {
                    for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrg) {
                        if (AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, customDimInfoList)) {
                            BigDecimal balance = budgetBalance.getBalance();
                            log.info("[OverallBudgetAuditOp] row={}, budget balance==>{}", compareDataPojo.getRowIndex(), balance);
                            if (balance == null) {
                                balance = BigDecimal.ZERO;
                            }
                            DynamicObject entityObj = entityRows.get(compareDataPojo.getRowIndex());
                            entityObj.set("budgetbalance", balance);
                        }
                    }
                }
            } else {
                Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);
                //Map<行维度，Pair<行索引，实际数>>
                Map<String, Pair<Integer, BigDecimal>> rowDimActualDataMap = new HashMap<>(entityRows.size());
                // For each row, builds a key of dimension@member pairs joined by !!: period,
                // entity, account and metric, then each custom dimension of the row's dataset that
                // has a member. The key maps to the row index and a running total that starts at
                // zero.
                List<String> rowKeys = new ArrayList<>(entityRows.size());
                for (int i = 0; i < entityRows.size(); i++) {
                    DynamicObject billDetail = entityRows.get(i);
                    StringBuilder rowDimMembers = new StringBuilder();
                    String budgetPeriodNum = billDetail.getString("budgetperiod.number");
                    String entityNum = billDetail.getString("entity.number");
                    String accountNum = billDetail.getString("account.number");
                    String metricNum = billDetail.getString("metric.number");
                    rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(budgetPeriodNum).append("!!")
                            .append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNum).append("!!")
                            .append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNum).append("!!")
                            .append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNum);
                    Long accountId = billDetail.getLong("account.id");
                    Long datasetId = AdjustHelper.getDatasetId(accountId);
                    Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
                    for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
                        //自定义维度对应的字段key
                        String dimKey = customDimEntry.getKey();
                        //维度
                        Dimension customDim = customDimEntry.getValue();
                        DynamicObject customDimObj = (DynamicObject) billDetail.get(dimKey);
                        // Custom dimensions left empty on the row add nothing to the key, so the
                        // key only constrains the members the row sets.
                        if (customDimObj != null) {
                            rowDimMembers.append("!!").append(customDim.getNumber()).append("@").append(customDimObj.getString("number"));
                        }
                    }
                    // Rows with identical keys share one map entry: the later row's index replaces
                    // the earlier one, and both rows later read the same total through rowKeys.
                    rowDimActualDataMap.put(rowDimMembers.toString(), new Pair<>(i, new BigDecimal(0)));
                    rowKeys.add(rowDimMembers.toString());
                }
                // Reads cube amounts through AdjustHelper before saveDataToOlap writes this bill,
                // so the sums exclude this adjustment.
                Map<Map<String, String>, Object> olapData = AdjustHelper.queryBgmOlapData(billObj, true);

                for (Map.Entry<Map<String, String>, Object> olapEntry : olapData.entrySet()) {
                    Map<String, String> olapDimMemMap = olapEntry.getKey();
                    Object olapValue = olapEntry.getValue();
                    for (Map.Entry<String, Pair<Integer, BigDecimal>> rowEntry : rowDimActualDataMap.entrySet()) {
                        String rowDims = rowEntry.getKey();
                        // Every cube entry is compared with every row key, and each match adds the
                        // entry's value to that row's total. A row key matching several cube cells
                        // therefore sums them.
                        if (AdjustHelper.isSameDims(olapDimMemMap, rowDims)) {
                            Pair<Integer, BigDecimal> rowValue = rowDimActualDataMap.get(rowDims);
                            if (rowValue != null && olapValue != null) {
                                // 将olap数据累加各维度成员组合
                                if (olapValue instanceof Long) {
                                    // Only Long and BigDecimal values are added; values of any
                                    // other type are ignored.
                                    rowValue.setValue(rowValue.getValue().add(new BigDecimal((Long) olapValue)));
                                } else if (olapValue instanceof BigDecimal) {
                                    rowValue.setValue(rowValue.getValue().add((BigDecimal) olapValue));
                                }
                            }
                        }
                    }
                }

                Map<Long, BigDecimal> actualDataMap = new HashMap<>(16);
                for (int i = 0; i < entityRows.size(); i++) {
                    DynamicObject entityObj = entityRows.get(i);
                    // rowKeys holds one key per row in row order, and every key was put in the
                    // map, so get never returns null here.
                    BigDecimal actualData = rowDimActualDataMap.get(rowKeys.get(i)).getValue();
                    actualDataMap.put(entityObj.getLong("id"), actualData);
                }

                for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrg) {
                    BigDecimal finalData = compareDataPojo.getFinaldata();
                    DynamicObject entityObj = entityRows.get(compareDataPojo.getRowIndex());
                    BigDecimal actualData = actualDataMap.get(entityObj.getLong("id"));
                    // The balance is the final amount minus the actual amount: finaldata 1150 with
                    // a cube total of 300 gives 850.
                    entityObj.set("budgetbalance", finalData.subtract(actualData));
                }
            }
            //将审计轨迹设置为模型参数中该单据类型对应的值
            for (Map<String, String> map : dimList) {
                // Undoes the getAuditTrailShow value set by queryBudgetBalance so that
                // saveDataToOlap writes under the stored audit trail. This runs only when the
                // balance display parameter is on, which is the only case in which that change
                // happens.
                if (map.containsKey(SysDimensionEnum.AuditTrail.getNumber())) {
                    map.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                }
            }
        }
        // budgetdata is the amount before the adjustment: finaldata 1150 minus adjustdata 150
        // gives 1000.
        for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrg) {
            DynamicObject entityObj = entityRows.get(compareDataPojo.getRowIndex());
            BigDecimal finalData = compareDataPojo.getFinaldata();
            entityObj.set("finaldata", finalData);
            entityObj.set("budgetdata", finalData.subtract(compareDataPojo.getAdjustdata()));
        }
        //单据状态更新为通过审批
        billObj.set("billstatus", AdjustBillStateEnum.PASS.getShortNumber());
        // Clears the current handler together with the status change to PASS.
        billObj.set("handler", 0L);
        try {
            // Save errors are rethrown with only their message, and lock wraps them again with the
            // audit failed prefix.
            SaveServiceHelper.save(new DynamicObject[]{billObj});
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * Switches every dimList map to the getAuditTrailShow value, changing the shared maps in
     * place, and then queries balances. When AdjustHelper.isExitMixturePeriod returns false it
     * uses getBgmAllIbCollection; otherwise it uses queryBgmBalance with type as that call left
     * it.
     */
    private Collection<IBudgetBalance> queryBudgetBalance(Long modelId, Long bizModelId, List<CompareDataPojo> finalDataByPeriodAndOrg, String formType) {
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));

        for (Map<String, String> map : dimList) {
            if (map.containsKey(SysDimensionEnum.AuditTrail.getNumber())) {
                map.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            }
        }
        Collection<String> type = new ArrayList<>();
        if (!(AdjustHelper.isExitMixturePeriod(dimList, type))) {
            return AdjustHelper.getBgmAllIbCollection(modelId, bizModelId, dimList, type, finalDataByPeriodAndOrg, formType);
        }
        return AdjustHelper.queryBgmBalance(modelId, bizModelId, dimList, type, finalDataByPeriodAndOrg, formType);
    }

    /**
     * Orders approvals at database level through one counter row with a fixed id.
     */
    private static void dbLock() {
        DBRoute eb = DBRoute.of("epm");
        // The insert draws its rows from t_eb_transaction itself, unioned with the pair (id, 0),
        // and keeps only ids not yet in the table, so once the row exists it adds nothing.
        DB.execute(eb, "insert into t_eb_transaction (fid, fcount)  " +
                "select a.fid, a.fcount FROM  (select fid, fcount from t_eb_transaction UNION select ?, 0 from t_eb_transaction) as a  " +
                "where a.fid not in (select fid from t_eb_transaction)", new Object[]{Long.valueOf(8888L)});
        // Raising fcount on that row takes a row lock on it that concurrent approvals must wait
        // for.
        DB.execute(eb, "update t_eb_transaction set fcount = fcount + 1 where fid = ?", new Object[]{Long.valueOf(8888L)});
    }

    /**
     * 单据锁错误提示
     *
     * @param lockType
     * @return
     */
    private static String getLockErrorMessage(String lockType) {
        // Only the literal audit/control selects the first text, which asks the user to retry the
        // budget adjustment later. Any other key gets the text saying the lock request for the
        // adjustment bill failed. lock always passes audit/control.
        return ("audit/control").equals(lockType) ?
                ResManager.loadKDString("预算调整单失败，请稍后尝试", "BgmAuditOp_2", "epm-eb-opplugin", new Object[0])
                :
                ResManager.loadKDString("预算调整单申请锁失败", "BgmAuditOp_3", "epm-eb-opplugin", new Object[0]);
    }

    /**
     * 计算预算 = 调整值 + olap数据
     *
     * @param doc, customDimInfoList
     */
    private void calculateFMoney(DynamicObject doc, DynamicInfoCollection customDimInfoList) {
        //  先以调整值作为finaldata，查到olap数据后再累加
        for (CompareDataPojo com : finalDataByPeriodAndOrg) {
            // A row with no matching cube cell keeps this value, so an adjustment of 150 with
            // nothing in the cube gives a final amount of 150.
            com.setFinaldata(com.getAdjustdata());
        }
        //  模型id
        long modelId = doc.getDynamicObject("model").getLong("id");
        //  业务模型id
        long bizModelId = doc.getDynamicObject("bizmodel").getLong("id");

        // 单据类型
        String formType = doc.getString("billtype");
        // Falls back to the adjust bill type, as the other row builders do, so the audit-trail
        // filter matches the member that getDimQueryListByEnd uses.
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        //  源数据类型
        DynamicObject datatypeObj = (DynamicObject) doc.get("datatype");
        String dataTypeNumber = datatypeObj.getString("number");

        //  版本
        DynamicObject doVersionObj = (DynamicObject) doc.get("version");
        String versionNumber = doVersionObj.getString("number");

        //  变动类型
        DynamicObject doChangeTypeObj = (DynamicObject) doc.get("changetype");
        String changeTypeNumber = doChangeTypeObj.getString("number");

        //  币种
        DynamicObject doCurrencyObj = (DynamicObject) doc.get("currency");
        String currencyNumber = doCurrencyObj.getString("number");

        //  预算期间
        Set<String> periodNums = new HashSet<>(16);
        // The bill's budget periods become one filter, and results are grouped by period, so one
        // query per row combination covers every period. This is why the dedupe key below leaves
        // the period out.
        DynamicObjectCollection periodList = (DynamicObjectCollection) doc.get("budgetperiods");
        for (DynamicObject periodObj : periodList) {
            //  期间编码
            String periodNum = periodObj.getString("fbasedataid.number");
            periodNums.add(periodNum);
        }

        // A custom entry in this list takes part in a query only when the row's dataset has that
        // dimension and the row sets a member for it.
        List<String> dimKeyList = new ArrayList<>(Arrays.asList(
                //  组织、科目、指标
                "Entity", "Account", "Metric",
                //  自定义维度
                "customdim1", "customdim2", "customdim3", "customdim4", "customdim5", "customdim6", "customdim7", "customdim8", "customdim9", "customdim10",
                "customdim11", "customdim12", "customdim13", "customdim14", "customdim15", "customdim16", "customdim17", "customdim18", "customdim19", "customdim20",
                "customdim21", "customdim22", "customdim23", "customdim24", "customdim25", "customdim26", "customdim27", "customdim28", "customdim29", "customdim30",
                "customdim31", "customdim32", "customdim33", "customdim34", "customdim35", "customdim36", "customdim37", "customdim38", "customdim39", "customdim40",
                "customdim41", "customdim42", "customdim43", "customdim44", "customdim45", "customdim46", "customdim47", "customdim48", "customdim49", "customdim50"));

        OlapServiceCaller caller = new OlapServiceCaller();
        //  获取模型层维度集缓存信息
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        //  数据集
        Long datasetId = null;
        //  已处理的行的维度
        Set<String> rowDims = new HashSet<>(16);
        //  业务模型自定义维度
        Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);

        DynamicObjectCollection entryEntity = doc.getDynamicObjectCollection("adjdetailentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject rowObj = entryEntity.get(i);
            String entityNumber = ((DynamicObject) rowObj.get("entity")).getString("number");
            String accountNumber = ((DynamicObject) rowObj.get("account")).getString("number");
            String metricNumber = ((DynamicObject) rowObj.get("metric")).getString("number");
            //  行的系统维度信息
            Map<String, String> sysDimMap = new HashMap<>(3);
            sysDimMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
            sysDimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
            sysDimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);

            //  当前行的维度
            StringBuilder currRowDims = new StringBuilder();
            // The dedupe key is entity, account, metric and the row's custom members. A repeated
            // key would return the same cells, and the matching loop below already updates every
            // pojo with those members, whichever row they came from.
            currRowDims.append(entityNumber).append("!!").append(accountNumber).append("!!").append(metricNumber);

            //  根据科目查询数据集
            Long accountId = rowObj.getLong("account.id");
            // datasetId is reassigned for each row; the query, the dimension list and the custom
            // dimension map all follow the current row's dataset.
            datasetId = AdjustHelper.getDatasetId(accountId);
            //  行的自定义维度信息
            DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDimInfoList, modelId, datasetId);
            List<Object> customDimCtlKeys = rowCustomDims.getAllValOfOneProp("controlkey");
            if (customDimCtlKeys != null && customDimCtlKeys.size() > 0) {
                for (Object customDimKey : customDimCtlKeys) {
                    String dimKey = customDimKey.toString().substring(3);
                    // An empty custom field appends the text null, so rows that leave the same
                    // custom field empty still share one key.
                    String customDimVal = rowObj.getString(dimKey + ".number");
                    currRowDims.append("!!").append(customDimVal);
                }
            }
            //  如果该行的维度已处理过，则不再查询olap
            if (!rowDims.contains(currRowDims.toString())) {
                rowDims.add(currRowDims.toString());

                // Asks for one money measure, filtered by the bill-wide members and grouped by
                // period and by the row's system and custom dimensions.
                SelectCommandInfo selectCommandInfo = new SelectCommandInfo();
                //  度量
                selectCommandInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});

                //  审计轨迹
                selectCommandInfo.addFilter(SysDimensionEnum.AuditTrail.getNumber(), new String[]{ControlParamsSettingUtil.getAuditTrail(modelId, formType, ModelUtil.isEbOrBgModel(modelId))});
                //  数据类型
                selectCommandInfo.addFilter(SysDimensionEnum.DataType.getNumber(), new String[]{dataTypeNumber});
                //  版本
                selectCommandInfo.addFilter(SysDimensionEnum.Version.getNumber(), new String[]{versionNumber});
                //  变动类型
                selectCommandInfo.addFilter(SysDimensionEnum.ChangeType.getNumber(), new String[]{changeTypeNumber});
                //  币种
                selectCommandInfo.addFilter(SysDimensionEnum.Currency.getNumber(), new String[]{currencyNumber});
                //  预算期间
                selectCommandInfo.addFilter(SysDimensionEnum.BudgetPeriod.getNumber(), periodNums.toArray(new String[1]));
                //  预算期间按期间分组
                selectCommandInfo.addDims(new String[]{SysDimensionEnum.BudgetPeriod.getNumber()});

                //  按行的维度成员添加查询维度和过滤
                for (String dimKey : dimKeyList) {
                    if (dimKey.startsWith("customdim")) {
                        String customDimKey = "adj" + dimKey;
                        // Custom dimensions outside the row's dataset are skipped. The controlkey
                        // form is adj followed by the field key, for example adjcustomdim3.
                        if (!customDimCtlKeys.contains(customDimKey)) {
                            continue;
                        }
                        String customDimNum = rowObj.getString(dimKey + ".number");
                        if (StringUtils.isNotEmpty(customDimNum)) {
                            // The OLAP dimension name is the number of the descriptor whose
                            // controlkey matches. Custom dimensions with an empty row member are
                            // neither grouped nor filtered.
                            String customDimName = (String) rowCustomDims.getValOfOnePropByAnotherProp("number", "controlkey", customDimKey);
                            selectCommandInfo.addDims(new String[]{customDimName});
                            selectCommandInfo.addFilter(customDimName, new String[]{customDimNum});
                        }
                    } else {
                        // System dimensions always take the row's member, so the literals Entity,
                        // Account and Metric must equal the dimension numbers used as keys in
                        // sysDimMap.
                        selectCommandInfo.addDims(new String[]{dimKey});
                        selectCommandInfo.addFilter(dimKey, new String[]{sysDimMap.get(dimKey)});
                    }
                }

                Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
                IKDOlapRequest request = KDOlapRequestUtils.of(modelCacheHelper, modelId, bizModelId, datasetId, null, selectCommandInfo, null);
                request.getProperties().setPropertyValue("IGNORE_PERM_READ", KDValue.TRUE);

                List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
                List<IKDCell> result = ((IOlapServiceCaller) caller).get(request);
                for (IKDCell kdCell : result) {
                    Map<String, String> dimMemMap = new HashMap<>(16);
                    //  返回的维度成员数组，与数据集维度列表对应
                    String[] dimNumArr = kdCell.getMeta().getNumber();
                    for (int j = 0; j < dimensionList.size(); j++) {
                        Dimension dimension = dimensionList.get(j);
                        dimMemMap.put(dimension.getNumber(), dimNumArr[j]);
                    }

                    //  遍历单据行数据
                    for (CompareDataPojo com : finalDataByPeriodAndOrg) {
                        // Every pojo is checked against every cell, not only the current row's
                        // pojo. The key uses the current row's dataset custom dimensions for all
                        // pojos.
                        String dimKeys = getDimKeys(com, rowCustomDimMap);
                        if (AdjustHelper.isSameDims(dimMemMap, dimKeys)) {
                            log.info("[OverallBudgetAuditOp] calculateFMoney==>budget={}", JSONUtils.toString(kdCell.getValue()));
                            BigDecimal budget = kdCell.getValue().getDecimal();
                            //  数值为空时取字符串值
                            if (budget == null) {
                                // An empty string counts as zero; a non-numeric string makes new
                                // BigDecimal throw and aborts the approval.
                                String budgetStr = kdCell.getValue().getString();
                                if (StringUtils.isNotEmpty(budgetStr)) {
                                    budget = new BigDecimal(budgetStr);
                                } else {
                                    budget = BigDecimal.ZERO;
                                }
                            }
                            //  finalData = kdCell.getValue() + adjustdata
                            BigDecimal adjustData = com.getAdjustdata();
                            // finaldata is set, not accumulated: a cube value of 1000 plus an
                            // adjustment of 150 gives 1150. If several cells match one pojo, the
                            // last cell wins.
                            BigDecimal finalData = budget.add(adjustData);
                            com.setFinaldata(finalData);
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取维度key
     */
    private String getDimKeys(CompareDataPojo compareDataPojo, Map<String, Dimension> rowCustomDimMap) {
        // Builds the key that isSameDims compares with a cell's members: dimension@member pairs
        // joined by !!, with period, entity, account and metric first and custom pairs after.
        // Example with placeholders: period P1, entity E1, account A1, metric M1 and custom
        // dimension D holding m give the four system pairs, then !!D@m.
        StringBuffer dimKeys = new StringBuffer();

        String periodNumber = compareDataPojo.getPreiod();
        String entityNumber = compareDataPojo.getOrgnumber();
        String accountNumber = compareDataPojo.getAccountNumber();
        String metricNumber = compareDataPojo.getMetricNumber();
        dimKeys.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(periodNumber).append("!!")
                .append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber).append("!!")
                .append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber).append("!!")
                .append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber);
        Map<String, String> customDimMap = compareDataPojo.getCustomdimMap();
        //  Map<自定义维度字段, 成员number>
        if (customDimMap != null && customDimMap.size() > 0) {
            for (Map.Entry<String, String> entry : customDimMap.entrySet()) {
                String key = entry.getKey();

                // rowCustomDimMap is keyed by detail field key, like customdimMap. A custom field
                // with no dimension in the current dataset is left out of the key rather than
                // failing.
                Dimension customDimension = rowCustomDimMap.get(key);
                if (customDimension == null) {
                    continue;
                }
                String dimensionKey = customDimension.getNumber();
                dimKeys.append("!!").append(dimensionKey).append("@").append(entry.getValue());
            }
        }
        return dimKeys.toString();
    }
}
