/*
 * Completes the audit of budget adjustment bills and posts their amounts. After the operation
 * transaction, each bill is handled on its own under a distributed lock and a database row lock.
 * Its entry rows become dimension-member maps (dimlist) and comparison pojos, and balances are
 * queried through the budget control caller to check the adjustment and to compute final data.
 * Matching pojos then copy their amounts into the maps, the bill's budget, final and balance
 * fields are updated, it is set to passed and saved, and the maps are written incrementally to the
 * OLAP cube before an aggregate expression runs. The per-bill instance fields, the static
 * adjust/submit totals and the check flag are shared between these steps, and each balance query
 * rewrites the audit-trail member held in dimlist, so the call order in adjust must be kept.
 */
package kd.epm.eb.opplugin.Adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.business.expr.command.ScriptCommand;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.servicehelper.EbBatchSave;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * Operation service plugin whose hooks run around the audit operation: loading extra bill fields,
 * a status check before the transaction, and the posting once the transaction body has ended.
 */
public class AuditOp extends AbstractOperationServicePlugIn {

    protected final static Log log = LogFactory.getLog(AuditOp.class);
    /**
     * Key of the adjustment entry collection; the field paths in onPreparePropertys are prefixed
     * with it, and every helper reads the entry rows through it.
     */
    private final static String ADJENTRYENTITY = "adjdetailentity";

    /**
     * Custom-dimension descriptors for the model of the bill being posted. adjust rebuilds them
     * for each single bill, and the dimension-map, pojo, matching and update helpers read them.
     */
    private DynamicInfoCollection dynamicInfoCollection;
    /**
     * One map of dimension number to member number per entry row of the current bill.
     * queryBalance, queryBudgetBalance and updateBillInfoAfterChange rewrite its audit-trail
     * entries in place, addDim adds amounts to it, and saveDataToOlap writes it to the cube.
     */
    private List<Map<String, String>> dimlist;

    /**
     * Totals computed in adjust from the rows whose adjustment is nonzero. Because they are
     * static, every instance sees the values from the latest adjust. queryBalanceBytype passes
     * them to the balance query only while adjustCheckFlag is true.
     */
    private static Map<String, BigDecimal> adjustValueMap;
    private static Map<String, BigDecimal> submitValueMap;
    /**
     * Chooses which queryBalance overload queryBalanceBytype calls. checkAdjustBalance and
     * calculateFMoney assign it right before each query, so a query's mode is whatever was
     * assigned last.
     */
    private static Boolean adjustCheckFlag = false;

    /**
     * Collects timing marks under this label; adjust adds a mark at the start of each single-bill
     * run.
     */
    private LogStats logStats = new LogStats("adjustAudio");

