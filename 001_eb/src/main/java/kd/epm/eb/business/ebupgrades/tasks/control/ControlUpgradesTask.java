/*
 * Moves the budget control data of each model being upgraded onto that model's default business
 * model, and can reverse the move. backData takes a snapshot into helper tables before anything
 * changes. It stores, per model, how each budget period member maps to old year and period member
 * ids, and it copies the control dimension entries and names. execute(boolean) first reloads these
 * snapshots into maps held in the group context. Then, for each model in its own new transaction,
 * it points the control version, control dimensions, fetch rules, member mappings, rule settings
 * and centralized entities at the business model, or clears them on rollback. It also copies old
 * control records into the model's own record table with converted period ids, and moves
 * t_eb_bgcontrolrecord rows to or from a backup table. backData has to run before execute, because
 * the period conversion and the rollback order come only from the tables it fills.
 */
package kd.epm.eb.business.ebupgrades.tasks.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.ebupgrades.context.GroupContext;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.common.utils.period.BgPeriodUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * Upgrade task driven through the AbstractUpgradesTask hooks. backData, execute and rollBack do
 * the work, while release and loadData are empty because execute loads what it needs itself.
 */
public class ControlUpgradesTask extends AbstractUpgradesTask {

    private static final Log log = LogFactory.getLog(ControlUpgradesTask.class);
    /**
     * Helper table with one row per upgraded model: the model cache id (fid), the control record
     * table name for its default business model (ftable) and the old model id (foldid). backData
     * empties and refills it on every run.
     */
    private static final String modelTable = "t_eb_controlupgrademodel";
    /**
     * Helper table with one row per budget period member id (fid), holding the old year and period
     * member ids it maps to and its model id. loadConvertData builds the period conversion maps
     * from it.
     */
    private static final String memberTable = "t_eb_controlupgrademember";
    //备份控制维度
    private static final String ctrlDimTable = "t_eb_controlupgradctrldim";
    //备份控制维度名
    private static final String ctrlDimNameTable = "t_eb_controlupgradecdn";

    @Override
    public void backData() {
        // Must run first: the deletes and inserts at the end of this method assume all four helper
        // tables exist.
        this.checkTable();
        //获取每个模板提取的信息
        ModelContext modelContext = null;
        List<Object[]> backModels = Lists.newArrayListWithExpectedSize(this.getGlobalContext().getToUpModelIds().size());
        List<Object[]> backPeriods = Lists.newArrayListWithExpectedSize(this.getGlobalContext().getToUpModelIds().size() * 10);

        // Loads the budget period members of every model in a single query, then groups them by
        // model and number so each model's lookup is a map access.
        QFilter qf = new QFilter("model.id", "in", new HashSet<>(this.getGlobalContext().getToUpModelIds()));
        DynamicObject[] bgPeriodArrays = BusinessDataServiceHelper.load("epm_bperiodmembertree", "id, number, model.id", qf.toArray());
        // The outer key here is the model cache id (see the lookup below), whereas the two
        // old-data maps are looked up by the upgraded model id.
        Map<String, Map<String, DynamicObject>> bgPeriodMap = convertToMap(bgPeriodArrays, "model.id", "number");
        Map<String, DynamicObject> subBgPeriodmap = null;
        Map<String, DynamicObject> subEbPeriodMap = null;
        Map<String, DynamicObject> subEbYearMap = null;
        BgPeriodHelper.PeriodType periodType = null;
        String yearNumber = null;
        String ebPeriodNumber = null;
        for(Long modelId: this.getGlobalContext().getToUpModelIds()) {
            log.info("control-upgrade-backdata: modelid = " + modelId);
            modelContext = this.getGlobalContext().getModelInfo(modelId);
            // Old period and year members come from the model context's old data rather than a
            // database query, grouped the same way as the budget periods.
            Map<String, Map<String, DynamicObject>> ebPeriodMap = convertToMap(modelContext.getOldDataContext("epm_periodmembertree").getOldData().toArray(new DynamicObject[0])
                    , "model.id", "number");
            Map<String, Map<String, DynamicObject>> ebYeardMap = convertToMap(modelContext.getOldDataContext("epm_yearmembertree").getOldData().toArray(new DynamicObject[0])
                    , "model.id", "number");
            // Row values follow the insert column order fid, ftable, foldid. The row is added
            // before the null checks, so a model whose period groups are missing still gets a
            // model row but no member rows.
            backModels.add(new Object[]{
                    modelContext.getModelCache().getId()
                    , BizModel.getBgControlRecordTable(modelContext.getDefaultBusModel().getId())
                    , modelId});
            subBgPeriodmap = bgPeriodMap.get(String.valueOf(modelContext.getModelCache().getId()));
            subEbPeriodMap = ebPeriodMap.get(String.valueOf(modelId));
            // Falls back to the group that convertToMap stored under a null model key, i.e.
            // members whose model field read as null.
            if(subEbPeriodMap == null) {
                subEbPeriodMap = ebPeriodMap.get(null);
            }
            subEbYearMap = ebYeardMap.get(String.valueOf(modelId));
            if(subEbYearMap == null) {
                subEbYearMap = ebYeardMap.get(null);
            }
            // Without all three groups no period can be mapped, so the model contributes no member
            // rows.
            if(subBgPeriodmap == null || subEbPeriodMap == null || subEbYearMap == null) {
                log.info("control-upgrade-checknull");
                continue;
            }
            // Each budget period number is parsed into type, year and period. The old year number
            // and old period number are derived from it, and the pair of old member ids is
            // recorded only when both numbers exist in this model's old members.
            for(DynamicObject bgPeriod: subBgPeriodmap.values()) {
                periodType = BgPeriodHelper.parse(bgPeriod.getString("number"));
                yearNumber = BgPeriodUtils.getPeriodYear(periodType.getYear());
                // Passing true picks the period-only helpers, so for a month, quarter or half year
                // the year is not part of the derived number.
                ebPeriodNumber = getPeriodNumber(true, periodType);

                if(ebPeriodNumber == null) {
                    log.info("control-upgrade-ebPeriodNumber is null: type = " + periodType.getType() + " year = "
                            + periodType.getYear() + " period = " + periodType.getPeriod());
                    continue;
                }

                yearNumber = BgPeriodUtils.getPeriodYear(periodType.getYear());
                if(!subEbYearMap.containsKey(yearNumber)) {
                    log.info("control-upgrade-checknull: yearNumber = " + yearNumber);
                    continue;
                }
                if(!subEbPeriodMap.containsKey(ebPeriodNumber)) {
                    log.info("control-upgrade-checknull: ebPeriodNumber = " + ebPeriodNumber);
                    continue;
                }
                // Values follow the insert column order fid, fyearid, fperiod, fmodelid: budget
                // period id, old year id, old period id, model cache id.
                backPeriods.add(new Object[]{
                        bgPeriod.getLong("id")
                        , subEbYearMap.get(yearNumber).getLong("id")
                        , subEbPeriodMap.get(ebPeriodNumber).getLong("id")
                        , modelContext.getModelCache().getId()
                });
            }
        }

        // Both helper tables are emptied before the inserts, so they only ever hold the latest
        // snapshot and the fid primary keys see no leftovers from a previous run.
        DB.execute(BgBaseConstant.epm, "delete from " + modelTable);
        DB.execute(BgBaseConstant.epm, "delete from " + memberTable);
        DB.executeBatch(BgBaseConstant.epm, "insert into " + modelTable + "(fid, ftable, foldid) values (?, ?, ?)", backModels);
        DB.executeBatch(BgBaseConstant.epm
                , "insert into " + memberTable + "(fid, fyearid, fperiod, fmodelid) values (?, ?, ?, ?)"
                , backPeriods);
        //备份控制维度
        DB.execute(BgBaseConstant.epm, "insert into t_eb_controlupgradctrldim "
                + " (fentryid, fid, fdimensionid, fseq) "
                + " select fentryid, fid, fdimensionid, fseq from t_eb_controldimdetail where fentryid not in(select fentryid from t_eb_controlupgradctrldim)");
        // Same add-only rule for control dimension names, keyed by the control dimension record
        // id.
        DB.execute(BgBaseConstant.epm, "insert into t_eb_controlupgradecdn "
               + " (fid, fcontroldim) "
               + " select fid, fcontroldim from t_eb_bgmcontroldimension where fid not in (select fid from t_eb_controlupgradecdn)");
    }

