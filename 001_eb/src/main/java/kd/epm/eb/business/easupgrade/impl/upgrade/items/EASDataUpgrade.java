/*
 * Moves budget fact data from synced EAS cube tables into the model's default dataset cube.
 * $upgrade first checks earlier results and syncs the reference cube, plus the offset cube when
 * the EAS schema has consolidation-company members. It then reloads the table map and fills run
 * data with dimension, member, period and scenario lookups. upgradeData streams each source row
 * through toCell, which maps every dimension to a member number and builds BGCell objects, and
 * saveToOlap writes them to the cube. Offset rows are merged by member key before one final save.
 * Progress counts and per-row failure details go into the EasDataUpgradeLog held in run data and
 * are persisted through the shared log service.
 */
package kd.epm.eb.business.easupgrade.impl.upgrade.items;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.easupgrade.constant.EasUpgradeConstants;
import kd.epm.eb.business.easupgrade.enums.Status;
import kd.epm.eb.business.easupgrade.face.IEASSchema;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.face.IRunData;
import kd.epm.eb.business.easupgrade.face.IRunUpgrade;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.dao.EASDim;
import kd.epm.eb.business.easupgrade.impl.dao.EASMember;
import kd.epm.eb.business.easupgrade.impl.dao.EasDataUpgradeDetail;
import kd.epm.eb.business.easupgrade.impl.dao.EasDataUpgradeLog;
import kd.epm.eb.business.easupgrade.impl.dao.NewMember;
import kd.epm.eb.business.easupgrade.impl.dao.OffsetCell;
import kd.epm.eb.business.easupgrade.impl.dao.PeriodMember;
import kd.epm.eb.business.easupgrade.impl.upgrade.EasDataUpgradeLogService;
import kd.epm.eb.business.easupgrade.sync.BaseDataSyncImpl;
import kd.epm.eb.business.easupgrade.utils.EASDimUpgradeUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.olapdao.BgmdOlapWriter;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @title 数据升级
 **/
public class EASDataUpgrade extends AbstractEASUpgrade{

    /**
     * One service instance shared by every upgrade object; it adds and updates both the main log
     * record and its detail rows.
     */
    public static final EasDataUpgradeLogService easDataUpgradeLogService = EasDataUpgradeLogService.getInstance();



