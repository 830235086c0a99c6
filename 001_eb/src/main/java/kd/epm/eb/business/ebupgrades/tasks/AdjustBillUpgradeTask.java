/*
 * Upgrades the adjustment bills of the models listed in the global context's toUpModelIds, moving
 * each bill from a year and period onto a budget period. backData reads the bills into a map keyed
 * by bill id and publishes it in the group context under PARAM_KEY, then backs up the bill, detail
 * and project tables. execute reads that map back, so it does nothing unless backData has run in
 * the same group and found bills. It then rewrites bills, projects and detail rows, inserts
 * budget-period link rows, and retags attachments. rollBack rebuilds the map from the live bill
 * table, then deletes and restores from backups.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.business.ebupgrades.context.GroupContext;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;
import kd.epm.eb.business.ebupgrades.pojo.AdjustBillRecord;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CollectionUtils;

public class AdjustBillUpgradeTask extends AbstractUpgradesTask {

    private static final Log log = LogFactory.getLog(AdjustBillUpgradeTask.class);
    /**
     * Key under which backData hands the bill map to execute through the shared group context.
     */
    private static final String PARAM_KEY = "adjust_bill";

    private static final String T_EB_ADJUST_BILL = "t_eb_adjustbill";
    private static final String T_EB_ADJUST_DETAIL = "t_eb_adjdetail";
    private static final String T_EB_ADJUSTBILL_BP = "t_eb_adjustbill_bp";
    private static final String T_EB_ADJUST_PROJECT = "t_eb_adjustproject";

    @Override
    public void loadData() {
    }

    @Override
    public void backData() {
        UpgradesContext context = getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        log.info("[AdjustBillUpgradeTask#backData] start getAdjustBillMap");
        Map<Long, AdjustBillRecord> adjustBillMap = this.getAdjustBillMap(context);
        log.info("[AdjustBillUpgradeTask#backData] end getAdjustBillMap, size={}", adjustBillMap.size());
        // With no bills, nothing is backed up and no parameter is stored, so execute later sees
        // null and returns early.
        if (adjustBillMap.isEmpty()) {
            return;
        }
        GroupContext groupContext = getGroupContext();
        groupContext.addParam(PARAM_KEY, adjustBillMap);
        //t_eb_adjustbill
        log.info("[AdjustBillUpgradeTask#backData] start backup {}", T_EB_ADJUST_BILL);
        // The bill and project tables are backed up by their fmodel column, while the detail table
        // is backed up by the bill ids taken from the map.
        UpgradesTaskUtil.getInstance().backupsDataByIds(T_EB_ADJUST_BILL, toUpModelIds, "fmodel");
        log.info("[AdjustBillUpgradeTask#backData] end backup {}", T_EB_ADJUST_BILL);
        //t_eb_adjdetail
        log.info("[AdjustBillUpgradeTask#backData] start backup {}", T_EB_ADJUST_DETAIL);
        UpgradesTaskUtil.getInstance().backupsDataByIds(T_EB_ADJUST_DETAIL, adjustBillMap.keySet());
        log.info("[AdjustBillUpgradeTask#backData] end backup {}", T_EB_ADJUST_DETAIL);
        //t_eb_adjustproject
        log.info("[AdjustBillUpgradeTask#backData] start backup {}", T_EB_ADJUST_PROJECT);
        UpgradesTaskUtil.getInstance().backupsDataByIds(T_EB_ADJUST_PROJECT, toUpModelIds, "fmodel");
        log.info("[AdjustBillUpgradeTask#backData] end backup {}", T_EB_ADJUST_PROJECT);
    }

    @Override
    public void execute() {
        GroupContext groupContext = getGroupContext();
        Map<Long, AdjustBillRecord> adjustBillMap = (Map<Long, AdjustBillRecord>) groupContext.getParam(PARAM_KEY);
        if(adjustBillMap == null || adjustBillMap.isEmpty()){
            return;
        }
        UpgradesContext context = getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();

        // One pair is added per bill rather than per model, so a model with several bills gets the
        // same update repeated once per bill.
        List<Object[]> sqlParams = new ArrayList<>(toUpModelIds.size());
        List<Object[]> sqlProjectParams = new ArrayList<>(toUpModelIds.size());
        for(Map.Entry<Long, AdjustBillRecord> entry : adjustBillMap.entrySet()){
            AdjustBillRecord adjustBill = entry.getValue();
            sqlParams.add(new Object[]{adjustBill.getBizModelId(), adjustBill.getModelId()});
            sqlProjectParams.add(new Object[]{adjustBill.getMetricId(), adjustBill.getBizModelId(), adjustBill.getModelId()});
        }
        //t_eb_adjustbill
        log.info("[AdjustBillUpgradeTask#execute] start update {}", T_EB_ADJUST_BILL);
        // fyear is zeroed because the year now lives only in each detail row's budget period.
        String updateSql = "update t_eb_adjustbill set fyear=0, fbizmodelid=? where fmodel=?";
        DB.executeBatch(BgBaseConstant.epm, updateSql, sqlParams);
        log.info("[AdjustBillUpgradeTask#execute] end update {}", T_EB_ADJUST_BILL);

        log.info("[AdjustBillUpgradeTask#execute] start update {}", T_EB_ADJUST_PROJECT);
        // Each model's projects receive that model's Money metric and default business model, both
        // 0 when the model had no context.
        String updateProjectSql = "update t_eb_adjustproject set fmetricid=?, fbizmodelid=? where fmodel=?";
        DB.executeBatch(BgBaseConstant.epm, updateProjectSql, sqlProjectParams);
        log.info("[AdjustBillUpgradeTask#execute] end update {}", T_EB_ADJUST_PROJECT);

        //t_eb_adjdetail
        List<Object[]> sqlDetailParams = new ArrayList<>(16);
        List<Object[]> sqlPeriodParams = new ArrayList<>(16);
        SqlBuilder  sql =  new SqlBuilder();
        sql.append("select fid, fentryid, fperiod from ")
                .append(T_EB_ADJUST_DETAIL)
                .append(" where ");
        // Detail rows are selected by their parent bill's fid, so each row's fid is a key of
        // adjustBillMap and the lookup below finds a record.
        sql.appendIn("fid", adjustBillMap.keySet().toArray());
        try(DataSet ds =  DB.queryDataSet("queryBillDetail", BgBaseConstant.epm, sql) ){
            while(ds!=null && ds.hasNext()){
                Row row = ds.next();
                Long fid= row.getLong("fid");
                Long entryId= row.getLong("fentryid");
                //根据单据中存的年和期间设置预算期间
                AdjustBillRecord adjustBill = adjustBillMap.get(fid);
                Long yearId = adjustBill.getYearId();
                //year
                ModelContext modelContext = context.getModelInfo(adjustBill.getModelId());
                // Without model information no year or period can be resolved, so the detail gets
                // budget period 0 and the metric recorded for the bill, which getAdjustBillMap set
                // to 0 in that case; a link row pointing at 0 is still inserted.
                if(modelContext == null){
                    sqlDetailParams.add( new Object[]{adjustBill.getMetricId(), 0L, entryId} );
                    sqlPeriodParams.add( new Object[]{fid, DBServiceHelper.genGlobalLongId(), 0L} );
                    continue;
                }
                // Stays empty when no pre-upgrade year member has the bill's year id.
                String yearNumber ="";
                // Old data holds the pre-upgrade members of the year tree, and it is scanned
                // linearly for every detail row.
                List<DynamicObject> oldYears = modelContext.getOldDataContext(SysDimensionEnum.Year.getMemberTreemodel()).getOldData();
                for(DynamicObject year : oldYears){
                    Long id = year.getLong("id");
                    if(id.equals(yearId)){
                        yearNumber = year.getString("number");
                        break;
                    }
                }
                //Period
                Long periodId = row.getLong("fperiod");
                String periodNumber ="";
                List<DynamicObject> oldPeriods = modelContext.getOldDataContext(SysDimensionEnum.Period.getMemberTreemodel()).getOldData();
                for(DynamicObject period : oldPeriods){
                    Long id = period.getLong("id");
                    if(id.equals(periodId)){
                        periodNumber = period.getString("number");
                        break;
                    }
                }
                StringBuilder budgetPeriods = new StringBuilder(yearNumber);
                // The budget period number is the year number, a dot, then the period number after
                // its first underscore; year "YR" and period "Q1_M03" give "YR.M03". A period
                // without an underscore has indexOf -1, so substring(0) keeps the whole number.
                budgetPeriods.append(".").append(periodNumber.substring( periodNumber.indexOf("_") +1 ));

                //budget period
                Dimension budgetPeriodDimension = modelContext.getModelCache().getDimension( SysDimensionEnum.BudgetPeriod.getNumber() );
                // An unmatched number, for example when the year or period was not found, leaves
                // the budget period id at 0.
                Member budgetPeriodMember = budgetPeriodDimension.getMember(budgetPeriods.toString());
                long budgetPeriodId = 0;
                if(budgetPeriodMember != null){
                    budgetPeriodId = budgetPeriodMember.getId();
                }

                //metric money
                Long metricId = adjustBill.getMetricId();
                //fmetric, fbudgetperiod, where fentryid=?
                sqlDetailParams.add( new Object[]{metricId, budgetPeriodId, entryId} );
                //fid, fpkid, fbasedataid
                sqlPeriodParams.add( new Object[]{fid, DBServiceHelper.genGlobalLongId(), budgetPeriodId} );
            }
        }
        log.info("[AdjustBillUpgradeTask#execute] start update {}", T_EB_ADJUST_DETAIL);
        // fperiod is cleared because the period is now carried by fbudgetperiod.
        String updateDetailSql = "update t_eb_adjdetail set fperiod=0, fmetric=?, fbudgetperiod=? where fentryid=?";
        // Empty parameter lists skip the batch entirely, which happens when the query returned no
        // detail rows.
        if(CollectionUtils.isNotEmpty(sqlDetailParams)) {
            DB.executeBatch(BgBaseConstant.epm, updateDetailSql, sqlDetailParams);
        }
        log.info("[AdjustBillUpgradeTask#execute] end update {}", T_EB_ADJUST_DETAIL);


        log.info("[AdjustBillUpgradeTask#execute] start insert {}", T_EB_ADJUSTBILL_BP);
        String insertPeriodSql = "insert into t_eb_adjustbill_bp(fid,fpkid,fbasedataid) values (?,?,?)";
        if(CollectionUtils.isNotEmpty(sqlPeriodParams)) {
            DB.executeBatch(BgBaseConstant.epm, insertPeriodSql, sqlPeriodParams);
        }
        log.info("[AdjustBillUpgradeTask#execute] end insert {}", T_EB_ADJUSTBILL_BP);

        // Attachments are updated in a separate transaction on the sys route. On any error it is
        // marked for rollback and the error is rethrown, so the attachment change stands or falls
        // on its own, apart from the epm updates above.
        try(TXHandle h = TX.requiresNew("sys_attachmemt: adjust")){
            try {
                List<Object[]> attachmentParams = new ArrayList<>(16);
                // Attachments of these bills are retyped to this entity; rollBack sets them back
                // to "eb_adjustbill".
                String entity = "eb_adjustbill_nbg";
                for(Long aLong : adjustBillMap.keySet()){
                    // The bill id is bound as a string for the finterid comparison.
                    attachmentParams.add(new Object[]{entity, aLong+""});
                }
                DB.executeBatch( DBRoute.of("sys"),"update t_bas_attachment set fbilltype =? where finterid in (?)", attachmentParams);
            }catch (Throwable ex){
                h.markRollback();
                throw ex;
            }
        }
    }

    @Override
    public void rollBack() {
        UpgradesContext context = getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        // The map is rebuilt from the current bill table by model rather than taken from the group
        // context, so rollBack works even when execute never ran in this group.
        Map<Long, AdjustBillRecord> adjustBillMap = this.getAdjustBillMap(context);
        if(adjustBillMap == null || adjustBillMap.isEmpty()){
            return;
        }
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        //清t_eb_adjustbill
        log.info("[AdjustBillUpgradeTask#rollBack] start rollback {}", T_EB_ADJUST_BILL);
        // This one fid filter is reused for the bill, detail and link tables: their rows are
        // deleted and then restored from backup by bill id.
        QFilter qFilter = new QFilter("fid", "in", adjustBillMap.keySet());
        instance.delDataWithoutRef(T_EB_ADJUST_BILL, qFilter.toString());
        instance.reCoverFromBak(T_EB_ADJUST_BILL, adjustBillMap.keySet());
        log.info("[AdjustBillUpgradeTask#rollBack] end rollback {}", T_EB_ADJUST_BILL);
        //回滚t_eb_adjdetail
        log.info("[AdjustBillUpgradeTask#rollBack] start rollback {}", T_EB_ADJUST_DETAIL);
        instance.delDataWithoutRef(T_EB_ADJUST_DETAIL, qFilter.toString());
        instance.reCoverFromBak(T_EB_ADJUST_DETAIL, adjustBillMap.keySet());
        log.info("[AdjustBillUpgradeTask#rollBack] end rollback {}", T_EB_ADJUST_DETAIL);

        //清t_eb_adjustbill_bp
        log.info("[AdjustBillUpgradeTask#rollBack] start rollback {}", T_EB_ADJUSTBILL_BP);
        // The link table was never backed up, so its rows for these bills are only deleted,
        // leaving it as it was before execute inserted them.
        instance.delDataWithoutRef(T_EB_ADJUSTBILL_BP, qFilter.toString());
        log.info("[AdjustBillUpgradeTask#rollBack] end rollback {}", T_EB_ADJUSTBILL_BP);

        // Projects are deleted and restored by model, matching how backData backed them up.
        QFilter projectFilter = new QFilter("fmodel", "in", toUpModelIds);
        instance.delDataWithoutRef(T_EB_ADJUST_PROJECT, projectFilter.toString());
        instance.reCoverFromBak(T_EB_ADJUST_PROJECT, toUpModelIds, "fmodel");

        try(TXHandle h = TX.requiresNew("sys_attachmemt: adjustRollBack")){
            try {
                List<Object[]> attachmentParams = new ArrayList<>(16);
                // Restores the bill type that execute replaced on these bills' attachments.
                String entity = "eb_adjustbill";
                for(Long aLong : adjustBillMap.keySet()){
                    attachmentParams.add(new Object[]{entity, aLong+""});
                }
                DB.executeBatch( DBRoute.of("sys"), "update t_bas_attachment set fbilltype =? where finterid in (?)", attachmentParams);
            }catch (Throwable ex){
                h.markRollback();
                throw ex;
            }
        }
    }

    @Override
    public void release() {
    }

    /**
     * Builds one record per bill of the target models, holding its year, its model, the model's
     * default business model, and the id of the Metric dimension's "Money" member. When the global
     * context has no information for a model, the business model and metric stay 0. Both backData
     * and rollBack call this, each reading the live table at its own time.
     */
    private Map<Long, AdjustBillRecord> getAdjustBillMap(UpgradesContext context) {
        List<Long> toUpModelIds = context.getToUpModelIds();
        // The map is sized by the number of models, only as an initial capacity; the number of
        // bills can be larger.
        Map<Long, AdjustBillRecord> adjustBillMap = new HashMap<>(toUpModelIds.size());
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fyear, fmodel from ")
                .append(T_EB_ADJUST_BILL)
                .append(" where ");
        sql.appendIn("fmodel", toUpModelIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryAdjustBill", BgBaseConstant.epm, sql)){
            while (ds!=null && ds.hasNext()){
                Row row = ds.next();
                Long fid = row.getLong("fid");
                Long yearId = row.getLong("fyear");
                Long modelId = row.getLong("fmodel");

                // These zero defaults are what execute later writes for models without context.
                Long bizModelId = 0L;
                Long metricId = 0L;
                ModelContext modelContext = context.getModelInfo(modelId);
                if(modelContext != null){
                    BasedataPojo bizModel = modelContext.getDefaultBusModel();
                    bizModelId = bizModel.getId();
                    Dimension metricDimension = modelContext.getModelCache().getDimension( SysDimensionEnum.Metric.getNumber());
                    metricId = metricDimension.getMember("Money").getId();
                }
                AdjustBillRecord adjustBill = new AdjustBillRecord();
                adjustBill.setFid(fid);
                adjustBill.setModelId(modelId);
                adjustBill.setBizModelId(bizModelId);
                adjustBill.setYearId(yearId);
                adjustBill.setMetricId(metricId);

                // Keys are bill ids, so the detail rows and attachments are later matched on them.
                adjustBillMap.put(fid, adjustBill);
            }
        }
        return adjustBillMap;
    }
}