    /**
     * Chooses the period number helper by the numeric period type: 4 uses the month helpers, 3 the
     * quarter, 2 the half year and 1 the year. Any other type returns null, which backData logs
     * and skips. isEbModel only decides between the period-only helpers and the Bg variants that
     * also take the year; the year type ignores it, and the only call here passes true.
     */
    private String getPeriodNumber(boolean isEbModel, BgPeriodHelper.PeriodType periodType) {
        if(4 == periodType.getType()) {
            if(isEbModel) {
                return BgPeriodUtils.getPeriodMonth(periodType.getPeriod());
            } else {
                return BgPeriodUtils.getBgPeriodMonth(periodType.getYear(), periodType.getPeriod());
            }
        } else if(3 == periodType.getType()) {
            if(isEbModel) {
                return BgPeriodUtils.getPeriodQuarter(periodType.getPeriod());
            } else {
                return BgPeriodUtils.getBgPeriodQuarter(periodType.getYear(), periodType.getPeriod());
            }
        } else if(2 == periodType.getType()) {
            if(isEbModel) {
                return BgPeriodUtils.getPeriodHalfYear(periodType.getPeriod());
            } else {
                return BgPeriodUtils.getBgPeriodHalfYear(periodType.getYear(), periodType.getPeriod());
            }
        } else if(1 == periodType.getType()) {
            return BgPeriodUtils.getPeriodYear(periodType.getYear());
        }
        return null;
    }

    /**
     * Groups objects in two levels: first by the string value of modelField, then by the value of
     * field. A later object with the same model and field value replaces the earlier one. Example:
     * members numbered M01 and M02 of model 7 give one inner map for model 7 with keys M01 and
     * M02. A null array yields an empty map.
     */
    private Map<String, Map<String, DynamicObject>> convertToMap(DynamicObject[] objects, String modelField, String field) {
        Map<String, Map<String, DynamicObject>> result = Maps.newHashMap();
        if(objects == null) {
            return result;
        }
        String modelId = null;
        String key = null;
        //先根据模板id进行第一层分组
        for(DynamicObject obj: objects) {
            modelId = obj.getString(modelField);
            key = obj.getString(field);
            result.computeIfAbsent(modelId, m -> Maps.newHashMap()).put(key, obj);
        }
        return result;
    }

    /**
     * Each of the four tables is created only when hasTable reports it missing, so repeated runs
     * leave existing tables and their rows untouched.
     */
    private void checkTable() {
        //检查有无t_eb_controlupgrademodel表，没有则创建，模板管理对应表 id, 预算控制维度记录表
        if(!SqlBatchUtils.hasTable(ControlUpgradesTask.modelTable)){
            StringBuilder sql = new StringBuilder();
            sql.append("create table ").append(ControlUpgradesTask.modelTable).append(" (fid bigint default 0 not null, ftable NVARCHAR(80) NOT NULL DEFAULT ' ', foldid bigint default 0 not null, ");
            // The primary key on fid allows one row per model cache id.
            sql.append("constraint pk_eb_controlupgmodel").append(" primary key (fid))");
            DB.execute(BgBaseConstant.epm, sql.toString());
            // Index on the old model id column.
            DB.execute(BgBaseConstant.epm, "create index ix_eb_controlupgmodo on " + ControlUpgradesTask.modelTable + "(foldid)");
        }
        //检查有无t_eb_controlupgrademember表，没有则创建，主要记录期间成员变更
        if(!SqlBatchUtils.hasTable(ControlUpgradesTask.memberTable)){
            StringBuilder sql = new StringBuilder();
            sql.append("create table ").append(ControlUpgradesTask.memberTable).append(" (fid bigint default 0 not null, fyearid bigint default 0 not null, fperiod bigint default 0 not null, fmodelid  bigint default 0 not null, ");
            // The primary key on fid allows one row per budget period member.
            sql.append("constraint pk_eb_controlupgmember").append(" primary key (fid))");
            DB.execute(BgBaseConstant.epm, sql.toString());
            // Composite index in the order model, year, period.
            DB.execute(BgBaseConstant.epm, "create index ix_eb_controlupgmemm on " + ControlUpgradesTask.memberTable + "(fmodelid, fyearid, fperiod)");
        }

        //检查有无t_eb_controlupgradctrldim表，没有则创建，备份控制维度
        if(!SqlBatchUtils.hasTable(ControlUpgradesTask.ctrlDimTable)){
            StringBuilder sql = new StringBuilder();
            sql.append("create table ").append(ControlUpgradesTask.ctrlDimTable).append(" (fentryid bigint default 0 not null, fid bigint default 0 not null, fdimensionid bigint default 0 not null, fseq int default 0 not null, ");
            // The primary key on fentryid gives one row per control dimension entry; the not-in
            // copy in backData relies on this to add each entry only once.
            sql.append("constraint pk_eb_controlupgctrldim").append(" primary key (fentryid))");
            DB.execute(BgBaseConstant.epm, sql.toString());
        }

        //检查有无t_eb_controlupgradecdn表，没有则创建，备份控制维度名称
        if(!SqlBatchUtils.hasTable(ControlUpgradesTask.ctrlDimNameTable)){
            StringBuilder sql = new StringBuilder();
            // fcontroldim is 200 characters wide, the same limit the joined dimension name in
            // execute is trimmed to fit.
            sql.append("create table ").append(ControlUpgradesTask.ctrlDimNameTable).append(" (fid bigint default 0 not null, fcontroldim nvarchar(200), ");
            sql.append("constraint pk_eb_controlupgcdn").append(" primary key (fid))");
            DB.execute(BgBaseConstant.epm, sql.toString());
        }
    }