    /**
     * Builds a new instance per call; param and context carry the EAS schema, the synced table
     * names and the run data that this step shares with the other upgrade steps.
     */
    public static IRunUpgrade get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context){
        return new EASDataUpgrade(param, context);
    }

    protected EASDataUpgrade(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        super(param, context);

    }

    @Override
    protected String getUpgradeInfo() {
        // Key under which this step's success or error entry is added to the shared result list.
        return "upgrade-data";

    }

    @Override
    protected void $upgrade() {
        try {
            boolean checker = EASUpgradeResult.isSuccess(getResult());// 前序升级未成功则不升级数据
            if (!checker) {
                // The log is still written on this early exit, so the FAILED status and the text
                // of the earlier results are persisted.
                addDataUpgradeLog(false);
                return;
            }
            // Run data must hold a model cache before upgradeData reads dimension lists from it.
            initModelCache();
            IEASUpgradeParam param = getParam();

            BaseDataSyncImpl sync = new BaseDataSyncImpl();

            //数据同步
            IEASSchema easSchema = param.getEASSchema();
            String refCube = easSchema.getRefCube();
            Long upgradeSourceId = param.getUpgradeSourceId();

            // Written with SYNC status before syncing starts. setTotal later moves it to UPGRADE,
            // and the success path moves it to SUCCEED.
            addDataUpgradeLog(true);

            try {
                if (param.isSyncData()) {
                    sync.startSync(upgradeSourceId, refCube);
                }
            } catch (Exception e) {
                // A sync error stops the upgrade only when no synced table name is known for the
                // cube. If a table already exists, the error is just logged and the upgrade
                // continues with the data already in that table.
                if (param.getSyncTableName(refCube) == null) {
                    throw new KDBizException(e.getMessage());
                }
                log.info(e.getMessage());
            }
            // 获取Eas抵销模型的抵销公司维度的成员
            List<EASMember> easMembers = EASDimUpgradeUtils.getDimRefMember(getParam(), easSchema.getSchemaId(), "BG_Organization", Integer.valueOf(3));
            // The consolidation flag depends only on whether this lookup returns any member. It
            // later decides whether the offset cube is synced, counted in setTotal and upgraded in
            // upgradeData.
            easSchema.setHasConsolidationDim(!easMembers.isEmpty());
            if (easSchema.isHasConsolidationDim()) {
                String offsetCube = easSchema.getOffsetRefCube();
                try {
                    if (param.isSyncData()) {
                        sync.startSync(upgradeSourceId, offsetCube);
                    }
                } catch (Exception e) {
                    if (param.getSyncTableName(offsetCube) == null) {
                        throw new KDBizException(e.getMessage());
                    }
                    log.info(e.getMessage());
                }
            }
            // setTotal, queryDataSql callers and the init methods below all build SQL from
            // getSyncTableName, so they must run after this refresh.
            param.setTableMap();    //数据同步之后再获取一次表映射

            // The four init steps must run before upgradeData because toCell reads every map they
            // fill. initDimMap also registers EASDim entries on the schema, and the field
            // collection and getCustomDimField resolve columns through these entries.
            initDimMap();         //将维度映射添加到runData
            initMemberMap();      //将成员映射添加到runData：变量为getNumberMappingMap()、getIdMappingMap()
            initPeriodMap();      //将成员map添加到runData：setPeriodIdMemberMap()
            initScenrioIdTypeMap();       //将场景编码类型添加到runData：setScenrioIdTypeMap()

            upgradeData();
            getResult().add(EASUpgradeResult.run(getUpgradeInfo(), "success"));
            EasDataUpgradeLog dataUpLog = getContext().getRunData().getEasDataUpgradeLog();
            // The success and fail counts kept on the log are the ones last written by saveToOlap;
            // only the status changes here.
            dataUpLog.setStatus(Status.SUCCEED.getVal());
            easDataUpgradeLogService.update(dataUpLog);
        } catch (Exception ex) {
            getResult().add(EASUpgradeResult.error(getUpgradeInfo(), CommonServiceHelper.getStackTraceStr(ex)));
            // The error result was appended just above, so the info text written with the FAILED
            // status includes this stack trace.
            addDataUpgradeLog(false);
            log.error("eas-data-upgrade-error:", ex);
            return;
        } finally {
            // The latch is optional; when the caller supplies none, nothing waits on this step.
            if (getCountDownLatch() != null) {
                getCountDownLatch().countDown();
            }
            getStats().addInfo("end-data-upgrade.");
            log.info(getStats().toString());
        }

    }

    /**
     * Fills the shared log record with the upgrade model id, a SYNC or FAILED status and the
     * concatenated text of every result collected so far, then adds it through the service.
     */
    private void addDataUpgradeLog(boolean success) {
        IRunData runData = getContext().getRunData();
        EasDataUpgradeLog dataUpLog = runData.getEasDataUpgradeLog();
        dataUpLog.setUpgradeModelId(getParam().getUpgradeModelId());
        dataUpLog.setStatus(success ? Status.SYNC.getVal() : Status.FAILED.getVal());
        StringBuilder info = new StringBuilder();
        List<IEASUpgradeResult> results = getResult();
        for (IEASUpgradeResult result : results) {
            info.append(result.getAllInfo());
        }
        dataUpLog.setInfo(info.toString());
        easDataUpgradeLogService.add(dataUpLog);
    }


    /**
     * Validates the target dimensions and builds the source column list, then sets the total. The
     * main reference cube is upgraded in buffered batches. When consolidation is present the
     * offset cube follows, with its rows merged in memory. The success and fail counters carry
     * over from the main phase into the offset phase, so the last save writes cumulative counts.
     */
    private void upgradeData() {
        IRunData runData = getContext().getRunData();
        IEASUpgradeParam param = getParam();
        IEASSchema easSchema = param.getEASSchema();
        IModelCacheHelper modelCache = runData.getModelCache();

        Long modelId = modelCache.getModelobj().getId();
        // Cells are always written to the model's default dataset, and its dimension list decides
        // which dimensions each cell carries.
        DynamicObject dataset = DataSetServiceHelper.loadDefault(modelId);
        long dataSetId = dataset.getLong("id");

        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);

        List<String> dimNumberList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            String dimensionNumber = dimension.getNumber();
            dimNumberList.add(dimensionNumber);
        }

        //兼容星瀚Eas字段
        Set<String> fields = new HashSet<>(EasUpgradeConstants.EAS_EB_DIM_MAP.keySet());
        // The column set starts from the keys of the constant EAS-to-EB dimension map. Each mapped
        // EAS dimension adds its own mapped column, except BG_Consolidation, whose column is added
        // only for the offset query.
        Map<String, String> dimNumMap = runData.getDimNumMap();

        for (Map.Entry<String, String> entry : dimNumMap.entrySet()) {
            String newDim = entry.getValue();
            // Any mapped target dimension missing from the default dataset stops the whole upgrade
            // with a message naming that dimension.
            if (!dimNumberList.contains(newDim)) {
                throw new KDBizException(ResManager.loadResFormat("默认数据集缺少维度%1，无法升级数据，请检查是否已删除", "EASDataUpgrade_2", "epm-eb-business", newDim));
            }
            String oldDim = entry.getKey();
            EASDim easDim = easSchema.getEASDim(oldDim);
            if (easDim != null && !"BG_Consolidation".equals(oldDim)) {
                fields.add(easDim.fieldMapped);
            }
        }

        // Resolved once and reused as the AuditTrail member of every cell, both main and offset.
        String defalutAuditTrail = getDefalutAuditTrail(modelCache);

        // Must run before the first saveToOlap because that method derives the wait count from the
        // total.
        setTotal(easSchema);

        // These count source rows, not cells: one row can produce several cells when its period
        // expands over several EasPeriod members.
        long successCount = 0;
        long failCount = 0;
        // For columns {fentity, faccount} on table T the query is "select
        // fid,fvalue,fstate,fentity,faccount from T". Column order follows HashSet iteration and
        // is not fixed.
        String sql = queryDataSql(param.getSyncTableName(easSchema.getRefCube()), fields);
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
            if(dataSet != null){
                // The batch limit is measured in cells, not rows, so one expanded row can push the
                // buffer past 100000 before the check fires.
                int size = 100000;
                List<BGCell> datas = new ArrayList<>(size);
                while (dataSet.hasNext()) {
                    Row data = dataSet.next();
                    List<BGCell> bgCells = toCell(data, defalutAuditTrail, dimensionList);
                    // An empty list counts as a failed row. Most rejection paths in toCell also
                    // queue a detail record, but an empty source column returns without one.
                    if (!bgCells.isEmpty()) {
                        successCount++;
                        datas.addAll(bgCells);
                    }else{
                        failCount ++;
                    }

                    // Once 100000 cells are buffered, a copy is saved on this thread and the
                    // buffer is cleared. Each save writes the log counts that are current at that
                    // point. The counts are copied into final locals holding the values from that
                    // moment.
                    if (datas.size() >= size) {
                        long finalSuccessCount = successCount;
                        long finalFailCount = failCount;
                        ArrayList<BGCell> copyDatas = new ArrayList<>(datas);
                        saveToOlap(copyDatas, modelId, dataSetId, finalSuccessCount, finalFailCount);

                        datas.clear();
                    }

                }
                // This final save flushes the remaining cells. It runs even when the buffer is
                // empty, so the latest counts and queued details are still persisted.
                saveToOlap(datas, modelId, dataSetId, successCount, failCount);
            }
        }


        // The same column set is mutated here, so the offset query selects every main column plus
        // the consolidation column and funionid.
        if (easSchema.isHasConsolidationDim()) {
            EASDim consolidationDim = getParam().getEASSchema().getEASDim("BG_Consolidation");
            fields.add(consolidationDim.fieldMapped);
            fields.add("funionid");

            String offsetSql = queryOffsetDataSql(param.getSyncTableName(easSchema.getOffsetRefCube()), fields);
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), offsetSql)) {
                if(dataSet != null){
                    // Keyed by each cell's member key. toCell sums cells that share a key and a
                    // state, so after the loop the map holds one cell per key, and they are saved
                    // in a single call rather than in batches.
                    Map<String, OffsetCell> membelCellMap = new HashMap<>(16);
                    while (dataSet.hasNext()) {
                        Row data = dataSet.next();
                        List<BGCell> bgCells = toCell(data, defalutAuditTrail, dimensionList, true, membelCellMap);
                        if (!bgCells.isEmpty()) {
                            // The counters keep growing from the main-phase values, so the totals
                            // in the log cover both cubes.
                            successCount++;
                        }else{
                            failCount ++;
                        }
                    }

                    List<BGCell> datas = new ArrayList<>(membelCellMap.size());
                    for (OffsetCell offsetCell : membelCellMap.values()) {
                        datas.add(offsetCell.getCell());
                    }
                    saveToOlap(datas, modelId, dataSetId, successCount, failCount);
                }
            }
        }

    }

    /**
     * Counts fid rows in the main table, plus rows in the offset table limited to the same two
     * consolidation members the offset query reads, so the total matches the rows upgradeData will
     * visit. It stores that sum as both total and wait count and sets status UPGRADE.
     */
    private void setTotal(IEASSchema easSchema) {
        IEASUpgradeParam param = getParam();
        long total = 0;
        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), "select count(fid) count from " + param.getSyncTableName(easSchema.getRefCube()));
        if (dataSet != null && dataSet.hasNext()) {
            total += dataSet.next().getLong("count");
        }

        if (easSchema.isHasConsolidationDim()) {
            EASDim consolidationDim = getParam().getEASSchema().getEASDim("BG_Consolidation");
            String field = consolidationDim.fieldMapped;
            // The IN list matches queryOffsetDataSql; if the two lists differ, the wait count
            // derived in saveToOlap would not reach zero.
            DataSet offsetDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), "select count(fid) count from " + param.getSyncTableName(easSchema.getOffsetRefCube()) + " where " + field + " in ('Csl:CSL-05', 'Csl:CSL-06')");
            if (offsetDataSet != null) {
                total += offsetDataSet.next().getLong("count");
            }
        }
        EasDataUpgradeLog easDataUpgradeLog = getContext().getRunData().getEasDataUpgradeLog();
        easDataUpgradeLog.setTotalCount(total);
        easDataUpgradeLog.setWaitCount(total);
        easDataUpgradeLog.setStatus(Status.UPGRADE.getVal());
        easDataUpgradeLogService.update(easDataUpgradeLog);
    }



    /**
     * Persists the details queued by addDataUpgradeDetail and then clears the queue, so each
     * detail is written once, at the next saveToOlap.
     */
    private void saveUpgradeDataLog(){
        IRunData runData = getContext().getRunData();
        easDataUpgradeLogService.addDetailsLogs(runData.getEasDataUpgradeDetails());
        runData.clearEasDataUpgradeDetails();
    }

    /**
     * For column fc on table T this gives the main select followed by " where fc in ('Csl:CSL-05',
     * 'Csl:CSL-06') order by fc, fstate", so rows arrive grouped by consolidation member and then
     * by state.
     */
    private String queryOffsetDataSql(String refCube, Set<String> fields) {
        EASDim consolidationDim = getParam().getEASSchema().getEASDim("BG_Consolidation");
        String field = consolidationDim.fieldMapped;
        return queryDataSql(refCube, fields) + " where " + field + " in ('Csl:CSL-05', 'Csl:CSL-06') order by " + field + ", fstate";
    }

    /**
     * The loop leaves a trailing comma that substring drops; with no fields the result is "select
     * fid,fvalue,fstate from T".
     */
    private String queryDataSql(String refCube, Set<String> fields) {
        StringBuilder query = new StringBuilder();
        query.append("select fid,fvalue,fstate,");
        for (String field : fields) {
            query.append(field).append(",");
        }
        return query.substring(0, query.length() - 1) + " from " + refCube;
    }

    /**
     * Returns EntityInput itself when it is a leaf. Otherwise it returns the first detail child
     * whose audit-trail use is "10", and it throws when no child qualifies.
     */
    private String getDefalutAuditTrail(IModelCacheHelper modelCache) {
        Member member = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
        if (member.isLeaf()) {
            return member.getNumber();
        } else {
            List<Member> detailChildren = modelCache.getDetailChildren(member);
            for (Member detailChild : detailChildren) {
                if ("10".equals(detailChild.getAuditTrailUse())) {
                    return detailChild.getNumber();
                }
            }
        }
        throw new KDBizException(ResManager.loadKDString("线索成员EntityInput不是明细成员，其所有下级明细成员都不是编制用途的成员。", "EASDataUpgrade_1", "epm-eb-business"));
    }

    /**
     * Updates the log counts first. For example, a total of 1000 with 600 successes and 50
     * failures gives a wait count of 350. It then flushes queued details and, if there are cells,
     * opens a writer on the dataset's cube covering every dataset dimension. A cell the writer
     * rejects is only logged: it is not added to the fail count, and the remaining cells are still
     * written. The writer is closed by try-with-resources.
     */
    private void saveToOlap(List<BGCell> cells, Long modelId, Long dataSetId, long successCount, long failCount) {
        EasDataUpgradeLog easDataUpgradeLog = getContext().getRunData().getEasDataUpgradeLog();
        easDataUpgradeLog.setSuccessCount(successCount);
        easDataUpgradeLog.setFailCount(failCount);
        easDataUpgradeLog.setWaitCount(easDataUpgradeLog.getTotalCount() - easDataUpgradeLog.getSuccessCount() - easDataUpgradeLog.getFailCount());
        easDataUpgradeLogService.update(easDataUpgradeLog);

        saveUpgradeDataLog();
        if (cells.size() > 0) {
            IModelCacheHelper modelCache = getContext().getRunData().getModelCache();
            List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);

            SaveRequest request = new SaveRequest(modelId, dataSetId, cells);
            List<String> writeDims = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            try ( BgmdOlapWriter writer = BgmdShrekDao.getInstance().save(modelCache, AlgoCalcUtils.getCubeNumber(request.getDatasetId()), writeDims, null, request.getFixMemberList()); ) {
                for (BGCell cell : cells) {
                    try {
                        writer.addValue(cell);
                    }catch (Exception e){
                        log.error("EASDataUpgrade - error : "+e.getMessage());
                    }
                }
            }
        }
    }


    private List<BGCell> toCell(Row data, String defalutAuditTrail, List<Dimension> dimensionList) {
        // The null map is never read, because toCell touches the map only when isOffset is true.
        return toCell(data, defalutAuditTrail, dimensionList, false, null);
    }



    /**
     * Converts one source row into cells. The member array holds fvalue first, then one member
     * number per dataset dimension, skipping EasPeriod and, when periods expand, BudgetPeriod. The
     * parallel dimension list has no slot for the value. The first dimension that cannot be
     * resolved ends the row with an empty list. In offset mode the cells are also sign-adjusted
     * and merged into memberCellMap.
     */
    private List<BGCell> toCell(Row data, String defalutAuditTrail, List<Dimension> dimensionList, boolean isOffset, Map<String, OffsetCell> memberCellMap) {
        List<BGCell> cells = new ArrayList<>(10);
        try {
            IRunData runData = getContext().getRunData();
            IEASSchema easSchema = getContext().getEASSchema();
            List<String> dimensionNumberList = new ArrayList<>(dimensionList.size());
            List<Object> members = new ArrayList<>(dimensionList.size());
            // The value sits at index 0 and has no dimension entry, so members is always one
            // element longer than dimensionNumberList.
            members.add(data.getBigDecimal("fvalue"));

            String fieldValue = "";
            Map<String, String> scenrioIdTypeMap = runData.getScenrioIdTypeMap();
            // A scenario missing from the map gives a null type, which later selects CurrentPeriod
            // for ChangeType.
            String scenarioType = scenrioIdTypeMap.get(data.getString("fscenario"));

            Map<String, PeriodMember> periodIdMemberMap = runData.getPeriodIdMemberMap();
            Map<String, Map<String, NewMember>> numberMappingMap = runData.getNumberMappingMap();
            Set<String> easPeriods = new HashSet<>(16);
            String budgetPeriodMemberNumber = "";

            String offset = "";
            String direction = "";
            String unionid = "";
            String state = "";
            EASDim consolidationDim = getParam().getEASSchema().getEASDim("BG_Consolidation");
            Map<String, String> newDimNumMap = runData.getNewDimNumMap();
            IModelCacheHelper modelCache = runData.getModelCache();
            for (Dimension dimension : dimensionList) {
                String dimensionNumber = dimension.getNumber();
                String oldDim = newDimNumMap.get(dimensionNumber);
                // EasPeriod members are not read from a column; they come from the period
                // expansion after this loop.
                if ("EasPeriod".equals(dimensionNumber)) {
                    continue;
                }
                if (isOffset) {
                    offset = data.getString(consolidationDim.fieldMapped);
                    state = data.getString("fstate");
                }

                String memberNumber;
                // Dimensions not in the constant map fall back to the column of their mapped EAS
                // dimension. When neither gives a column, the dimension's None member is used.
                String field = EasUpgradeConstants.EB_EAS_DIM_MAP.get(dimensionNumber);

                if ("AuditTrail".equals(dimensionNumber)) {
                    memberNumber = defalutAuditTrail;
                } else if ("ChangeType".equals(dimensionNumber)) {
                    // Scenario type "1" maps ChangeType to DataIntegration; any other type,
                    // including null, maps to CurrentPeriod.
                    if ("1".equals(scenarioType)) {
                        memberNumber = "DataIntegration";
                    } else {
                        memberNumber = "CurrentPeriod";
                    }
                } else {
                    if (field == null) {
                        field = getCustomDimField(easSchema, oldDim);

                    }
                    if (field != null) {
                        fieldValue = data.getString(field);
                        if (StringUtils.isEmpty(fieldValue)) {
                            // An empty column ends the row with no cells and without a detail
                            // record.
                            return cells;
                        }
                        // For Account and custom dimensions, a value such as "Acc:1001" keeps only
                        // the part after the first colon, "1001". "a:b:c" gives "b", and a value
                        // without a colon is kept whole.
                        if ("Account".equals(dimensionNumber) || !EasUpgradeConstants.EB_EAS_DIM_MAP.containsKey(dimensionNumber)) {
                            String[] strs = fieldValue.split(":");
                            if (strs.length > 1) {
                                fieldValue = strs[1];
                            }
                        }
                        // Offset entities are looked up under "BG_Consolidation" plus the union
                        // id, which is the same key initMemberMap builds. oldDim is switched so a
                        // missing-member message names BG_Consolidation.
                        if (isOffset && "Entity".equals(dimensionNumber)) {
                            unionid = data.getString("funionid");
                            memberNumber = runData.getNumberByMapping("BG_Consolidation" + unionid, fieldValue);
                            oldDim = "BG_Consolidation";
                        } else if ("BudgetPeriod".equals(dimensionNumber)) {

                            // The period map is keyed by EAS period fid, so the BudgetPeriod
                            // column is expected to hold that id.
                            PeriodMember periodMember = periodIdMemberMap.get(fieldValue);
                            if (periodMember == null) {
                                String msg = ResManager.loadResFormat("EAS:%1维度%2成员不存在。", "EASDataUpgrade_0", "epm-eb-business", "BG_Period", fieldValue);
                                addDataUpgradeDetail(msg, data.toString());
                                return cells;
                            }
                            // Periods that initPeriodMap rejected, either by type or by a
                            // conversion error, carry their own message, and that message becomes
                            // the detail.
                            if (!periodMember.isSuccess()) {
                                addDataUpgradeDetail(periodMember.getInfo(), data.toString());
                                return cells;
                            }
                            String easPeriodNumber = periodMember.getEasNumber();
                            // When an EasPeriod mapping exists, the mapped member and all of its
                            // children are collected, and each one yields a separate cell later.
                            // Without that mapping easPeriods stays empty and BudgetPeriod is
                            // written directly.
                            Map<String, NewMember> newMemberMap = numberMappingMap.get("EasPeriod");
                            if (newMemberMap != null) {
                                NewMember newMember = newMemberMap.get(easPeriodNumber);
                                if (newMember == null) {
                                    String msg = ResManager.loadResFormat("EAS:%1维度%2成员不存在。", "EASDataUpgrade_0", "epm-eb-business", "EasPeriod", easPeriodNumber);
                                    addDataUpgradeDetail(msg, data.toString());
                                    return cells;
                                }
                                Map<String, NewMember> children = newMember.getChildren();
                                // For example, member X with children X1 and X2 gives three
                                // entries; because it is a set, duplicates produce no extra cells.
                                easPeriods.add(newMember.getNumber());
                                if (children != null) {
                                    easPeriods.addAll(children.keySet());
                                }
                            }
                            memberNumber = periodMember.getEbNumber();
                        } else {
                            memberNumber = runData.getNumberByMapping(oldDim, fieldValue);
                        }
                    } else {
                        memberNumber = dimension.getNoneNumber();
                    }
                }
                if (StringUtils.isEmpty(memberNumber)) {
                    String msg = ResManager.loadResFormat("EAS:%1维度%2成员不存在。", "EASDataUpgrade_0", "epm-eb-business", oldDim, fieldValue);
                    addDataUpgradeDetail(msg, data.toString());
                    return cells;
                }

                Member member;
                // unionid is set only on the offset path, so main-cube rows look up the entity
                // view with an empty key.
                if ("Entity".equals(dimensionNumber)) {
                    Long viewId = runData.getUnionIdViewIdMap().get(unionid);
                    member = modelCache.getMember(dimensionNumber, viewId, memberNumber);
                } else {
                    member = modelCache.getMember(dimensionNumber, memberNumber);
                }
                if(member == null){
                    String msg = ResManager.loadResFormat("星瀚：%1维度%2成员不存在。", "EASDataUpgrade_5", "epm-eb-business", dimensionNumber, memberNumber);
                    addDataUpgradeDetail(msg, data.toString());
                    return cells;
                }
                // Non-leaf members are not written as they are. They are replaced by the "._inv"
                // member from buildCosmicMember, or by the None member for non-preset dimensions
                // in offset data.
                if (!member.isLeaf()) {
                    // 非叶子节点
                    if (isOffset && !dimension.isPreset()) {
                        // 抵销数据的非预置维度使用None成员
                        memberNumber = dimension.getNoneNumber();
                    } else {
                        Member cosmicMember = buildCosmicMember(modelCache, dimensionNumber, member);
                        memberNumber = cosmicMember.getNumber();
                    }
                }

                // When periods expand, BudgetPeriod is held back and appended to each expanded
                // cell after the loop.
                if ("BudgetPeriod".equals(dimensionNumber) && easPeriods.size() > 0) {
                    budgetPeriodMemberNumber = memberNumber;
                    continue;
                }
                // 记录科目的借贷方向
                if("Account".equals(dimensionNumber)) {
                    // Only the Account member sets the direction. If it stays empty, the sign
                    // check below never negates.
                    direction = member.getAccountDirection();
                }
                
                members.add(memberNumber);
                dimensionNumberList.add(dimensionNumber);
            }

            // One cell is built per collected EasPeriod member, each on its own copies of the
            // shared lists, so appending to one copy does not affect the others.
            if (easPeriods.size() > 0) {
                for (String easPeriod : easPeriods) {
                    List<String> dimensionNumberList1 = new ArrayList<>(dimensionNumberList);
                    List<Object> members1 = new ArrayList<>(members);

                    // Period numbers without a YEAR., HALF., QUAR. or MONT. prefix force
                    // BudgetPeriod to month 01 of the year. For example, "FY2020.Q2" becomes
                    // "FY2020.M01". Only this period's copy is changed, so later periods in the
                    // loop keep the mapped value.
                    String periodMemberNumber = budgetPeriodMemberNumber;
                    if (!easPeriod.startsWith("YEAR.") && !easPeriod.startsWith("HALF.") && !easPeriod.startsWith("QUAR.") && !easPeriod.startsWith("MONT.")) {
                        periodMemberNumber = budgetPeriodMemberNumber.split("\\.")[0] + ".M01";
                    }
                    members1.add(periodMemberNumber);
                    dimensionNumberList1.add("BudgetPeriod");

                    Member member = modelCache.getMember("EasPeriod", easPeriod);
                    // An expanded EasPeriod member that is not a leaf is replaced by its "._inv"
                    // member, in the same way as in the main loop.
                    if (!member.isLeaf()) {
                        Member cosmicMember = buildCosmicMember(modelCache, "EasPeriod", member);
                        easPeriod = cosmicMember.getNumber();
                    }

                    members1.add(easPeriod);
                    dimensionNumberList1.add("EasPeriod");
                    cells.add(BGCells.of(members1.toArray(new Object[0]), dimensionNumberList1));
                }
            } else {
                cells.add(BGCells.of(members.toArray(new Object[0]), dimensionNumberList));
            }
            if (isOffset) {
                for (BGCell cell : cells) {
                    // 借贷方向与抵销类型相反时数值取反
                    if (("5".equals(direction) && "Csl:CSL-06".equals(offset)) || ("6".equals(direction) && "Csl:CSL-05".equals(offset))) {
                        BigDecimal value = (BigDecimal) cell.getValue();
                        cell.setValue(value.negate());
                    }
                    // Cells with the same key and state are summed: values 100 and -30 become 70
                    // on the cell stored first. Otherwise the cell starts a new entry under its
                    // key, carrying its offset and state for later comparison.
                    String memberKey = cell.getKey2(dimensionList);
                    OffsetCell offsetCellOld = memberCellMap.get(memberKey);
                    if (offsetCellOld != null && state.equals(offsetCellOld.getState())) {
                        BGCell cellOld = offsetCellOld.getCell();
                        BigDecimal oldValue = (BigDecimal) cellOld.getValue();
                        cellOld.setValue(oldValue.add((BigDecimal) cell.getValue()));
                    } else {
                        OffsetCell offsetCell = new OffsetCell();
                        offsetCell.setCell(cell);
                        offsetCell.setOffset(offset);
                        offsetCell.setState(state);
                        memberCellMap.put(memberKey, offsetCell);
                    }
                }
            }
        } catch (Exception e) {
            // The exception message and the raw row are queued as a detail. The cells built so far
            // are returned, and they are usually none, because cells are added only near the end.
            addDataUpgradeDetail(e.getMessage(), data.toString());
        }
        return cells;
    }


    /**
     * Returns null when the dimension number is null or the schema has no EASDim for it, and the
     * caller then uses the None member.
     */
    private String getCustomDimField(IEASSchema easSchema, String easDimNumber) {
        if (easDimNumber != null) {
            EASDim easDim = easSchema.getEASDim(easDimNumber);
            if (easDim != null) {
                return easDim.fieldMapped;
            }
        }
        return null;
    }

    private Member buildCosmicMember(IModelCacheHelper modelCache, String dimNumber, Member member) {

        // An existing "<number>._inv" member in the cache is reused, so each non-leaf member is
        // created at most once while it stays cached.
        Member cosmicMember = modelCache.getMember(dimNumber, member.getNumber() + "._inv");
        if (cosmicMember != null) {
            return cosmicMember;
        }

        DynamicObject dataset = DataSetServiceHelper.loadDefault(modelCache.getModelobj().getId());
        long dataSetId = dataset.getLong("id");

        // Otherwise a new member is created for the default dataset and run data is asked to
        // rebuild its model cache.
        cosmicMember = MemberServiceHelper.addCosmicMember(member, dataSetId);

        getContext().getRunData().getModelCacheByReBuilder();

        return cosmicMember;

    }

    /**
     * Builds a FAILED detail stamped with the current time. It stays buffered in run data until
     * the next saveToOlap persists it through saveUpgradeDataLog.
     */
    private void addDataUpgradeDetail(String msg, String data){
        EasDataUpgradeDetail easDataUpgradeDetail = new EasDataUpgradeDetail();
        easDataUpgradeDetail.setDataJson(data);
        easDataUpgradeDetail.setUpgradeModelId(getParam().getUpgradeModelId());
        easDataUpgradeDetail.setInfo(msg);
        easDataUpgradeDetail.setStatus(Status.FAILED.getVal());
        easDataUpgradeDetail.setCreatedate(TimeServiceHelper.now());
        IRunData runData = getContext().getRunData();
        runData.addEasDataUpgradeDetails(easDataUpgradeDetail);
    }

    /**
     * Does nothing when a cache already exists. Otherwise it takes model_id from a log row of this
     * upgrade model and rebuilds the cache, and if no row matches it leaves the cache unset.
     */
    private void initModelCache() {
        IRunData runData = getContext().getRunData();
        IEASUpgradeParam param = getParam();
        Long upgradeModelId = param.getUpgradeModelId();
        IModelCacheHelper modelCache = runData.getModelCache();
        if (modelCache == null) {
            QFilter qFilter = new QFilter("upgrademodel", "=", upgradeModelId);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_eas_upgrade_log", "model_id", qFilter.toArray());
            if (dynamicObject != null) {
                runData.setModelId(dynamicObject.getLong("model_id"));
                runData.getModelCacheByReBuilder();
            }
        }
    }

    /**
     * Loads the successful dimension mappings for this upgrade model, sorted by EAS dimension
     * number, and registers each one in run data. It also records union id to view id when both
     * are present; toCell uses these view ids to find offset entities. It then reads the EAS
     * dimension definitions from the synced table and registers them on the schema.
     */
    private void initDimMap() {
        IRunData runData = getContext().getRunData();
        IEASUpgradeParam param = getParam();
        Long upgradeModelId = param.getUpgradeModelId();
        Map<String, Long> unionIdViewIdMap = runData.getUnionIdViewIdMap();

        QFilter qFilter = new QFilter("upgrademodel", "=", upgradeModelId);
        qFilter.and(new QFilter("status", "=", Status.SUCCEED.getVal()));
        String fields = "dimuplog.easdimid,dimuplog.easdimnumber,dimuplog.dimid,dimuplog.dimnumber,dimuplog.easunionid,dimuplog.viewid";
        DynamicObjectCollection memberMaps = QueryServiceHelper.query("eb_eas_upgrade_log", fields, qFilter.toArray(), "dimuplog.easdimnumber");

        for (DynamicObject memberMap : memberMaps) {

            String easdimid = memberMap.getString("dimuplog.easdimid");
            String easdimnumber = memberMap.getString("dimuplog.easdimnumber");
            Long dimid = memberMap.getLong("dimuplog.dimid");
            String dimnumber = memberMap.getString("dimuplog.dimnumber");
            runData.addDimMapping(easdimid, easdimnumber, dimid, dimnumber);
            String easunionid = memberMap.getString("dimuplog.easunionid");
            Long viewid = memberMap.getLong("dimuplog.viewid");
            // Rows without a union id or a view id are skipped here, but their dimension mapping
            // is still added above.
            if(StringUtils.isNotEmpty(easunionid) && IDUtils.isNotNull(viewid)){
                unionIdViewIdMap.put(easunionid, viewid);
            }

        }

        IEASSchema easSchema = getContext().getEASSchema();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fnumber, fsrcnumber, freffield, fname_l1, fname_l2, fname_l3, fdescription_l1, fdescription_l2, fdescription_l3 from ");
        sql.append(param.getSyncTableName("T_MBG_MBGDIM")).append(" where ");
        // Limits the definitions to the EAS dimension numbers present as keys of the run data's
        // dimension map after the loop above.
        sql.appendIn("fnumber", new ArrayList<>(runData.getDimNumMap().keySet()));
        sql.append(" order by freffield");
        try(
            DataSet ds = DB.queryDataSet("queryEASDims", BgBaseConstant.epm, sql)
            ) {
            if (ds != null) {
                for (Row row : ds) {
                    EASDim easDim = EASDim.of(row);
                    easSchema.addEASDim(easDim);
                }
            }
        }

    }


    /**
     * Builds two indexes per EAS dimension from the successful member mappings: one keyed by EAS
     * member id and one keyed by EAS member number. Consolidation mappings are split per union id,
     * so union id U1 files its members under "BG_ConsolidationU1".
     */
    private void initMemberMap() {
        IRunData runData = getContext().getRunData();
        IEASUpgradeParam param = getParam();

        Long upgradeModelId = param.getUpgradeModelId();
        Map<String, Map<String, NewMember>> dimIdMappingMap = runData.getIdMappingMap();
        Map<String, Map<String, NewMember>> dimNumberMappingMap = runData.getNumberMappingMap();

        QFilter qFilter = new QFilter("upgrademodel", "=", upgradeModelId);
        qFilter.and(new QFilter("status", "=", Status.SUCCEED.getVal()));
        String fields = "easdimnumber,easmemid,easmemnumber,easmemname,memid,memnumber,memname,easunionid";
        DynamicObjectCollection memberMaps = QueryServiceHelper.query("eb_eas_mem_upgrade_log", fields, qFilter.toArray(), "easdimnumber");

        for (DynamicObject memberMap : memberMaps) {
            String easdimnumber = memberMap.getString("easdimnumber");
            String easmemid = memberMap.getString("easmemid");
            String easmemnumber = memberMap.getString("easmemnumber");
            Long memid = memberMap.getLong("memid");
            String memnumber = memberMap.getString("memnumber");
            String memname = memberMap.getString("memname");
            if ("BG_Consolidation".equals(easdimnumber)) {
                String easunionid = memberMap.getString("easunionid");
                easdimnumber = "BG_Consolidation" + easunionid;
            }
            NewMember newMember = new NewMember(memid, memnumber,memname, easmemid, easmemnumber);
            Map<String, NewMember> idMappingMap = dimIdMappingMap.computeIfAbsent(easdimnumber, e -> new HashMap<>(32));
            idMappingMap.put(easmemid, newMember);
            Map<String, NewMember> numberMappingMap = dimNumberMappingMap.computeIfAbsent(easdimnumber, e -> new HashMap<>(32));

            // EasPeriod numbers can repeat, so a later record is merged into the first NewMember
            // with that number. For every other dimension a later record with the same number
            // replaces the earlier one.
            if ("EasPeriod".equals(easdimnumber)) {
                NewMember newMember1 = numberMappingMap.get(easmemnumber);
                if (newMember1 == null) {
                    numberMappingMap.put(easmemnumber, newMember);
                } else {
                    newMember1.merge(newMember);
                }
                continue;
            } else {
                numberMappingMap.put(easmemnumber, newMember);
            }
        }

    }

    /**
     * Reads every period of the synced table keyed by fid, then converts each EAS number into an
     * EB number according to its period type, marking unconvertible periods unsuccessful with a
     * message.
     */
    private void initPeriodMap() {
        IRunData runData = getContext().getRunData();
        IEASUpgradeParam param = getParam();
        String syncTable = param.getSyncTableName("T_MBG_BgPeriod");
        String sql = "select fid,fnumber,fperiodtype,fisleaf from " + syncTable;
        Map<String, PeriodMember> periodIdMemberMap = new HashMap<>(16);

        try(DataSet ds = DB.queryDataSet("EASDataUpgrade", BgBaseConstant.epm, sql);) {
            if (ds != null) {
                for (Row row : ds) {
                    String fid = row.getString("fid");
                    String fnumber = row.getString("fnumber");
                    String fperiodtype = row.getString("fperiodtype");
                    boolean fisleaf = row.getBoolean("fisleaf");
                    PeriodMember periodMember = new PeriodMember(fid, fnumber, fisleaf, fperiodtype);
                    periodIdMemberMap.put(fid, periodMember);

                }
            }
        }

        for (PeriodMember periodMember : periodIdMemberMap.values()) {
            try {
                // Success is set first and cleared only by the unsupported types or by an
                // exception. A number with an unexpected segment count keeps an empty EB number
                // while still marked successful, and toCell then reports the row as a missing
                // member.
                periodMember.setSuccess(true);
                String easNumber = periodMember.getEasNumber();
                String[] easNumberSplit = easNumber.split("\\.");
                int length = easNumberSplit.length;
                String ebNumber = "";
                String periodTypeId = periodMember.getPeriodTypeId();
                // Examples: type "1" with "A.Y2020" gives FY2020.M01 for a leaf and FY2020
                // otherwise. Type "2" with "A.Y2020.HY2" gives month (2-1)*6+1=7, so FY2020.M07
                // for a leaf and FY2020.HF2 otherwise. Type "3" with "A.Y2020.Q3" gives
                // (3-1)*3+1=7, so FY2020.M07 for a leaf and FY2020.Q3 otherwise.
                switch (periodTypeId) {
                    case "1":
                        if (length == 2) {
                            String year = easNumberSplit[1].replace("Y", "");
                            if (periodMember.isEasIsLeaf()) {
                                ebNumber = "FY" + year + ".M01";
                            } else {
                                ebNumber = "FY" + year;
                            }
                        }
                        break;
                    case "2":
                        if (length == 3) {
                            String year = easNumberSplit[1].replace("Y", "");
                            int half = Integer.parseInt(easNumberSplit[2].replace("HY", ""));
                            if (periodMember.isEasIsLeaf()) {
                                int month = (half - 1) * 6 + 1;
                                ebNumber = "FY" + year + ".M" + (month < 10 ? "0" + month : "" + month);
                            } else {
                                ebNumber = "FY" + year + ".HF" + half;
                            }
                        }
                        break;
                    case "3":
                        if (length == 3) {
                            String year = easNumberSplit[1].replace("Y", "");
                            int quar = Integer.parseInt(easNumberSplit[2].replace("Q", ""));
                            if (periodMember.isEasIsLeaf()) {
                                int month = (quar - 1) * 3 + 1;
                                ebNumber = "FY" + year + ".M" + (month < 10 ? "0" + month : "" + month);
                            } else {
                                ebNumber = "FY" + year + ".Q" + quar;
                            }
                        }
                        break;
                    case "4":
                        // "A.Y2020.M05" gives FY2020.M05; the month text is copied as it is, so no
                        // zero padding is added here.
                        if (length == 3) {
                            String year = easNumberSplit[1].replace("Y", "");
                            String month = easNumberSplit[2].replace("M", "");
                            ebNumber = "FY" + year + ".M" + month;
                        }
                        break;
                    case "5":
                    case "6":
                    case "7":
                    case "9":
                        periodMember.setSuccess(false);
                        periodMember.setInfo(ResManager.loadKDString("年周、月周、旬、日不升级。","EASDataUpgrade_4", "epm-eb-business"));
                        break;
                    default:
                        // Any other type with at least two segments falls back to month 01 of the
                        // year, whether or not it is a leaf.
                        if (length >= 2) {
                            String year = easNumberSplit[1].replace("Y", "");
                            ebNumber = "FY" + year + ".M01";
                        }
                        break;
                }

                periodMember.setEbNumber(ebNumber);
            } catch (Exception e) {
                periodMember.setSuccess(false);
                periodMember.setInfo(ResManager.loadResFormat("期间分类转换出错：%1。", "EASDataUpgrade_3","epm-eb-business", e.getMessage()));
            }

        }

        runData.setPeriodIdMemberMap(periodIdMemberMap);
    }


    /**
     * Maps each synced scenario id to its type for the ChangeType choice in toCell; if an id
     * repeats, the last row wins.
     */
    private void initScenrioIdTypeMap() {
        IRunData runData = getContext().getRunData();
        IEASUpgradeParam param = getParam();
        String syncTable = param.getSyncTableName("T_MBG_BGSCENARIO");
        String sql = "select fscenarioid,ftype from " + syncTable;
        Map<String, String> scenrioIdTypeMap = new HashMap<>(16);

        try (DataSet ds = DB.queryDataSet("EASDataUpgrade", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    String fscenarioid = row.getString("fscenarioid");
                    String ftype = row.getString("ftype");
                    scenrioIdTypeMap.put(fscenarioid, ftype);
                }
            }
        }
        runData.setScenrioIdTypeMap(scenrioIdTypeMap);
    }

}