    @SuppressWarnings("unchecked")
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {


        // Each key names a bill property to load. The entry keys let the helpers read entity,
        // account, period, six custom dimension fields and the amount columns from every entry
        // row.
        List<String> fieldKeys = e.getFieldKeys();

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
        fieldKeys.add(ADJENTRYENTITY + ".budgetbalance");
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

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // verifyBillStatus judges the whole batch at once, so a false result cancels the operation
        // for every bill before the transaction starts.
        DynamicObject[] dataEntities = e.getDataEntities();

        if (!AdjustHelper.verifyBillStatus(dataEntities)) {
            e.setCancel(true);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Posting is done here. lock wraps the whole batch in the distributed lock and the
        // database row lock.
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        lock(dataEntities);
    }

    /**
     * Takes a distributed lock with a fixed key, so audits using the same key post one after
     * another. Failing to get the lock throws the retry-later message. Any error during posting is
     * logged and rethrown as a KDBizException whose text starts with "audit failed:".
     */
    private void lock(DynamicObject[] dataEntities){
        if (StringUtils.isNotEmpty("audit/control")) {
            DLock lock = DLock.create("eb/audit/control/9999");
            try{
                // Waits at most 5000 ms. A false result means another holder kept the key for that
                // whole time.
                boolean b = lock.tryLock(5000L);
                if (b) {
                    try {
                        // dbLock runs before adjust, so its row update precedes every read and
                        // write made by the posting.
                        dbLock();
                        adjust(dataEntities);
                    } catch (Exception ex) {
                        log.info("[ExpenseBudgetAuditOp] audit error: {}", ex);
                        throw new KDBizException("audit failed:" + ex.getMessage());
                    }
                } else {
                    // For this key, getLockErrorMessage returns the AuditOp_5 retry-later text.
                    throw new KDBizException(getLockErrorMessage("audit/control"));
                }
            } finally {
                // Closing in finally releases the lock on success and on failure, and it also runs
                // when tryLock returned false.
                lock.close();
            }
        }else {
            throw new KDBizException("error lock key.");
        }
    }

    /**
     * Runs the posting for one bill; a batch is split into one call per bill. The order is: build
     * rows, check balances, work out final amounts, attach amounts to dimension maps, save the
     * bill, then write to OLAP.
     */
    private void adjust(DynamicObject[] dataEntities){
        // A batch of n bills becomes n recursive calls with one bill each, so dimlist and
        // dynamicInfoCollection describe only one bill at a time. The first bill that throws stops
        // the loop.
        if (dataEntities != null && dataEntities.length > 1) {
            for (DynamicObject dataEntity : dataEntities) {
                adjust(new DynamicObject[]{dataEntity});
            }
            return;
        }
        log.info("[ExpenseBudgetAuditOp] adjust start");
        // A null or empty array goes to the else branch and fails with the AuditOp_0 message.
        if (dataEntities != null && dataEntities.length > 0) {
            logStats.add("begin endOperationTransaction",true);
            DynamicObject doc  = dataEntities[0];
            dynamicInfoCollection = buildCustomDimInfo(((DynamicObject) doc.get("model")).getLong("id"));
            List<CompareDataPojo> finalDataByPeriodAndOrgShow = new ArrayList<>();
            List<CompareDataPojo> finalDataByPeriodAndOrg = new ArrayList<>();
            dimlist = new ArrayList<>();
            // The same entry rows are turned into two separate pojo lists. The first feeds the
            // balance check and the bill update. The second goes to calculateFMoney and addDim, so
            // whatever the validator does to its pojos does not reach the list used to update the
            // bill.
            getFinalDataByPeriodAndOrgByEnd(doc,dynamicInfoCollection, finalDataByPeriodAndOrgShow);
            getFinalDataByPeriodAndOrgByEnd(doc,dynamicInfoCollection, finalDataByPeriodAndOrg);
            // checkFlag false yields one map per entry row, with the row's own custom members.
            // addDim later attaches amounts to these maps, and saveDataToOlap writes them.
            getDimQueryListByEnd(dimlist, doc, dynamicInfoCollection,false,false);


            // Only rows with a nonzero adjustment feed the adjust and submit totals. For example,
            // rows with adjustdata 0, 150 and -50 leave two rows.
            List<CompareDataPojo> checkByPeriodAndOrg = new ArrayList<>(finalDataByPeriodAndOrgShow.size());

            for(CompareDataPojo com : finalDataByPeriodAndOrgShow) {
                if(com.getAdjustdata().compareTo(BigDecimal.ZERO) != 0) {
                    checkByPeriodAndOrg.add(com);
                }
            }
            String formType = doc.getString("billtype");

            // These static maps must be set before checkAdjustBalance, because its second balance
            // query reads them through queryBalanceBytype.
            adjustValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg, "adjustValue", formType);
            submitValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg, "submitValue", formType);

            // The balance check runs before final amounts are computed and before anything is
            // saved. If it throws, none of the steps below run.
            checkAdjustBalance(doc, finalDataByPeriodAndOrgShow);
            // calculateFMoney returns the validator it used, and addDim asks that validator, row
            // by row, whether a pojo qualifies through adjustDataIsZero.
            IsSuperPassBudgetValidator isSuperPassBudgetValidator =  calculateFMoney(doc,finalDataByPeriodAndOrg);
            addDim(dimlist, finalDataByPeriodAndOrg, dynamicInfoCollection, isSuperPassBudgetValidator);

            // The bill is saved before the OLAP write. When balance display is on,
            // updateBillInfoAfterChange also resets the audit-trail member in dimlist that
            // saveDataToOlap then writes with. A failure in either step is rethrown carrying only
            // its message.
            try{
                updateBillInfoAfterChange(doc, finalDataByPeriodAndOrgShow);
                log.info("[ExpenseBudgetAuditOp] adjust dimList={}", dimlist.toString());
                saveDataToOlap(doc, dimlist);
            }catch(Exception exception){
                throw new KDBizException(exception.getMessage());
            }

        }else{
            throw new KDBizException(ResManager.loadKDString("获取到的动态对象为空", "AuditOp_0",
                                                             "epm-eb-opplugin", new Object[0]));
        }
        log.info("[ExpenseBudgetAuditOp] adjust end");

    }


    /**
     * 校验调整后的预算余额
     *
     * @param billObj
     * @param finalDataByPeriodAndOrg
     */
    private void checkAdjustBalance(DynamicObject billObj, List<CompareDataPojo> finalDataByPeriodAndOrg) {

        Long modelId = billObj.getDynamicObject("model").getLong("id");
        String formType = billObj.getString("billtype");
        // A bill without a billtype is treated as the adjust bill type in every parameter lookup.
        if(formType == null){
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }

        // getAuditTrailShow gives the audit-trail member for the displayed balance. queryBalance
        // writes it into every dimlist map that has an audit-trail entry.
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));

        log.info("[OverallBudgetAuditOp] checkAdjustBalance==>auditTrail={}", auditTrail);

        // False selects the plain balance query for the full dimlist.
        adjustCheckFlag = false;

        Collection<IBudgetBalance> iBudgetBalances = queryBalance(billObj, dimlist, auditTrail);

        // True makes the next query also receive the adjust and submit totals. checkDimList holds
        // maps only for rows with a negative adjustment, and each of those maps carries
        // billNumber.
        adjustCheckFlag = true;
        List<Map<String, String>> checkDimList = new ArrayList<>(dimlist.size());
        getDimQueryListByEnd(checkDimList, billObj, dynamicInfoCollection,true,false);
        // When checkCustomDimExist holds, a second set of maps is appended in which each custom
        // dimension is set to the dimension's own number, so the negative rows are also checked at
        // custom-dimension total level. For example, two negative rows give four maps.
        if(BudgetAdjustCheckUtils.checkCustomDimExist(modelId, 0L)){
            getDimQueryListByEnd(checkDimList, billObj, dynamicInfoCollection,true,true);
        }

        // The list stays empty when checkAuditTrailParamRelation is false, and the validator then
        // gets no check balances.
        Collection<IBudgetBalance> checkIBudgetBalances = new ArrayList<>(finalDataByPeriodAndOrg.size());

        if(BudgetAdjustCheckUtils.checkAuditTrailParamRelation(modelId, formType)){
            checkIBudgetBalances = queryBalance(billObj, checkDimList, auditTrail);
        }
        // IsAdjustment receives the displayed rows, the balances for the full dimlist and the
        // check balances.
        IsSuperPassBudgetValidator isSuperPassBudgetValidator=new IsSuperPassBudgetValidator(dynamicInfoCollection,finalDataByPeriodAndOrg, iBudgetBalances, checkIBudgetBalances);
        isSuperPassBudgetValidator.IsAdjustment();

    }

    /**
     * Queries balances for dimlist in plain mode with the getAuditTrail member and runs
     * calculateFinalData on the given pojos; the returned validator is reused by addDim. Because
     * it runs after checkAdjustBalance, it overwrites the display audit trail left in dimlist with
     * getAuditTrail.
     */
    private IsSuperPassBudgetValidator calculateFMoney(DynamicObject billObj, List<CompareDataPojo> finalDataByPeriodAndOrg){
        Long modelId = billObj.getDynamicObject("model").getLong("id");
        String formType = billObj.getString("billtype");
        if(formType == null){
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }

        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, formType, ModelUtil.isEbOrBgModel(modelId));

        log.info("[OverallBudgetAuditOp] calculateFMoney==>auditTrail={}", auditTrail);

        adjustCheckFlag = false;

        Collection<IBudgetBalance> iBudgetBalances = queryBalance(billObj, dimlist, auditTrail);
        // This validator is built without check balances, and only calculateFinalData is run on
        // it.
        IsSuperPassBudgetValidator isSuperPassBudgetValidator=new IsSuperPassBudgetValidator(dynamicInfoCollection,finalDataByPeriodAndOrg, iBudgetBalances);
        isSuperPassBudgetValidator.calculateFinalData();

        return isSuperPassBudgetValidator;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        DynamicObject[] dynamicObjects = e.getDataEntities();

    }

    /**
     * Attaches amounts to the dimension maps. A pojo matches a map when the validator's
     * adjustDataIsZero accepts the pojo and the custom members, account, entity, period, version,
     * year and currency all agree. On a match the map gets the pojo's scenario, process, audit
     * trail and internal company, plus its adjustdata under both "adjustdata" and the money field.
     * Maps without a match get no money value and are skipped by saveDataToOlap. When several
     * pojos match one map, the last one in the list wins.
     */
    private void addDim(List<Map<String,String>> dimlist,List<CompareDataPojo> finalDataByPeriodAndOrg,
                        DynamicInfoCollection dynamicInfoCollection,IsSuperPassBudgetValidator isSuperPassBudgetValidator) {
        List<DynamicInfoCollection.InfoObject> values = dynamicInfoCollection.getValues();


        for (Map<String, String> map : dimlist) {
            for (CompareDataPojo com : finalDataByPeriodAndOrg) {
                if (isSuperPassBudgetValidator.adjustDataIsZero(com)
                        && dimlistSameComBycustom(com, map, values)
                        &&map.get(SysDimensionEnum.Account.getNumber()).equals(com.getAccountNumber())
                        && map.get(SysDimensionEnum.Entity.getNumber()).equals(com.getOrgnumber())
                        && map.get(SysDimensionEnum.Period.getNumber()).equals(com.getPreiod())
                        && map.get(SysDimensionEnum.Version.getNumber()).equals(com.getVersionNumber())
                        && map.get(SysDimensionEnum.Year.getNumber()).equals(com.getYearNumber())
                        && map.get(SysDimensionEnum.Currency.getNumber()).equals(com.getCurrencyNumber())) {
                    //scenario,process,auditTrail,internalcompany
                    map.put(SysDimensionEnum.Scenario.getNumber(),com.getScenarioNumber());
                    map.put(SysDimensionEnum.Process.getNumber(), com.getProcess());
                    map.put(SysDimensionEnum.AuditTrail.getNumber(),com.getAuditTrailNumber());
                    map.put(SysDimensionEnum.InternalCompany.getNumber(),com.getInternalCompanyNumber());
                    map.put("adjustdata", String.valueOf(com.getAdjustdata()));
                    map.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), String.valueOf(com.getAdjustdata()));
                }
            }
        }
    }

    /**
     * Returns true when the pojo has no custom-dimension map, which is the case when the model has
     * no custom dimensions. Otherwise, for every custom dimension, the pojo's member, keyed by the
     * control key without its "adj" prefix (adjcustomdim2 becomes customdim2), must equal the
     * map's value keyed by the dimension number. The first mismatch returns false.
     */
    private boolean dimlistSameComBycustom(CompareDataPojo com, Map<String, String> map,
                                           List<DynamicInfoCollection.InfoObject> values) {
        Map<String, String> customdimMap = com.getCustomdimMap();
        if (customdimMap == null) {
            return true;
        } else {
            for (DynamicInfoCollection.InfoObject in : values) {
                String controlkey = (String) in.getValueByPropName("controlkey");
                controlkey = controlkey.substring(3, controlkey.length());
                if (!customdimMap.get(controlkey).equals(map.get(in.getValueByPropName("number")))) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * 审核保存olap多维数据集数据
     * 对于相同维度组合，累加调整金额
     *
     * @param doc     单据头信息
     * @param dimList 维度
     */
    private void saveDataToOlap(DynamicObject doc, List<Map<String, String>> dimList) {
        // dimesnionNums lists every model dimension in cache order. It is the column order for
        // each batch row and for the expression members.
        EbBatchSave batchSave = EbOlapServiceHelper.getBatchSave();
        SaveCommandInfo saveCommandInfo = null;
        long modelId = doc.getDynamicObject("model").getLong("id");
        String cubeNumber = doc.getDynamicObject("model").getString("number");
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensions = cacheHelper.getDimensionList();
        List<String> dimesnionNums = new ArrayList<>(dimensions.size());
        for (Dimension dimension : dimensions) {
            dimesnionNums.add(dimension.getNumber());
        }
        try {
            // expr collects, for each dimension, every member written during this save. After the
            // flush it is run through ScriptCommand.
            AggregateExpr expr = new AggregateExpr();
            for (Map<String, String> map : dimList) {
                BgData bgData = new BgData(modelId);
                // Every map entry except the money field is passed to setMember, and the money
                // value is sent separately as the measure.
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    if (entry.getKey() != null && !entry.getKey().equals(FacTabFieldDefEnum.FIELD_MONEY.getField()))
                        bgData.setMember(entry.getKey(), entry.getValue());
                }
                // The save command is opened once, on the first map, with all model dimensions,
                // the money measure and increment mode, so each value is added to the cell rather
                // than replacing it, as the method comment describes.
                if (saveCommandInfo == null) {
                    saveCommandInfo = new SaveCommandInfo();
                    saveCommandInfo.addDimensions(cacheHelper.getModelobj().getDimensionNums());
                    saveCommandInfo.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
                    saveCommandInfo.setIncrement(true);
                    batchSave.open((((DynamicObject) doc.get("model")).getString("number")), saveCommandInfo);
                }
                //组合维度对应的金额
                String value = map.get(FacTabFieldDefEnum.FIELD_MONEY.getField());
                // Maps that addDim did not match have no money value and are skipped.
                if (value == null) {
                    continue;
                }
                // A value that BigDecimal cannot parse is passed to batchSave as the raw string
                // instead.
                try {
                    batchSave.add(dimesnionNums, bgData, new BigDecimal(value));
                } catch (Exception ex) {
                    batchSave.add(dimesnionNums, bgData, value);
                }

                for (String dimNum : dimesnionNums) {
                    expr.addMembers(dimNum, new HashSet<>(Collections.singletonList(bgData.getMemberNumber(dimNum))));
                }

                // Looks up the same cell, except that the audit trail is BudgetOccupation.
                SelectCommandInfo commandInfo = new SelectCommandInfo();
                for (String dimesnionNum : dimesnionNums) {
                    if (SysDimensionEnum.AuditTrail.getNumber().equals(dimesnionNum)) {
                        commandInfo.addFilter(SysDimensionEnum.AuditTrail.getNumber(), new String[]{"BudgetOccupation"});
                    } else {
                        commandInfo.addFilter(dimesnionNum, new String[]{bgData.getMemberNumber(dimesnionNum)});
                    }
                }
                commandInfo.addDims(dimesnionNums.toArray(new String[]{}));
                commandInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});

                // The "adjustdata" key is present whenever the money value is, because addDim
                // writes both together.
                BigDecimal adjustData = new BigDecimal(map.get("adjustdata"));
                Map<String, Object> olapDatas = EbOlapServiceHelper.queryData(commandInfo, cubeNumber);
                // When the occupation lookup returns exactly one entry and the adjustment is zero
                // or negative, the occupation cell also receives the negated adjustment. For
                // example, adjustdata -300 adds 300 at BudgetOccupation, and 0 passes null.
                if (olapDatas.size() == 1 && adjustData.compareTo(BigDecimal.ZERO) <= 0) {
                    // setMember changes bgData in place, so the members added to expr just below
                    // include BudgetOccupation.
                    bgData.setMember(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");
                    batchSave.add(dimesnionNums, bgData, adjustData.compareTo(BigDecimal.ZERO) == 0?null:adjustData.negate());
                    for (String dimNum : dimesnionNums) {
                        expr.addMembers(dimNum, new HashSet<>(Collections.singletonList(bgData.getMemberNumber(dimNum))));
                    }
                }
            }
            // flush sends every buffered row before the expression runs.
            batchSave.flush();
            List<IExpress> expresses = new ArrayList<>();
            // ATTotal is added to the audit-trail member set taken from expr.
            Set<String> members = (Set) expr.getMembers().get(SysDimensionEnum.AuditTrail.getNumber());
            members = members == null ? new HashSet<>(10) : members;
            members.add("ATTotal");
            // Each dimension after the first twelve in cache order gets its own number added to
            // the member set taken for it from expr.
            if (dimesnionNums.size() > 12) {
                for (int i = 12; i < dimesnionNums.size(); i++) {
                    Set<String> mems = (Set) expr.getMembers().get(dimesnionNums.get(i));
                    mems = mems == null ? new HashSet<>(10) : mems;
                    mems.add(dimesnionNums.get(i));
                }
            }
            ((List) expresses).add((Object) expr);
            // The expression list holds only expr, and it runs against the cube named by the model
            // number.
            ScriptCommand command = ScriptCommand.getIntance(OlapServiceHelper.getOlapConnection(cubeNumber));
            command.execute(modelId, expresses);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadResFormat("olap保存失败%s", "AuditOp_3", "epm-eb-formplugin", new Object[]{e.getMessage()}));
        } finally {
            batchSave.close();
        }
    }

    /**
     * 创建自定义维度信息
     */
    private static DynamicInfoCollection buildCustomDimInfo(Long modelId) {
        // Non-system dimensions of the model, ordered by dseq, are treated as the custom
        // dimensions.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("issysdimension", "=", false);
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "number,name,id,shortnumber",
                                                                builder.toArrays(), "dseq");
        // Each info object has seven properties in the order listed, and addInfo below supplies
        // its values in the same order.
        DynamicInfoCollection customdimInfo = new DynamicInfoCollection(
                                                                        ResManager
                                                                                .loadKDString(
                                                                                        "自定义维度信息-前端标识、编码、名称、id、默认不区分成员id、不区分成员编码",
                                                                                        "AuditOp_4",
                                                                                        "epm-eb-opplugin",
                                                                                        new Object[0]),
                                                                        new String[]{"controlkey", "number","shortNum", "name", "id",
                                                                        "defMemberId", "defMemberNum"});

        // seq gives the nth custom dimension the control key adjcustomdimN. Dropping the "adj"
        // prefix elsewhere yields the entry field customdimN, so dseq order decides which entry
        // field each dimension is read from; for example, the third dimension reads customdim3.
        // The default member fields start as null.
        int seq = 1;

        for (DynamicObject customDim : dims) {
            String name = customDim.getString("name");
            String number = customDim.getString("number");
            String id = customDim.getString("id");
            String shortNum = customDim.getString("shortnumber");
            customdimInfo.addInfo(new Object[]{"adjcustomdim" + (seq++), number,shortNum, name, id, null, null});
        }

        // 补全不区分成员id、不区分成员编码信息。
        if (!customdimInfo.isEmpty()) {
            // Default members are those with membersource 1 whose number ends in None. Each one
            // fills defMemberId and defMemberNum on the info object with the same dimension id,
            // and a dimension with several such members keeps the last one read.
            QFBuilder qb = new QFBuilder("dimension", "in", IDUtils.toLongs(customdimInfo.getAllValOfOneProp("id")));
            qb.add("membersource", "=", "1");
            qb.add("number", "like", "%None");
            DynamicObjectCollection defMembers = QueryServiceHelper.query("epm_userdefinedmembertree", "id,dimension,number", qb.toArray());
            DynamicInfoCollection.InfoObject infoOb = null;
            for (DynamicObject member : defMembers) {
                String memberId = member.getString("id");
                String dimensionId = member.getString("dimension");
                infoOb = customdimInfo.getInfoByOneProp("id", dimensionId);
                infoOb.setValueByPropName("defMemberId", memberId);
                infoOb.setValueByPropName("defMemberNum", member.getString("number"));
            }
        }
        return customdimInfo;
    }

    private Collection<IBudgetBalance> queryBalance(DynamicObject billObj, List<Map<String, String>> dimList,
                                                    String auditTrail) {

        // Writes auditTrail into every map of dimList that has an audit-trail entry, so the
        // caller's maps keep that value after the call.
        for(Map<String, String> map : dimList) {
            if(map.containsKey(SysDimensionEnum.AuditTrail.getNumber())) {
                map.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            }
        }

        // type starts empty. IsExitMixturePeriod fills it when all periods share one kind, and the
        // query then runs once with that type; otherwise getAllIbCollection splits the maps by
        // period kind.
        Collection<String> type = new ArrayList<>();
        if (!IsExitMixturePeriod(dimlist, type))
        {
            return getAllIbCollection(dimList, null, type, ((DynamicObject) billObj.get("model")).getLong("id"));
        }
        return queryBalanceBytype(null, dimList, type, ((DynamicObject) billObj.get("model")).getLong("id"));
    }

    /**
     * Groups the maps by period prefix Q_, HF_ or M_ and queries each non-empty group with only
     * its control type, reusing one type collection that is cleared after each call. Maps whose
     * period has none of these prefixes join no group and get no balance. For example, periods
     * Q_1, Q_2 and M_03 give one QUARTER query for two maps and one MONTH query for one map.
     */
    private static Collection<IBudgetBalance> getAllIbCollection(List<Map<String, String>> dimlist, IDataModel dataModel,
                                                                 Collection<String> type, Long modelid) {
        Collection<IBudgetBalance> cl = new ArrayList<>();
        List<Map<String, String>> qlist = new ArrayList<>();
        List<Map<String, String>> hlist = new ArrayList<>();
        List<Map<String, String>> mlist = new ArrayList<>();
        for (int k = 0; k < dimlist.size(); k++) {
            for (String key : dimlist.get(k).keySet()) {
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
            Collection<IBudgetBalance> budgetBalances = queryBalanceBytype(dataModel, qlist, type, modelid);
            cl.addAll(budgetBalances);
            type.clear();
        }
        if (hlist.size() != 0) {
            type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceBytype(dataModel, hlist, type, modelid);
            cl.addAll(budgetBalances);
            type.clear();
        }
        if (mlist.size() != 0) {
            type.add(BgControlSettingTypeEnum.MONTH.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceBytype(dataModel, mlist, type, modelid);
            cl.addAll(budgetBalances);
            type.clear();
        }
        return cl;
    }

    // 根据类型查询额度
    private static Collection<IBudgetBalance> queryBalanceBytype(IDataModel dataModel,
                                                                 List<Map<String, String>> dimlist, Collection<String> type, Long modelid) {
        // With no data model the modelid argument is used; otherwise the id comes from the data
        // model's model field. adjustCheckFlag chooses between the plain query and the one that
        // also receives 0L and the static adjust and submit totals. Any exception is rethrown as a
        // KDBizException carrying only its message.
        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        Collection<IBudgetBalance> iBudgetBalances = null;
        try {
            if (dataModel == null) {
                if(adjustCheckFlag) {
                    iBudgetBalances = bgControlCaller.queryBalance(modelid, dimlist, type, true, 0L,
                                                                   adjustValueMap, submitValueMap);
                }else {
                    iBudgetBalances = bgControlCaller.queryBalance(modelid, dimlist, type, true);
                }

            } else {

                if(adjustCheckFlag) {
                    iBudgetBalances = bgControlCaller.queryBalance(
                            ((DynamicObject) dataModel.getValue("model")).getLong("id"), dimlist, type, true, 0L,
                            adjustValueMap, submitValueMap);
                }else {
                    iBudgetBalances = bgControlCaller.queryBalance(
                            ((DynamicObject) dataModel.getValue("model")).getLong("id"), dimlist, type, true);
                }
            }

           return iBudgetBalances;
        }catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * Returns true and adds the matching control type only when every period counted carries the
     * same prefix: all Q_, all HF_ or all M_. Mixed prefixes, or no matching periods at all, return
     * false and add nothing.
     */
    private static boolean IsExitMixturePeriod(List<Map<String, String>> dimlist, Collection<String> type) {
        // i, j and z count the Q_, HF_ and M_ periods across all maps. For example, two Q_ maps
        // and nothing else give i=2 and add QUARTER.
        int i = 0;
        int j = 0;
        int z = 0;
        for (Map<String, String> map : dimlist) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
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
     * 审核点击查询预算控制责任中心填报数组维度组合
     *
     * @param dimlist
     * @param doc
     * @param dynamicInfoCollection
     */
    private void getDimQueryListByEnd(List<Map<String, String>> dimlist, DynamicObject doc,
                                      DynamicInfoCollection dynamicInfoCollection, boolean checkFlag,boolean customTotalFlag) {
        long modelId = doc.getDynamicObject("model").getLong("id");
        String formType = doc.getString("billtype");
        String billNumber = doc.getString("billno");
        if(formType == null){
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        // The audit trail starts as the getAuditTrail member; queryBalance and the bill update
        // overwrite it in place later.
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        DynamicObjectCollection entryEntity = doc.getDynamicObjectCollection(ADJENTRYENTITY);
        for (DynamicObject entryDynamicObject : entryEntity) {
            // In check mode only rows with a negative adjustdata produce a map. For example, rows
            // with -100, 0 and 50 give one map.
            if(checkFlag){
                if (entryDynamicObject.getBigDecimal("adjustdata").compareTo(BigDecimal.ZERO) < 0) {
                    Map<String, String> dimMap = new HashMap<>();
                    String entryNumber = ((DynamicObject) entryDynamicObject.get("entity")).getString("number");
                    String accountNumber = ((DynamicObject) entryDynamicObject.get("account")).getString("number");
                    dimMap.put(SysDimensionEnum.Period.getNumber(), ((DynamicObject) entryDynamicObject.get("period")).getString("number"));
                    String datatypeNumber = ((DynamicObject) doc.get("datatype")).getString("number");
                    dimMap.put(SysDimensionEnum.DataType.getNumber(), datatypeNumber);
                    String versionNumber = ((DynamicObject) doc.get("version")).getString("number");
                    dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                    String yearNumber = ((DynamicObject) doc.get("year")).getString("number");
                    dimMap.put(SysDimensionEnum.Year.getNumber(), yearNumber);
                    String currencyNumber = ((DynamicObject) doc.get("currency")).getString("number");
                    dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                    String changetypeNumber = ((DynamicObject) doc.get("changetype")).getString("number");
                    dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changetypeNumber);
                    dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
                    dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                    dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);

                    if (!dynamicInfoCollection.isEmpty()) {
                        for (DynamicInfoCollection.InfoObject in : dynamicInfoCollection.getValues()) {
                            //自定义维度取维度本身编码（维度合计）
                            if(customTotalFlag) {
                                dimMap.put((String) in.getValueByPropName("number"),(String) in.getValueByPropName("number"));
                            }else {
                                String controlkey = (String) in.getValueByPropName("controlkey");
                                // Removing the "adj" prefix gives the entry field name. An empty
                                // member is stored as the dimension short number plus None, so
                                // short number CD1 gives CD1None.
                                controlkey = controlkey.substring(3,controlkey.length());
                                if (((DynamicObject)entryDynamicObject.get(controlkey)) != null) {
                                    dimMap.put((String) in.getValueByPropName("number"), ((DynamicObject) entryDynamicObject.get(controlkey)).getString("number"));
                                } else {
                                    dimMap.put((String) in.getValueByPropName("number"), in.getValueByPropName("shortNum")+"None");
                                }
                            }
                        }
                    }
                    // Check-mode maps carry the bill number as an extra key.
                    dimMap.put("billNumber",billNumber);
                    dimlist.add(dimMap);
                }
            }else {
                // Outside check mode every row produces a map, whatever its adjustdata.
                Map<String, String> dimMap = new HashMap<>();
                String entryNumber = ((DynamicObject) entryDynamicObject.get("entity")).getString("number");
                String accountNumber = ((DynamicObject) entryDynamicObject.get("account")).getString("number");
                dimMap.put(SysDimensionEnum.Period.getNumber(), ((DynamicObject) entryDynamicObject.get("period")).getString("number"));
                String datatypeType = ((DynamicObject) doc.get("datatype")).getString("number");
                dimMap.put(SysDimensionEnum.DataType.getNumber(), datatypeType);
                String versionType = ((DynamicObject) doc.get("version")).getString("number");
                dimMap.put(SysDimensionEnum.Version.getNumber(), versionType);
                String yearType = ((DynamicObject) doc.get("year")).getString("number");
                dimMap.put(SysDimensionEnum.Year.getNumber(), yearType);
                String currencyType = ((DynamicObject) doc.get("currency")).getString("number");
                dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyType);
                String changetypeType = ((DynamicObject) doc.get("changetype")).getString("number");
                dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changetypeType);
                dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
                dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);

                if (!dynamicInfoCollection.isEmpty()) {
                    for (DynamicInfoCollection.InfoObject in : dynamicInfoCollection.getValues()) {
                        //自定义维度取维度本身编码（维度合计）
                        if(checkFlag && customTotalFlag) {
                            dimMap.put((String) in.getValueByPropName("number"),(String) in.getValueByPropName("number"));
                        }else {
                            String controlkey = (String) in.getValueByPropName("controlkey");
                            controlkey = controlkey.substring(3,controlkey.length());
                            if (((DynamicObject)entryDynamicObject.get(controlkey)) != null) {
                                dimMap.put((String) in.getValueByPropName("number"), ((DynamicObject) entryDynamicObject.get(controlkey)).getString("number"));
                            } else {
                                dimMap.put((String) in.getValueByPropName("number"), in.getValueByPropName("shortNum")+"None");
                            }
                        }
                    }

                }
                if(checkFlag) {
                    dimMap.put("billNumber",billNumber);
                }
                dimlist.add(dimMap);
            }

        }

    }

    /**
     * 按分录构建比较数据
     *
     * @param doc
     * @param rowData
     */
    private void getFinalDataByPeriodAndOrgByEnd(DynamicObject doc,DynamicInfoCollection dynamicInfoCollection, List<CompareDataPojo> rowData) {
        long modelId = doc.getDynamicObject("model").getLong("id");
        String formType = doc.getString("billtype");
        if(formType == null){
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }

        DynamicObjectCollection entryEntity = doc.getDynamicObjectCollection(ADJENTRYENTITY);
        String versionNumber = ((DynamicObject) doc.get("version")).getString("number");
        String yearNumber = ((DynamicObject) doc.get("year")).getString("number");
        String currencyNumber = ((DynamicObject) doc.get("currency")).getString("number");
        String datatypeNumber = ((DynamicObject) doc.get("datatype")).getString("number");
        String changetypeNumber = ((DynamicObject) doc.get("changetype")).getString("number");
        String billNumber = (String) doc.get("billno");
        // row holds the order number parsed from ordersign and is not reset between entries.
        int row = 0;
        // This is the bill's entity type name, not an entry field; it decides below whether
        // submitvalue is read.
        String entityNumber = doc.getDataEntityType().getName();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            String orgNumber = ((DynamicObject) entry.get("entity")).getString("number");
            String accountNumber = ((DynamicObject) entry.get("account")).getString("number");
            String periodName = ((DynamicObject) entry.get("period")).getString("name");
            String period = ((DynamicObject) entry.get("period")).getString("number");
            String ordersign = entry.getString("ordersign");
            // The text before the first colon is parsed as the row number, so "5:abc" gives 5.
            // Without a colon, row keeps the previous entry's value, starting from 0.
            if (ordersign.indexOf(":") != -1) {
                String substring = ordersign.substring(0, ordersign.indexOf(":"));
                row = Integer.parseInt(substring);
            }
            BigDecimal adjadjustdata = (BigDecimal) entry.get("adjustdata");
            BigDecimal finaldata = (BigDecimal) entry.get("finaldata");

            BigDecimal submitValue = null;
            // submitvalue is read only for these two entity types; other bills leave submitValue
            // null.
            if("eb_adjustbill".equals(entityNumber) || "eb_adjpstbill".equals(entityNumber)) {
                submitValue = entry.getBigDecimal("submitvalue");
            }

            CompareDataPojo com = new CompareDataPojo(periodName, finaldata, adjadjustdata, orgNumber, accountNumber,
                                                      row);

            com.setSubmitValue(submitValue);
            com.setPreiod(period);
            // rowIndex is the entry's position, which updateBillInfoAfterChange and the balance
            // assignment use to find the entry row.
            com.setRowIndex(i);
            com.setCurrencyNumber(currencyNumber);
            com.setYearNumber(yearNumber);
            com.setVersionNumber(versionNumber);
            com.setChangetypeNumber(changetypeNumber);
            com.setDatatypeNumber(datatypeNumber);
            // Scenario, process and internal company are fixed members. The audit trail is the
            // getAuditTrail member, which addDim copies into the matching dimension map.
            com.setScenarioNumber("NoScenario");
            com.setProcess("IRpt");
            com.setAuditTrailNumber(ControlParamsSettingUtil.getAuditTrail(modelId, formType, ModelUtil.isEbOrBgModel(modelId)));
            com.setInternalCompanyNumber("ICNone");


            // Two views of the same custom members: one keyed by entry field (customdimN), which
            // dimlistSameComBycustom reads, and one keyed by dimension number. An empty member
            // falls back to the short number plus None. With no custom dimensions, neither map is
            // attached to the pojo.
            Map<String, String> CustomdimMap =new HashMap<>(16);
            Map<String, String> customdimMemberMap =new HashMap<>(16);
            if(dynamicInfoCollection == null || dynamicInfoCollection.getValues().size() == 0) {
            }else{
                for(DynamicInfoCollection.InfoObject in : dynamicInfoCollection.getValues()) {
                    String controlkey = (String) in.getValueByPropName("controlkey");
                    String memberKey = (String) in.getValueByPropName("number");
                    controlkey = controlkey.substring(3);

                    if (entry.get(controlkey) == null) {
                        CustomdimMap.put(controlkey,in.getValueByPropName("shortNum") + "None");
                        customdimMemberMap.put(memberKey,in.getValueByPropName("shortNum") + "None");
                    } else {
                        CustomdimMap.put(controlkey, ((DynamicObject) entry.get(controlkey)).getString("number"));
                        customdimMemberMap.put(memberKey, ((DynamicObject) entry.get(controlkey)).getString("number"));
                    }
                }
                com.setCustomdimMap(CustomdimMap);
                com.setCustomdimMemberMap(customdimMemberMap);
            }
            com.setModel(modelId);
            com.setBillNumber(billNumber);

            rowData.add(com);

        }

    }

    /**
     * 审核事务完成后更新单据各状态
     *
     * @param billObj
     * @param finalDataByPeriodAndOrg
     */
    private void updateBillInfoAfterChange(DynamicObject billObj, List<CompareDataPojo> finalDataByPeriodAndOrg) {

        // With no rows the method returns before setting the PASS status or saving the bill.
        if (finalDataByPeriodAndOrg.isEmpty()) {
            return;
        }

        // These columns form the combination key in selectAdjustData; the custom dimensions stop
        // at the first one not enabled for the model.
        final List<String> entryentityKeys = Arrays.asList(new String[]{"Period", "Entity",
                                                                        "Account", "customdim1",
                                                                        "customdim2", "customdim3", "customdim4",
                                                                        "customdim5", "customdim6"});

        // 分录数据
        DynamicObjectCollection entityRows = billObj.getDynamicObjectCollection(ADJENTRYENTITY);
        // 计算动态列本次的差异值
        Map<String, Pair<Integer, BigDecimal>> allAdjustData = new HashMap<>();
        // With isSelect false, the first row of each member combination is recorded with a zero
        // sum, and later rows of that combination add their adjustments to it.
        selectAdjustData(entityRows, allAdjustData, dynamicInfoCollection.getAllValOfOneProp("controlkey"), false,
                         entryentityKeys);

        DynamicObject entityObj = null;
        // 通过维度成员编签查询调整数据
        Pair<Integer, BigDecimal> vals = null;
        int rowIndex = -1;
        BigDecimal budgetDataValue = null;
        // Only the first entry row of each combination is updated. Its accumulated sum is replaced
        // by the pojo's finaldata minus adjustdata. For example, finaldata 1000 and adjustdata 200
        // give budgetdata 800, and with the entry's adjustdata of 200, finaldata becomes 1000.
        for (Object indexAndVal : allAdjustData.values()) {
            vals = (Pair<Integer, BigDecimal>) indexAndVal;
            rowIndex = vals.getKey();
            entityObj = entityRows.get(rowIndex);

            budgetDataValue = entityObj.getBigDecimal("budgetdata");

            // 预算数应等于最新最终数 - 调整数
            CompareDataPojo rowPojo = finalDataByPeriodAndOrg.get(rowIndex);
            // rowIndex also indexes the pojo list, because it was built one pojo per entry in the
            // same order.
            if (rowPojo != null) {
                vals.setValue(rowPojo.getFinaldata().subtract(rowPojo.getAdjustdata()));
            }

            // 最终预算数应等于 预算数 + 调整数
            BigDecimal adjustdata = entityObj.getBigDecimal("adjustdata");
            entityObj.set("finaldata", adjustdata.add(vals.getValue()));
            entityObj.set("budgetdata", vals.getValue());
        }

        Long modelId = billObj.getDynamicObject("model").getLong("id");
        String formType = billObj.getString("billtype");
        boolean isShowBudgetBalance = ControlParamsSettingUtil.isShowBudgetBalance(modelId, formType, true);
        if(isShowBudgetBalance) {
            /**
             * 查询预算结余
             */
            Collection<IBudgetBalance> budgetBalances = queryBudgetBalance(modelId, finalDataByPeriodAndOrg, formType);

            //预算结余赋值
            for (IBudgetBalance budgetBalance : budgetBalances) {
                for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrg) {
                    // Each balance is written to every entry whose pojo has the same members
                    // according to isDimMemberSame, and a null balance is stored as zero.
                    if (AdjustHelper
                            .isDimMemberSame(budgetBalance, compareDataPojo, dynamicInfoCollection)) {
                        BigDecimal balance = budgetBalance.getBalance();
                        log.info("[ExpenseBudgetAuditOp] row={}, budget balance==>{}", compareDataPojo.getRowIndex(), balance);
                        if (balance == null) {
                            balance = BigDecimal.ZERO;
                        }
                        entityObj = entityRows.get(compareDataPojo.getRowIndex());
                        entityObj.set("budgetbalance", balance);
                    }
                }
            }

            //查询完了之后，后续的操作算到占用点中
            String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
            // Restoring getAuditTrail matters because saveDataToOlap runs after this method and
            // writes with the audit-trail member found in each dimlist map.
            for(Map<String, String> map : dimlist) {
                if(map.containsKey(SysDimensionEnum.AuditTrail.getNumber())) {
                    map.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                }
            }
        }

        // PASS is set after the amounts are updated, and the bill is saved once with both changes;
        // a save failure surfaces as a KDBizException carrying its message.
        billObj.set("billstatus", AdjustBillStateEnum.PASS.getShortNumber());
        try{
            SaveServiceHelper.save(new DynamicObject[]{billObj});
        }catch (Exception ex){
            throw new KDBizException(ex.getMessage());
        }

    }

    /**
     * Routes like queryBalance but through AdjustHelper, with the pojos and the form type. It
     * works on the instance dimlist and leaves it holding the display audit-trail member: a single
     * period kind queries once, and a mix goes through AdjustHelper.getAllIbCollection.
     */
    private Collection<IBudgetBalance> queryBudgetBalance(Long modelId, List<CompareDataPojo> finalDataByPeriodAndOrg, String formType) {
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        Collection<String> type = new ArrayList<>();
        for(Map<String, String> map : dimlist) {
            if(map.containsKey(SysDimensionEnum.AuditTrail.getNumber())) {
                map.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            }
        }

        if (!AdjustHelper.isExitMixturePeriod(dimlist, type)) {
            return AdjustHelper.getAllIbCollection(modelId, dimlist, type, finalDataByPeriodAndOrg, formType);
        }
        return AdjustHelper.queryBalance(modelId, dimlist, type, finalDataByPeriodAndOrg, formType);
    }

    /**
     * 按维度成员组合汇总分录调整数，组合首次出现时记录其行号
     *
     * @param entityObjs     单据分录信息数组
     * @param allAdjustData  维度成员组合 -> (行号, 调整数)
     * @param customDimKeys  自定义维度标识
     * @param isSelect       为true时不新增组合
     * @param entryentityKeys 参与组合的分录字段
     */
    private void selectAdjustData(DynamicObjectCollection entityObjs,
                                  Map<String, Pair<Integer, BigDecimal>> allAdjustData, List<Object> customDimKeys,
                                  boolean isSelect, List<String> entryentityKeys) {
        // 临时变量
        DynamicObject F7Val = null;
        BigDecimal adjustData = null;
        String membNum = null;

        int index = -1;
        // 辅助数据
        StringBuilder sb = new StringBuilder();
        for (DynamicObject entityObj : entityObjs) {
            index++;
            boolean complete = true;
            for (String key : entryentityKeys) {
                // 自定义维度为空时取其默认不区分成员编码
                if (key.startsWith("customdim")) {
                    // An enabled custom dimension contributes its member number, or the
                    // dimension's default member number when the row leaves the field empty; for
                    // example, an empty customdim1 with the default CD1None contributes CD1None.
                    if (customDimKeys.contains("adj" + key)) {
                        F7Val = entityObj.getDynamicObject(key);
                        key = "adj" + key;
                        if (F7Val == null) {
                            membNum = (String) dynamicInfoCollection.getValOfOnePropByAnotherProp("defMemberNum", "controlkey",
                                                                                         key);
                        } else {
                            membNum = F7Val.getString("number");
                        }
                        sb.append(membNum).append("!!");
                        continue;
                    }
                    // 未启用的自定义维度，组合到此结束
                    break;
                }

                // The period, entity and account members must all be set, or the row is left out
                // of the map.
                F7Val = entityObj.getDynamicObject(key);
                // 成员为空，则不再考虑这行数据
                if (F7Val == null) {
                    complete = false;
                    break;
                }
                membNum = F7Val.getString("number");
                // Members are joined with "!!", so the members A, B and C give "A!!B!!C" once the
                // trailing separator is cut.
                sb.append(membNum).append("!!");
            }
            if (!complete) {
                continue;
            }
            final String membNumStr = sb.substring(0, sb.length() - 2);
            Pair<Integer, BigDecimal> val = allAdjustData.get(membNumStr);
            // 已存在的组合，累加调整数
            if (val != null) {
                adjustData = entityObj.getBigDecimal("adjustdata");
                // The record of a new combination starts at zero, so the first row's own
                // adjustment is not in the sum. For example, rows of one combination with 100 and
                // 40 leave 40. Zero adjustments leave the sum unchanged.
                if (adjustData.compareTo(BigDecimal.ZERO) != 0) {
                    val.setValue(val.getValue().add(adjustData));
                }
            }
            // 新组合，记录行号
            else if (!isSelect) {
                allAdjustData.put(membNumStr, new Pair<>(index, new BigDecimal(0)));
            }
            sb.setLength(0);
        }
    }

    /**
     * 事务锁,锁住最终数据保存的过程
     */
    private static void dbLock() {
        // The insert keeps the pair (8888, 0) only when fid 8888 is not yet in t_eb_transaction,
        // so a call made after the row exists adds nothing.
        DBRoute eb = DBRoute.of("epm");
        DB.execute(eb,
                   "insert into t_eb_transaction (fid, fcount) " + " select a.fid, a.fcount FROM " + " (select fid, fcount from t_eb_transaction UNION select ?, 0 from t_eb_transaction) as a " + " where a.fid not in (select fid from t_eb_transaction)",
                   new Object[]{8888L});
        // Updating the single row 8888 takes a database row lock, so other transactions running
        // the same update wait until this one ends; the counter value itself is never read here.
        DB.execute(eb, "update t_eb_transaction set fcount = fcount + 1 where fid = ?",
                   new Object[]{8888L});
    }

    /**
     * 获取锁错误
     */
    private static String getLockErrorMessage(String lockType) {
        // Only the audit/control key maps to the retry-later message AuditOp_5; any other key gets
        // the lock-failure message AuditOp_6.
        return "audit/control".equals(lockType)
                ? ResManager.loadKDString("预算调整单失败，请稍后尝试", "AuditOp_5",
                                          "epm-eb-opplugin", new Object[0])
                : ResManager.loadKDString("预算调整单申请锁失败", "AuditOp_6",
                                          "epm-eb-opplugin", new Object[0]);
    }
}