    @Override
    public void execute() {
        // The forward upgrade; rollBack calls the same path with true.
        this.execute(false);
    }

    /**
     * loadConvertData runs once before the loop. Each model then runs in its own TX.requiresNew
     * transaction. A failure marks only that model's transaction for rollback and rethrows, which
     * stops the loop while earlier models stay committed.
     */
    public void execute(boolean isRollBack) {
        this.loadConvertData();
        int count = 1;
        for(Long modelId: this.getGlobalContext().getToUpModelIds()) {
            // count only numbers the progress log as current/total.
            log.info("control-upgrade-execute " + count + "/" + this.getGlobalContext().getToUpModelIds().size() + ": modelid = " + modelId);
            try(TXHandle tx = TX.requiresNew("eb/controlupgrade/" + modelId)) {
                try {
                    this.execute(modelId, isRollBack);
                } catch (Throwable e) {//标记事务回滚
                    tx.markRollback();
                    throw e;
                }
            }
            count++;
        }
    }

    /**
     * Per-model steps in order: control version, control dimensions, fetch rules, member mappings,
     * control rule settings, centralized entities. Then, on the forward path only, the record
     * conversion, and finally the move of control records into or out of the backup table.
     */
    private void execute(Long modelId, boolean isRollBack) {
        LogStats stats = new LogStats("budget-control-log : ");
        //控制版本
        ModelContext modelContext = this.getGlobalContext().getModelInfo(modelId);
        // Null on rollback; it is only read on the forward path.
        String ctrlTable = isRollBack ? null : BizModel.getBgControlRecordTable(modelContext.getDefaultBusModel().getId());
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObject[] ctrlVersions = BusinessDataServiceHelper.load("eb_controlversion", "id, datatype, audittrail, bussmodel", qFilter.toArray());
        // Only a model with exactly one control version is changed; zero or several versions are
        // just logged.
        if(ctrlVersions != null && ctrlVersions.length == 1){
            //设置业务模型为默认一个
            if(isRollBack) {
                ctrlVersions[0].set("audittrail", null);
                ctrlVersions[0].set("datatype", null);
                ctrlVersions[0].set("bussmodel", null);
            } else {
                // The forward path sets the audit trail member ATTotal, the data type member
                // Budget and the default business model. Rollback nulls all three.
                ctrlVersions[0].set("audittrail", modelContext.getModelCache().getDimension(SysDimensionEnum.AuditTrail.getNumber()).getMember("ATTotal").getId());
                ctrlVersions[0].set("datatype", modelContext.getModelCache().getDimension(SysDimensionEnum.DataType.getNumber()).getMember("Budget").getId());
                ctrlVersions[0].set("bussmodel", modelContext.getDefaultBusModel().getId());
            }
            //更新控制版本
            SaveServiceHelper.save(ctrlVersions);
            // Cache is cleared right after the save so later reads see the new version fields.
            CacheServiceHelper.clearCacheByScenVer();
        } else {
            log.info("control-upgrade-execute control version null!");
        }

        //控制维度
        String fields = "id, controldim, model.id,businessmodel.id,"
                + "entryentity.id,entryentity.dimensionid, entryentity.dimensionnumber,"
                + " entryentity.dimensionname, entryentity.issysdimension, entryentity.seq";
        DynamicObject[] ctrlDims = BusinessDataServiceHelper.load("eb_bgmcontroldimension"
                , fields, qFilter.toArray());
        /**
         * 收集控制维度中的用户自定义维度，用于生成控制记录表
         */
        List<Dimension> userDefinedDimensions = Lists.newArrayListWithExpectedSize(10);
        // The same exactly-one rule as for the control version.
        if(ctrlDims != null && ctrlDims.length == 1){
            if(isRollBack) {
                ctrlDims[0].set("businessmodel", null);
            } else {
                ctrlDims[0].set("businessmodel", modelContext.getDefaultBusModel().getId());
            }
            DynamicObjectCollection ctrlDimEntries = ctrlDims[0].getDynamicObjectCollection("entryentity");
            // Orders entries by seq ascending, with an entry that lacks seq placed ahead. The seq
            // renumbering below walks the entries in this order.
            ctrlDimEntries.sort(new Comparator<DynamicObject>(){
                @Override
                public int compare(DynamicObject o1, DynamicObject o2) {
                    if(o1 == null || o1.get("seq") == null) {
                        return -1;
                    }
                    if(o2 == null || o2.get("seq") == null) {
                        return 1;
                    }
                    return Long.compare(o1.getLong("seq"), o2.getLong("seq"));
                }
            });
            // seq is a one-based counter for the new order. isFirstUseDef makes DataType and
            // Metric go in only once, and isFirstNull makes BudgetPeriod go in only once.
            int seq = 1;
            Dimension dimension = null;
            boolean isFirstUseDef = true, isFirstNull = true;
            Long id = ctrlDims[0].getLong("id");
            List<Dimension> ctrlDimensions = Lists.newArrayListWithExpectedSize(ctrlDimEntries.size());
            if(isRollBack) {
                // Rollback restores the name saved in the backup; with no saved name the current
                // one is kept.
                if(this.getCtrlDimNameMap().containsKey(ctrlDims[0].getLong("id"))) {
                    ctrlDims[0].set("controldim", this.getCtrlDimNameMap().get(ctrlDims[0].getLong("id")));
                }
                Set<Long> hasDimId = new HashSet<>(ctrlDimEntries.size());
                //备份的控制维度及其分录id
                Map<Long, Long> backupDims = this.getCtrlDimMap().get(id);
                int index = 0;
                Long dimid = null;
                // With no backup for this record the entries are saved unchanged apart from the
                // business model.
                if(backupDims != null) {
                    List<Long> backupDimList = new ArrayList<>(backupDims.keySet());
                    //按备份顺序重设序号，移除备份中不存在的维度
                    Iterator<DynamicObject> it = ctrlDimEntries.iterator();
                    // Example: backup order A, B, C and current entries B, X, A. B gets seq 2, X
                    // is removed and A gets seq 1; the loop below then adds C with seq 3 and its
                    // backed-up entry id.
                    while(it.hasNext()) {
                        DynamicObject ctrlDim = it.next();
                        dimid = ctrlDim.getLong("dimensionid");
                        hasDimId.add(dimid);
                        index = backupDimList.indexOf(dimid);
                        if(index >= 0) {
                            // The backup map is a LinkedHashMap filled in seq order, so the
                            // index in its key list is the restored position; seq is one-based,
                            // e.g. index 0 becomes seq 1.
                            ctrlDim.set("seq", index + 1);
                        } else {
                            // Removing through the iterator keeps iteration over the live
                            // collection valid.
                            it.remove();
                        }
                    }
                    //补回备份中存在而当前缺失的维度
                    for(Map.Entry<Long, Long> entry: backupDims.entrySet()) {
                        if(hasDimId.contains(entry.getKey())) {
                            continue;
                        }
                        // A re-added entry reuses the backed-up entry id, and only dimensionid, id
                        // and seq are set on it.
                        DynamicObject ctrlDim = ctrlDimEntries.addNew();
                        ctrlDim.set("dimensionid", entry.getKey());
                        ctrlDim.set("id", entry.getValue());
                        ctrlDim.set("seq", backupDimList.indexOf(entry.getKey()) + 1);
                    }
                }
            } else {
                // Iterates over a copy because the branch below removes and adds entries on the
                // live collection.
                DynamicObject[] ctrlDimArrays = ctrlDimEntries.toArray(new DynamicObject[ctrlDimEntries.size()]);
                // With no entries, every dimension in the model cache is added in cache seq order,
                // numbered from 1. issysdimension is false for those that hasUserDefinedDimension
                // accepts.
                if(ctrlDimArrays.length == 0) {
                    //如果为空，则默认全部添加
                    List<Dimension> dimensions = new ArrayList<>(modelContext.getModelCache().getDimension());
                    dimensions.sort(Comparator.comparingInt(BaseCache::getSeq));
                    seq = 1;
                    for(Dimension d: dimensions) {
                        DynamicObject entry = ctrlDimEntries.addNew();
                        entry.set("seq", seq);
                        seq++;
                        entry.set("dimensionid", d.getId());
                        entry.set("dimensionnumber", d.getNumber());
                        entry.set("dimensionname", d.getName());
                        entry.set("issysdimension", Boolean.TRUE);
                        if(BgDimensionServiceHelper.hasUserDefinedDimension(d)){
                            userDefinedDimensions.add(d);
                            entry.set("issysdimension", Boolean.FALSE);
                        }
                        ctrlDimensions.add(d);
                    }
                } else {
                    // Example: entries E (not user defined), U (user defined) and Z (missing from
                    // the model) become E seq 1, DataType 2, Metric 3, U 4, with Z removed and
                    // BudgetPeriod added as 5. ctrlDimensions then holds E, DataType, Metric, U,
                    // BudgetPeriod in that order.
                    boolean isAddAudittril = false;
                    for(int i = 0; i < ctrlDimArrays.length; i++){
                        dimension = modelContext.getModelCache().getDimension(ctrlDimArrays[i].getLong("dimensionid"));
                        // A dimension the model cache no longer knows is dropped. The first such
                        // drop adds BudgetPeriod in its place.
                        if(dimension == null){
                            ctrlDimEntries.remove(ctrlDimArrays[i]);
                            if(isFirstNull) {
                                DynamicObject entry = ctrlDimEntries.addNew();
                                entry.set("seq", seq);
                                seq++;
                                entry.set("dimensionid", modelContext.getModelCache().getDimension(SysDimensionEnum.BudgetPeriod.getNumber()).getId());
                                entry.set("dimensionnumber", modelContext.getModelCache().getDimension(SysDimensionEnum.BudgetPeriod.getNumber()).getNumber());
                                entry.set("dimensionname", modelContext.getModelCache().getDimension(SysDimensionEnum.BudgetPeriod.getNumber()).getName());
                                entry.set("issysdimension", Boolean.TRUE);
                                ctrlDimensions.add(modelContext.getModelCache().getDimension(SysDimensionEnum.BudgetPeriod.getNumber()));
                                isFirstNull = false;
                            }
                        } else {
                            ctrlDimArrays[i].set("dimensionnumber", dimension.getNumber());
                            // DataType and Metric are inserted once, just before the first
                            // user-defined dimension.
                            if(isFirstUseDef && BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){
                                isAddAudittril = true;
                                DynamicObject auditTrail = ctrlDimEntries.addNew();
                                auditTrail.set("seq", seq);
                                seq++;
                                auditTrail.set("dimensionid", modelContext.getModelCache().getDimension(SysDimensionEnum.DataType.getNumber()).getId());
                                auditTrail.set("dimensionnumber", modelContext.getModelCache().getDimension(SysDimensionEnum.DataType.getNumber()).getNumber());
                                auditTrail.set("dimensionname", modelContext.getModelCache().getDimension(SysDimensionEnum.DataType.getNumber()).getName());
                                auditTrail.set("issysdimension", Boolean.TRUE);
                                ctrlDimensions.add(modelContext.getModelCache().getDimension(SysDimensionEnum.DataType.getNumber()));

                                auditTrail = ctrlDimEntries.addNew();
                                auditTrail.set("seq", seq);
                                seq++;
                                auditTrail.set("dimensionid", modelContext.getModelCache().getDimension(SysDimensionEnum.Metric.getNumber()).getId());
                                auditTrail.set("dimensionnumber", modelContext.getModelCache().getDimension(SysDimensionEnum.Metric.getNumber()).getNumber());
                                auditTrail.set("dimensionname", modelContext.getModelCache().getDimension(SysDimensionEnum.Metric.getNumber()).getName());
                                auditTrail.set("issysdimension", Boolean.TRUE);
                                ctrlDimensions.add(modelContext.getModelCache().getDimension(SysDimensionEnum.Metric.getNumber()));
                                isFirstUseDef = false;
                            }
                            // User-defined dimensions are collected for building the control
                            // record table columns in checkCtrlTable.
                            if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){
                                userDefinedDimensions.add(dimension);
                            }
                            ctrlDimensions.add(dimension);
                            //更新序号
                            ctrlDimArrays[i].set("seq", seq);
                            seq++;
                        }
                    }
                    // When no user-defined dimension was met, DataType and Metric are appended
                    // after all other entries instead.
                    if(!isAddAudittril) {
                        DynamicObject auditTrail = ctrlDimEntries.addNew();
                        auditTrail.set("seq", seq);
                        seq++;
                        auditTrail.set("dimensionid", modelContext.getModelCache().getDimension(SysDimensionEnum.DataType.getNumber()).getId());
                        auditTrail.set("dimensionnumber", modelContext.getModelCache().getDimension(SysDimensionEnum.DataType.getNumber()).getNumber());
                        auditTrail.set("dimensionname", modelContext.getModelCache().getDimension(SysDimensionEnum.DataType.getNumber()).getName());
                        auditTrail.set("issysdimension", Boolean.TRUE);
                        ctrlDimensions.add(modelContext.getModelCache().getDimension(SysDimensionEnum.DataType.getNumber()));

                        auditTrail = ctrlDimEntries.addNew();
                        auditTrail.set("seq", seq);
                        seq++;
                        auditTrail.set("dimensionid", modelContext.getModelCache().getDimension(SysDimensionEnum.Metric.getNumber()).getId());
                        auditTrail.set("dimensionnumber", modelContext.getModelCache().getDimension(SysDimensionEnum.Metric.getNumber()).getNumber());
                        auditTrail.set("dimensionname", modelContext.getModelCache().getDimension(SysDimensionEnum.Metric.getNumber()).getName());
                        auditTrail.set("issysdimension", Boolean.TRUE);
                        ctrlDimensions.add(modelContext.getModelCache().getDimension(SysDimensionEnum.Metric.getNumber()));
                    }
                }
                // The controldim text is the dimension names joined with commas in ctrlDimensions
                // order.
                StringBuilder name = new StringBuilder();
                for(Dimension dim: ctrlDimensions) {
                    if(name.length() > 0) {
                        name.append(",");
                    }
                    name.append(dim.getName());
                }
                // Anything over 199 characters is cut to 196 characters plus three dots. Example:
                // a 250-character name ends up 199 characters long.
                if(name.length() > 199) {
                    name.setLength(196);
                    name.append("...");
                }
                //更新controldim字段内容
                ctrlDims[0].set("controldim", name.toString());
            }
            //更新控制维度记录
            SaveServiceHelper.save(ctrlDims);
        } else {
            log.info("control-upgrade-execute control dimension fail!");
        }

        //取数规则
        fields = "id,model, showbussmodel,entryentity.id,"
                + "entryentity.application, entryentity.subentryentity.number, entryentity.subentryentity.id, "
                + "entryentity.subentryentity.bussmodel.id, entryentity.subentryentity.metricfield.id";
        // The rules are found through the cache, then each one is reloaded from the database
        // before editing. The saved objects are therefore the stored ones, not the cached copies.
        Map<Object, DynamicObject> dimRuleMaps = BusinessDataServiceHelper.loadFromCache("eb_dimmaterule"
                , fields, qFilter.toArray());
        DynamicObject[] dimRules = dimRuleMaps == null ? null : dimRuleMaps.values().toArray(new DynamicObject[0]);
        if(dimRules != null && dimRules.length != 0){
            for(int i = 0; i < dimRules.length; i++) {
                DynamicObject rule = dimRules[i];
                //从库查询取数规则
                rule = BusinessDataServiceHelper.loadSingle(rule.get("id"), "eb_dimmaterule");
                dimRules[i] = rule;
                for(DynamicObject entry: rule.getDynamicObjectCollection("entryentity")) {
                    for(DynamicObject subEntry: entry.getDynamicObjectCollection("subentryentity")) {
                        // The forward path sets every sub-entry's business model and sets the
                        // metric field to the Metric member Money; rollback nulls both.
                        if(isRollBack) {
                            subEntry.set("bussmodel", null);
                            subEntry.set("metricfield", null);
                        } else {
                            subEntry.set("bussmodel", modelContext.getDefaultBusModel().getId());
                            subEntry.set("metricfield", modelContext.getModelCache().getDimension(SysDimensionEnum.Metric.getNumber()).getMember("Money").getId());
                        }
                    }
                }

            }
            //更新取数规则 录入
            SaveServiceHelper.save(dimRules);

        } else {
            log.info("control-upgrade-execute control dimmaterule null!");
        }

        // This field list is reused for member mappings, control rule settings and centralized
        // entities, which all have a bussmodel field set or cleared the same way.
        fields = "id,model,bussmodel";
        DynamicObject[] dimMapping = BusinessDataServiceHelper.load("eb_dimmembermapping"
                , fields, qFilter.toArray());
        if(dimMapping != null && dimMapping.length != 0){
            for(DynamicObject mapping: dimMapping) {
                if(isRollBack) {
                    mapping.set("bussmodel", null);
                } else {
                    mapping.set("bussmodel", modelContext.getDefaultBusModel().getId());
                }
            }
            //更新维度成员映射
            SaveServiceHelper.save(dimMapping);
        } else {
            log.info("control-upgrade-execute control dimmembermapping null!");
        }

        DynamicObject[] ctrlSetttings = BusinessDataServiceHelper.load("eb_bgcontrolrulemain"
                , fields, qFilter.toArray());
        if(ctrlSetttings != null && ctrlSetttings.length != 0){
            for(DynamicObject settings: ctrlSetttings) {
                if(isRollBack) {
                    settings.set("bussmodel", null);
                } else {
                    settings.set("bussmodel", modelContext.getDefaultBusModel().getId());
                }
            }
            //更新设置 录入
            SaveServiceHelper.save(ctrlSetttings);
        } else {
            log.info("control-upgrade-execute control dimmembermapping fail!");
        }

        DynamicObject[] centralizeds = BusinessDataServiceHelper.load("eb_centralized_entity"
                , fields, qFilter.toArray());
        if(centralizeds != null && centralizeds.length != 0){
            for(DynamicObject centralized: centralizeds) {
                if(isRollBack) {
                    centralized.set("bussmodel", null);
                } else {
                    centralized.set("bussmodel", modelContext.getDefaultBusModel().getId());
                }
            }
            //更新设置 录入
            SaveServiceHelper.save(centralizeds);
            // The centralized cache for this model is cleared after its entities are saved.
            CacheServiceHelper.clearCacheByCentralized(modelId, stats);
        } else {
            log.info("control-upgrade-execute control centralized fail!");
        }

        //控制结果表结果置换
        if(ctrlDims != null && ctrlDims.length > 0 && !isRollBack) {
            // This Money metric id is written into every converted record.
            Long metricid = modelContext.getModelCache().getDimension(SysDimensionEnum.Metric.getNumber()).getMember("Money").getId();
            //检查并生成新的控制记录表结构
            try(TXHandle tx = TX.requiresNew("eb/controlupgradechecktable/" + modelId)) {
                try {
                    this.checkCtrlTable(modelId, modelContext.getDefaultBusModel().getId(), ctrlDims[0], userDefinedDimensions);
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }

            // The old columns come from the shared record table, and the new ones from this
            // model's table.
            Set<String> oldColumns = SqlBatchUtils.getColumns("t_eb_bgcontrolrecord");
            List<String> newColumns = new ArrayList<>(SqlBatchUtils.getColumns(ctrlTable));
            // Sorting puts the three parameter columns in the order fbgperiodid, fmetricid,
            // foccperiodid. The first three values of each parameter row follow that same order,
            // so renaming these columns or changing the sort breaks the match.
            Collections.sort(newColumns);

            StringBuilder insert = new StringBuilder();
            StringBuilder select = new StringBuilder();
            insert.append("insert into ").append(ctrlTable).append(" (");
            int initLength = insert.length();
            select.append(" select ");
            String oldColumn = null;
            //取交集
            for(String newColumn: newColumns) {
                oldColumn = null;
                if("fdtid".equalsIgnoreCase(newColumn)) {
                    oldColumn = "fdatatypeid";
                } else if ("fatid".equalsIgnoreCase(newColumn)) {
                    oldColumn = "faudittrailid";
                } else if ("fbgperiodid".equalsIgnoreCase(newColumn)) {
                    oldColumn = "?";
                } else if ("fmetricid".equalsIgnoreCase(newColumn)) {
                    oldColumn = "?";
                } else if ("foccperiodid".equalsIgnoreCase(newColumn)) {
                    oldColumn = "?";
                } else if(oldColumns.contains(newColumn)) {
                    oldColumn = newColumn;
                }
                if(oldColumn != null) {
                    // initLength marks the end of the opening parenthesis, so the comma goes in
                    // before every column except the first.
                    if (insert.length() > initLength) {
                        insert.append(", ");
                        select.append(", ");
                    }
                    insert.append(newColumn);
                    select.append(oldColumn);
                }
            }
            // The five WHERE parameters follow the first three values in each parameter row. Each
            // row therefore copies one model, org, account, year and period group of old records.
            insert.append(") ").append(select).append(" from ").append("t_eb_bgcontrolrecord")
                    .append(" where fmodelid = ? and forgunitid = ? and faccountid = ? and fyearid = ? and fperiodid = ?");
            // Parameters are grouped by org unit so each org's batch runs in its own transaction.
            Map<Long, List<Object[]>> convertParams = Maps.newHashMapWithExpectedSize(1000);
            Map<String, Long> convertPeriodMap = this.getConvertPeriodMap().get(modelId);
            // Without a period snapshot for this model the method returns here, which also skips
            // the backup move below. The model's rows then stay in t_eb_bgcontrolrecord.
            if(convertPeriodMap == null) {
                log.info("control-upgrade-execute control convertperiodmap null!");
                return;
            }
            //按组织收集期间转换参数
            DataSet ds = DB.queryDataSet("queryControlRecord", BgBaseConstant.epm
                    , "select fmodelid, forgunitid, faccountid, fyearid, fperiodid, foccperiodid"
                            + " from t_eb_bgcontrolrecord where fmodelid = ? "
                            + " group by fmodelid, forgunitid, faccountid, fyearid, fperiodid, foccperiodid",
                    new Object[] {modelId});
            try {
                if(ds != null) {
                    Long orgunitid = null, year = null, period = null, bgperiodid = null, occperiodid = null;
                    List<Object[]> subParams = null;
                    Row row = null;
                    while(ds.hasNext()) {
                        row = ds.next();
                        orgunitid = row.getLong("forgunitid");
                        // The org's list is created before the checks, so an org whose rows are
                        // all skipped ends up with an empty batch.
                        subParams = convertParams.computeIfAbsent(orgunitid, f -> Lists.newArrayListWithExpectedSize(1000));
                        //FYEARID,FPERIOD
                        year = row.getLong("fyearid");
                        period = row.getLong("fperiodid");
                        // The key is the year id and period id joined by an underscore, the same
                        // format loadConvertData builds. Example: year 101 and period 202 give
                        // 101_202.
                        bgperiodid = convertPeriodMap == null ? null : convertPeriodMap.get(year + "_" + period);
                        if(bgperiodid == null) {
                            log.info("control-upgrade-execute control bgperiod null: year = " + year + " period:" + period);
                            continue;
                        }
                        // From here on "period" holds the occupation period; the WHERE clause below
                        // matches fperiodid against the record's own period, read again from the row.
                        period = row.getLong("foccperiodid");
                        // A missing occupation period is stored as 0; otherwise it is converted
                        // with the same year, and a row whose key has no match is skipped.
                        if(IDUtils.isNull(period)){
                            occperiodid = 0L;
                        } else {
                            occperiodid = convertPeriodMap == null ? null : convertPeriodMap.get(year + "_" + period);
                            if(occperiodid == null) {
                                log.info("control-upgrade-execute control occperiod null: year = " + year + " period:" + period);
                                continue;
                            }
                        }
                        //FBGPERIODID,FMETRICID,FOCCPERIODID,FMODELID,FORGUNITID,FACCOUNTID,FYEARID,FPERIODID
                        subParams.add(new Object[] {bgperiodid, metricid, occperiodid, modelId
                                , orgunitid, row.getLong("faccountid"), year, row.getLong("fperiodid")});
                    }
                }
            } finally {
                if(ds != null) {
                    ds.close();
                }
            }

            //批量执行插入
            for(Map.Entry<Long, List<Object[]>> entry: convertParams.entrySet()) {
                // Each org's batch commits in its own new transaction, so orgs already done stay
                // committed if a later one fails and rethrows.
                try (TXHandle tx1 = TX.requiresNew("eb/controlupgrade/" + entry.getKey())) {
                    try {
                        this.excuteSql(insert.toString(), entry.getValue());
                    } catch (Throwable e) {//标记事务回滚
                        tx1.markRollback();
                        throw e;
                    }
                }
            }
        }

        //控制结果表备份
        String backTable = "t_eb_bgcontrolrecord_bak";
        // The backup table is shared by all models, and rows are told apart by fmodelid.
        boolean hasBackTable = false;
        Set<String> columns;
        String alFields;
        if(SqlBatchUtils.hasTable(backTable)){
            hasBackTable = true;
            // When the backup table exists, it is first checked with checkExistOccTypeByRecord
            // before any copy.
            BgControlRecordUtils.checkExistOccTypeByRecord(backTable);
        }
        // The live table's columns, narrowed below to those the backup table also has so the
        // insert and select lists match.
        columns = SqlBatchUtils.getColumns("t_eb_bgcontrolrecord");
        alFields = StringUtils.join(columns, ",");
        // Rollback first points index rows back to the shared table, then copies this model's rows
        // back and deletes them from the backup. Without a backup table nothing happens here.
        if(isRollBack){
            //退回：首先检查备份表是否存在
            if(hasBackTable){
                Set<String> backColumns = SqlBatchUtils.getColumns(backTable);
                columns.retainAll(backColumns);
                alFields = StringUtils.join(columns, ",");
                //先更新BgControlIndex表的table为当前表
                DB.execute(BgBaseConstant.epm, "update t_eb_bgcontrolindex t0 set ftable = ?"
                                + " where exists(select fbizId from " + backTable + " t1"
                                + " where t1.fmodelid = ? and t1.fentitynumber = t0.fentitynumber and t1.fbizid = t0.fbizid)",
                        new Object[]{"t_eb_bgcontrolrecord", modelId});
                String sql = "insert into " + "t_eb_bgcontrolrecord"
                        + "(" + alFields + ") "
                        + "select " + alFields + " from " + backTable + " where fmodelid = ?";
                DB.execute(BgBaseConstant.epm, sql, new Object[]{modelId});
                DB.execute(BgBaseConstant.epm, "delete from " + backTable + " where fmodelid = ?", new Object[]{modelId});
            }
        } else {
            // On the forward path, index rows still naming the shared table are repointed to the
            // model table when their fbizid exists there.
            if(SqlBatchUtils.hasTable(ctrlTable)){
                //先更新BgControlIndex表的table为当前表
                DB.execute(BgBaseConstant.epm, "update t_eb_bgcontrolindex set ftable = ?"
                                + " where ftable = ? and exists (select fbizid from " + ctrlTable + " where fbizid = " + "t_eb_bgcontrolindex" + ".fbizid)",
                        new Object[]{ctrlTable, "t_eb_bgcontrolrecord"});
                boolean hasCr = false;
                // Probes whether the shared table holds any row at all, of any model; when it is
                // empty, no backup table is created or filled.
                DataSet ds = DB.queryDataSet("queryControlRecord", BgBaseConstant.epm
                        , "select top 1 fid from " + "t_eb_bgcontrolrecord");
                try {
                    if(ds.hasNext()) {
                        hasCr = true;
                    }
                } finally {
                    if(ds != null) {
                        ds.close();
                    }
                }
                if(hasCr){
                    if(!SqlBatchUtils.hasTable(backTable)){
                        // Creates the backup table from the shared table through UpgradesTaskUtil,
                        // with an index on fbizId and fentitynumber, the columns the rollback
                        // index update matches on.
                        UpgradesTaskUtil.getInstance().createBackupTable(DBRoute.of("epm"), backTable, "t_eb_bgcontrolrecord");
                        DB.execute(BgBaseConstant.epm, "create index ix_eb_bgcontrolrbk on " + backTable + "(fbizId, fentitynumber)");
                    }
                    Set<String> backColumns = SqlBatchUtils.getColumns(backTable);
                    columns.retainAll(backColumns);
                    alFields = StringUtils.join(columns, ",");
                    String sql = "insert into " + backTable
                            + "(" + alFields + ") "
                            + "select " + alFields + " from " + "t_eb_bgcontrolrecord" + " where fmodelid = ?";
                    // The model's rows are copied to the backup before they are deleted from the
                    // shared table; rollback reverses both steps.
                    DB.execute(BgBaseConstant.epm, sql, new Object[]{modelId});
                    DB.execute(BgBaseConstant.epm, "delete from " + "t_eb_bgcontrolrecord" + " where fmodelid = ?", new Object[]{modelId});
                }
            }
        }
    }

    private void excuteSql(String sql, List<Object[]> paramsList) {
        // Runs the statement once per parameter array as a single batch on the epm route.
        DB.executeBatch(BgBaseConstant.epm, sql, paramsList);
    }

    /**
     * 根据模型、业务模型、维度设置生成相应的记录表
     */
    private void checkCtrlTable(Long modelId, Long bussModelId
            , DynamicObject ctrlDims, List<Dimension> userDefinedDimensions) {
        // 生成两个控制表
        BgControlUtils.checkBgControlRecord(modelId, bussModelId, ctrlDims,
                userDefinedDimensions);
        // After the record table, the record index table is checked, and then the entry and
        // occupation period columns are checked on the resulting record table.
        BgControlUtils.checkBgControlRecordIndex(modelId, bussModelId, ctrlDims);
        // The table name comes from BgControlUtils here, while execute derives its name through
        // BizModel.
        String controlTable = BgControlUtils.getBgControlRecordTable(modelId, bussModelId);
        BgControlRecordUtils.checkExistEntryByRecord(controlTable);
        BgControlRecordUtils.checkExistOccPeriodByRecord(controlTable);
    }

    @Override
    public void rollBack() {
        // getMap stores its maps in the group context, so one is created when none is set yet.
        if(this.getGroupContext() == null) {
            this.setGroupContext(new GroupContext());
        }
        this.execute(true);
    }

    /**
     * Nothing to release.
     */
    @Override
    public void release() {
    }

    /**
     * Nothing is loaded here; execute calls loadConvertData itself.
     */
    @Override
    public void loadData() {
    }

    /**
     * Clears and refills the five group context maps from the helper tables. The period maps are
     * keyed by model id, the dimension order and names by control dimension record id.
     */
    public void loadConvertData() {
        this.getPeriodMap().clear();
        this.getPeriodYearMap().clear();
        this.getConvertPeriodMap().clear();
        String sql = "select fid, fyearid, fperiod, fmodelid from " + ControlUpgradesTask.memberTable;
        DataSet ds = DB.queryDataSet("queryMemberTable", BgBaseConstant.epm, sql);
        try {
            Long modelId = null, periodId = null, year = null, period = null;
            // Example: a row with fid 9, fyearid 5, fperiod 6 and fmodelid 1 gives periodMap 1 → 9
            // → 6, periodYearMap 1 → 9 → 5 and convertPeriodMap 1 → 5_6 → 9. When two rows share a
            // year and period within a model, the later row's id wins.
            for(Row row: ds) {
                modelId = row.getLong("fmodelid");
                periodId = row.getLong("fid");
                year = row.getLong("fyearid");
                period = row.getLong("fperiod");
                this.getPeriodMap().computeIfAbsent(modelId, m -> Maps.newHashMap()).put(periodId, period);
                this.getPeriodYearMap().computeIfAbsent(modelId, m -> Maps.newHashMap()).put(periodId, year);
                this.getConvertPeriodMap().computeIfAbsent(modelId, m -> Maps.newHashMap()).put(year + "_" + period, periodId);
            }
        } finally {
            if(ds != null) {
                ds.close();
            }
        }

        this.getCtrlDimMap().clear();
        // Ordered by fseq so the insertion order of the linked maps below is the backed-up order.
        sql = "select fentryid, fdimensionid, fid from t_eb_controlupgradctrldim order by fseq";
        ds = DB.queryDataSet("queryCtrlDimTable", BgBaseConstant.epm, sql);
        try {
            Long id = null, entryid = null, dimensionid = null;
            for(Row row: ds) {
                id = row.getLong("fid");
                entryid = row.getLong("fentryid");
                dimensionid = row.getLong("fdimensionid");
                // A linked map keeps dimensions in their backed-up seq order, which rollback uses as
                // the restored sequence.
                this.getCtrlDimMap().computeIfAbsent(id, m -> Maps.newLinkedHashMapWithExpectedSize(10)).put(dimensionid, entryid);
            }
        } finally {
            if(ds != null) {
                ds.close();
            }
        }

        this.getCtrlDimNameMap().clear();
        // With no name table the map stays empty and rollback keeps each current controldim text.
        if(SqlBatchUtils.hasTable("t_eb_controlupgradecdn")) {
            sql = "select fid, fcontroldim from t_eb_controlupgradecdn";
            ds = DB.queryDataSet("queryCtrlDimNameTable", BgBaseConstant.epm, sql);
            try {
                Long id = null;
                for(Row row: ds) {
                    id = row.getLong("fid");
                    this.getCtrlDimNameMap().put(id, row.getString("fcontroldim"));
                }
            } finally {
                if(ds != null) {
                    ds.close();
                }
            }
        }
    }

    //周期年
    private Map<Long, Map<Long, Long>> getPeriodYearMap() {
        // Model id to budget period id to year id.
        return this.getMap("periodYearMap");
    }

    //周期ID
    private Map<Long, Map<Long, Long>> getPeriodMap() {
        // Model id to budget period id to period id.
        return this.getMap("periodMap");
    }

    //旧周期ID与年周期转新周期Id
    private Map<Long, Map<String, Long>> getConvertPeriodMap() {
        // Model id to the year_period key to budget period id.
        return this.getMap("convertPeriodMap");
    }

    //旧控制维度顺序
    private Map<Long, LinkedHashMap<Long, Long>> getCtrlDimMap() {
        // Control dimension record id to dimension id and entry id, kept in backup order.
        return this.getMap("ctrlDimMap");
    }

    //老控制维度名称存储
    private Map<Long, String> getCtrlDimNameMap() {
        // Control dimension record id to its backed-up name text.
        return this.getMap("ctrlDimNameMap");
    }

    /**
     * Each typed getter shares one map stored under its key in the group context. The map is
     * created on first access and kept, so every later call returns the same instance. This
     * requires a group context to be set.
     */
    private Map getMap(String key) {
        Map map = (Map) this.getGroupContext().getParam(key);
        if(map == null) {
            map = Maps.newHashMap();
            this.getGroupContext().addParam(key, map);
        }
        return map;
    }
}
