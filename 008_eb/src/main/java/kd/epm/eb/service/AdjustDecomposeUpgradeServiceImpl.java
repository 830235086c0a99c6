/*
 * Runs a one-time data upgrade for budget adjust-decompose records and their parameter settings.
 * beforeExecuteSqlWithResult opens a new transaction and calls excute only when the upgrade record
 * is absent. excute first fixes decompose schemes, then walks the adjust rows. For each model it
 * collects the dimensions whose members are non-leaf. Pending amounts are reversed out of the
 * detail data and pushed back through adjustToOlap, and "none" members are stripped from each
 * row's dimension JSON. It then writes adjust flags into per-model parameter rows and finishes
 * with updateApproveeditnoleafcell. The portion methods query detail cells, split an amount across
 * them in proportion and save the result through the incremental writer.
 */
package kd.epm.eb.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.entity.BgNumberCell;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.UpdateRecordHelper;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;

import org.apache.commons.lang3.StringUtils;

public class AdjustDecomposeUpgradeServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(AdjustDecomposeUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // requiresNew gives the upgrade its own transaction, separate from any caller's.
        try (TXHandle tx = TX.requiresNew("AdjustDecomposeUpgradeServiceImpl")) {
            try {
                // The record is added only after excute returns, inside the same transaction. A
                // failed run therefore leaves no record, and excute runs again on the next
                // attempt.
                if (!UpdateRecordHelper.isUpdated("AdjustDecomposeUp")) {
                    excute();
                    UpdateRecordHelper.addRecord("AdjustDecomposeUp", null, null, true);
                }
                result.setSuccess(true);
            } catch (Exception e) {
                result.setSuccess(false);
                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(e.getMessage());
                result.setErrorInfo(sb.toString());
                tx.markRollback();
            }
        }
        return result;
    }


    /**
     * The order of steps matters. Parameter rows are built only from models seen in the adjust
     * loop, and updateApproveeditnoleafcell runs last so it also sees rows inserted here.
     */
    public void excute() {
        // Fills a scheme's entity view only when it is 0: the subquery picks the view of the
        // model's Entity dimension for the scheme's business model. The not-null guard leaves
        // schemes with no matching view at 0.
        String upSql = " update t_eb_decompose_scheme s set fentityview = (select distinct(fviewid) from t_eb_viewentry where fdimensionid = (select fid from t_eb_dimension where fnumber = 'Entity' and fmodelid = s.fmodel)  and fid = s.fbizmodelid) where fentityview = 0 and fmodel <> 0 and (select distinct(fviewid) from t_eb_viewentry where fdimensionid = (select fid from t_eb_dimension where fnumber = 'Entity' and fmodelid = s.fmodel)  and fid = s.fbizmodelid) is not null ";
        DB.execute(BgBaseConstant.epm, upSql);
        // Sub-rows whose trial amount is stored as '0' are deleted before the loop, so they are
        // neither reversed nor counted.
        DB.execute(BgBaseConstant.epm, "delete from t_eb_decomposeadjustsub where fadjusttrial = '0'");
        // Model caches and per-model dimension lists are keyed by model id. Each model is resolved
        // once, however many adjust rows it has.
        Map<Long, IModelCacheHelper> modelCacheHelperMap = new HashMap<>(16);
        Map<Long, List<String>> modelCanAdjustDims = new HashMap<>(16);
        List<Object[]> adjustParams = new ArrayList<>(10);
        // Reads every type 1 or 2 sub-row joined to its adjust header. fdimensionjson holds the
        // member combination as dimension number to member number.
        try (DataSet ds = DB.queryDataSet("t_eb_decomposeadjustsub", BgBaseConstant.epm, "select ad.fid,fmodel,fdataset,fdimensionjson,sub.fadjusttrial,sub.fstatus from t_eb_decomposeadjust ad left join t_eb_decomposeadjustsub sub on ad.fid = sub.fid  where  sub.ftype in (1,2) order by fmodel,fbizmodel")) {
            while (ds != null && ds.hasNext()) {
                Row adjust = ds.next();
                long modelId = adjust.getLong("fmodel");
                long datasetId = adjust.getLong("fdataset");
                String memberMapStr = adjust.getString("fdimensionjson");
                Map<String, String> memberMap = JSON.parseObject(memberMapStr, HashMap.class);
                IModelCacheHelper modelCacheHelper = modelCacheHelperMap.computeIfAbsent(modelId, (k) -> {
                    return ModelCacheContext.getOrCreate(modelId);
                });
                // The list is created for every model seen, even if it stays empty. So the key set
                // later covers each model that has adjust rows.
                List<String> canAdjustDims = modelCanAdjustDims.computeIfAbsent(modelId, (k) -> new ArrayList<>(10));

                // System dimensions are skipped. Any other dimension whose member in the
                // combination is non-leaf is added once per model, and these become the model's
                // adjustnotleaf list.
                for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                    String dimNumber = entry.getKey();
                    if (SysDimensionEnum.Metric.getNumber().equals(dimNumber) ||
                        SysDimensionEnum.DataType.getNumber().equals(dimNumber) ||
                        SysDimensionEnum.Currency.getNumber().equals(dimNumber) ||
                        SysDimensionEnum.ChangeType.getNumber().equals(dimNumber) ||
                        SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
                        continue;
                    }
                    String memberNumber = entry.getValue();
                    Member member = modelCacheHelper.getMember(dimNumber, memberNumber);
                    if (member != null && !member.isLeaf() && !canAdjustDims.contains(dimNumber)) {
                        canAdjustDims.add(dimNumber);
                    }
                }

                long status = adjust.getLong("fstatus");
                // Only waiting or started rows are reversed. Failures are logged and the loop
                // continues with the next row.
                if (DecomposeStatus.WAIT.getValue().intValue() == status || DecomposeStatus.START.getValue().intValue() == status) {
                    try {
                        BigDecimal adjustTrial = adjust.getBigDecimal("fadjusttrial");
                        // Two separate BgNumberCell instances are built because
                        // portionRebackDetailFromEntityInput negates the value of the cell it
                        // receives. adjustToOlap therefore still gets the original trial amount.
                        portionRebackDetailFromEntityInput(modelId, new BgNumberCell(datasetId, memberMap, adjustTrial));
                        DataDecomposeService.getInstance().adjustToOlap(modelId, Collections.singletonList(new BgNumberCell(datasetId, memberMap, adjustTrial)));
                    } catch (Exception e) {
                        log.info("portionRebackDetailFromEntityInput:" + CommonServiceHelper.getStackTraceStr(e));
                    }
                }


                // t_eb_decomposeadjust 调整明细表
                boolean remove = false;
                Map<String, String> newMemberMap = new HashMap<>(memberMap.size());
                for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                    Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
                    // 非预置维度（及内部往来维度）取空成员时从成员组合中移除
                    if (!dimension.isPreset() || SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                        if (dimension.getNoneNumber().equals(entry.getValue())) {
                            remove = true;
                            continue;
                        }
                    }
                    newMemberMap.put(entry.getKey(), entry.getValue());
                }
                // Only rows that lost a member are rewritten, using sorted JSON and the hash code
                // of the new map. Rows without none members keep their stored values.
                if (remove) {
                    adjustParams.add(new Object[]{AdjustServiceHelper.toJsonString(AdjustServiceHelper.mapSort(newMemberMap)), newMemberMap.hashCode(), adjust.getLong("fid")});
                }
            }
        }

        if (!adjustParams.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, "update t_eb_decomposeadjust set fdimensionjson = ?,fhashcode = ?  where fid = ?", adjustParams);
        }


        // Reads the existing settings for nodes 12 and 14 keyed by model. If a model has several
        // such rows, the last one read wins.
        Map<Long, Map<String, Object>> modelParamMap = new HashMap<>(16);
        String sql = "select fid,fparams,fmodelid from t_eb_param_setting where fnodeid = 12 or fnodeid = 14";
        try (DataSet ds = DB.queryDataSet("getAdjustParam", BgBaseConstant.epm, sql)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long modelId = row.getLong("fmodelid");
                Map<String, Object> data = new HashMap<>(16);
                data.put("fid", row.getLong("fid"));
                data.put("fparams", row.getString("fparams"));
                modelParamMap.put(modelId, data);
            }
        }


        Set<Long> hasAdjustModelIds = modelCanAdjustDims.keySet();
        if (!hasAdjustModelIds.isEmpty()) {
            List<Object[]> addParams = new ArrayList<>(10);
            List<Object[]> upParams = new ArrayList<>(10);
            Date now = TimeServiceHelper.now();
            // The IN list is built from numeric model ids joined with commas. Models missing from
            // t_eb_model get no setting.
            String modelSql = "select fid,freporttype from t_eb_model where fid in (" + StringUtils.join(hasAdjustModelIds, ",") + ")";
            try (DataSet ds = DB.queryDataSet("getAdjustParam", BgBaseConstant.epm, modelSql)) {
                while (ds != null && ds.hasNext()) {
                    Row model = ds.next();
                    long modelId = model.getLong("fid");
                    Map<String, Object> data = modelParamMap.get(modelId);
                    // Existing setting: the stored params are parsed, or an empty map is used when
                    // blank. adjust is set to true and adjustnotleaf is overwritten, and continue
                    // skips the insert path.
                    if (data != null) {
                        Long fid = (Long)data.get("fid");
                        String paramJson = (String) data.get("fparams");
                        Map<String, Object> paramMap;
                        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(paramJson)) {
                            paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(paramJson, Map.class);
                        } else {
                            paramMap = new HashMap<>(16);
                        }
                        paramMap.put("adjust", true);
                        List<String> canAdjustDims = modelCanAdjustDims.get(modelId);
                        if (canAdjustDims != null) {
                            // The joined list keeps a trailing comma: [Entity, Project] gives
                            // "Entity,Project,". An empty list gives "".
                            StringBuilder adjustnotleaf = new StringBuilder();
                            for (String canAdjustDim : canAdjustDims) {
                                adjustnotleaf.append(canAdjustDim).append(",");
                            }
                            paramMap.put("adjustnotleaf", adjustnotleaf.toString());
                        }
                        upParams.add(new Object[] {SerializationUtils.toJsonString(paramMap), fid});
                        continue;
                    }

                    // No setting yet: a new row is queued with a generated global id and the
                    // current time as both create and modify date.
                    Map<String, Object> paramMap = new HashMap<>(16);
                    String reporttype = model.getString("freporttype");
                    int nodeId;
                    // The node of the new row depends on the model's report type: 12 when isBGMD
                    // accepts it, otherwise 14.
                    if (ApplicationTypeEnum.isBGMD(reporttype)) {
                        nodeId = 12;
                    } else {
                        nodeId = 14;
                    }

                    paramMap.put("adjust", true);
                    List<String> canAdjustDims = modelCanAdjustDims.get(modelId);
                    if (canAdjustDims != null) {
                        StringBuilder adjustnotleaf = new StringBuilder();
                        for (String canAdjustDim : canAdjustDims) {
                            adjustnotleaf.append(canAdjustDim).append(",");
                        }
                        paramMap.put("adjustnotleaf", adjustnotleaf.toString());
                    }
                    addParams.add(new Object[] {GlobalIdUtil.genGlobalLongId(), nodeId, modelId, SerializationUtils.toJsonString(paramMap), now, now});
                }
            }

            // Updates run before inserts. Neither batch runs when its list is empty.
            if (!upParams.isEmpty()) {
                DB.executeBatch(BgBaseConstant.epm, "update t_eb_param_setting set fparams = ? where fid = ?", upParams);
            }

            if (!addParams.isEmpty()) {
                DB.executeBatch(BgBaseConstant.epm, "insert into t_eb_param_setting(fid,fnodeid,fmodelid,fparams,fcreatedate,fmodifydate) values (?,?,?,?,?,?)", addParams);
            }
        }

        updateApproveeditnoleafcell();
    }

    /**
     * Rewrites node 12 parameters. A Boolean approveedit becomes "1" or "0", and true also sets
     * adjust. approveeditnoleafcell true forces approveedit "1" and adjust true. Example:
     * {approveedit:false, approveeditnoleafcell:true} ends as approveedit "1", adjust true.
     */
    public void updateApproveeditnoleafcell() {
        List<Object[]> upParams = new ArrayList<>(10);
        String sql = "select fid,fparams,fmodelid from t_eb_param_setting where fnodeid = 12";
        try (DataSet ds = DB.queryDataSet("getAdjustParam", BgBaseConstant.epm, sql)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                String params = row.getString("fparams");
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(params)) {
                    boolean update = false;
                    Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(params, Map.class);
                    if (paramMap.get("approveedit") != null) {
                        // A value already stored as a string is not a Boolean, so this branch
                        // leaves it and does not mark the row.
                        if (paramMap.get("approveedit") instanceof Boolean) {
                            boolean approveedit = (boolean) paramMap.get("approveedit");
                            update = true;
                            if (approveedit) {
                                paramMap.put("adjust", true);
                                paramMap.put("approveedit", "1");
                            } else {
                                paramMap.put("approveedit", "0");
                            }
                        }
                    }

                    if (paramMap.get("approveeditnoleafcell") != null) {
                        boolean approveeditnoleafcell = (boolean) paramMap.get("approveeditnoleafcell");
                        if (approveeditnoleafcell) {
                            update = true;
                            paramMap.put("adjust", true);
                            paramMap.put("approveedit", "1");
                        }
                    }
                    // Only rows that changed are queued, so untouched settings keep their original
                    // JSON.
                    if (update) {
                        upParams.add(new Object[]{SerializationUtils.toJsonString(paramMap), row.getLong("fid")});
                    }

                }
            }
        }

        if (!upParams.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, "update t_eb_param_setting set fparams = ? where fid = ?", upParams);
        }
    }

    /**
     * 分解到底层明细
     *
     * @param numberCells 分解的单元格
     */
    public void portionToDetailFromEntityInput(long modelId, List<BgNumberCell> numberCells) {
        // For each cell, details are queried under the audit-trail member of use "10". The cell's
        // value is split across them by portionCells and written to the use "40" member of the
        // same audit-trail branch.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (BgNumberCell numberCell : numberCells) {
            List<IKDCell> cells = queryPortionDetailCell(numberCell, modelCache, true);
            if (cells.isEmpty()) {
                // 明细成员数据为空的情况直接基于科目计算
                log.warn("明细成员数据为空：" + JSON.toJSONString(numberCell));
                // The cell's own member map is changed in place to point at the use "40"
                // audit-trail member before avgCells spreads the amount.
                Map<String, String> memberMap = numberCell.getMemberMap();
                String memberNumber = memberMap.get(SysDimensionEnum.AuditTrail.getNumber());
                String memberByUse = getDirectMemberByUse(modelCache, memberNumber, "40");
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), memberByUse);
                numberCell.setMemberMap(memberMap);
                Long datasetId = numberCell.getDatasetId();
                DataDecomposeService decomposeService = DataDecomposeService.getInstance();
                cells = decomposeService.avgCells(modelCache, numberCell);
                decomposeService.saveToOlap(modelCache, datasetId, cells, true);
                continue;
            }
            // portionCells may return only the add-account subset, so cells dropped there are not
            // written.
            cells = portionCells(modelCache, numberCell, cells);
            String auditTrailMember = numberCell.getMemberMap().get(SysDimensionEnum.AuditTrail.getNumber());
            Long datasetId = numberCell.getDatasetId();
            List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
            Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
            String[] dimensionNums = modelCache.getDimensionNums(datasetId);
            LogStats stats = new LogStats("budget-shrek-log : ");
            stats.addInfo("begin-portionToDetail");
            // The writer is closed by try-with-resources after every cell of this numberCell is
            // added. Each numberCell gets its own writer and stats.
            try (IShrekSave shrekOlapSave = ShrekOlapServiceHelper.saveDataByIncrement(modelCache.getModelobj(),dataSet,dimensionNums, ShrekIdCodeUtils.getDefaultIdCodes(stats));) {
                for (IKDCell cell : cells) {
                    // Each cell's coordinates are rewritten so the amount lands on the use "40"
                    // audit-trail member instead of the queried use "10" member.
                    String[] numbers = replaceAudit(modelCache, auditTrailMember, cell, dimensionList);
                    shrekOlapSave.add(numbers, cell.getValue().getDecimal());
                }
            }
        }
    }

    /**
     * 撤回指定金额
     */
    public void portionRebackDetailFromEntityInput(long modelId, BgNumberCell numberCell) {
        // Negating changes the caller's cell object. Any exception from the split is logged and
        // swallowed, so the upgrade loop keeps going.
        numberCell.setValue(numberCell.getValue().negate());
        List<BgNumberCell> numberCells = new LinkedList<>();
        numberCells.add(numberCell);
        try {
            portionToDetailFromEntityInput(modelId, numberCells);
        } catch (Exception e) {
            log.info("portionRebackDetailFromEntityInput:" + CommonServiceHelper.getStackTraceStr(e));
        }
    }

    /**
     * Splits numberCell's value across the cells and returns the cells that hold the shares. An
     * empty list is returned unchanged, and a single cell takes the whole value whatever its old
     * amount.
     */
    public List<IKDCell> portionCells(IModelCacheHelper modelCache, BgNumberCell numberCell, List<IKDCell> cells) {
        if (cells.size() == 0) {
            return cells;
        }
        // 总的金额
        BigDecimal value = numberCell.getValue();
        if (cells.size() == 1) {
            cells.get(0).setValue(KDValue.valueOf(value));
        } else {
            // 有加的科目，只按加的科目分配，否则按全部数据分配
            List<IKDCell> addCells = filterAddCell(numberCell, cells, modelCache);
            BigDecimal total;
            if (addCells.isEmpty()) {
                // Shares use absolute bases. Value 100 over bases 30, -10 and 60 gives total 100
                // and shares 30, 10 and 60, all with the sign of the value.
                total = cells.stream().map(e -> e.getValue().getDecimal().abs()).reduce(BigDecimal.ZERO, BigDecimal::add);
            } else {
                total = addCells.stream().map(e -> e.getValue().getDecimal().abs()).reduce(BigDecimal.ZERO, BigDecimal::add);
                cells = addCells;
            }
            // A zero total means there is nothing to weigh by, so the value is split evenly at two
            // decimals.
            boolean isAvg = total.compareTo(BigDecimal.ZERO) == 0;
            BigDecimal reduce = BigDecimal.ZERO;
            if (isAvg) {
                BigDecimal avgValue = value.divide(new BigDecimal(cells.size()), 2, BigDecimal.ROUND_HALF_UP);
                for (IKDCell cell : cells) {
                    cell.setValue(KDValue.valueOf(avgValue));
                    reduce = reduce.add(avgValue);
                }
            } else {
                for (IKDCell cell : cells) {
                    BigDecimal v = value.multiply(cell.getValue().getDecimal().abs()).divide(total, 2, BigDecimal.ROUND_HALF_UP);
                    cell.setValue(KDValue.valueOf(v));
                    reduce = reduce.add(v);
                }
            }
            // 算法出现的偏差为 可以向任何一个金额加上这个偏差；找对比基数最大的单元格
            cells.sort(Comparator.comparing((e) -> e.getValue().getDecimal().abs(), Comparator.reverseOrder()));
            IKDCell diff = cells.get(0);
            BigDecimal oldVal = diff.getValue().getDecimal();
            diff.setValue(KDValue.valueOf(oldVal.add(value.subtract(reduce))));
        }
        return cells;
    }

    /**
     * Each cell's coordinates are resolved to members, and a cell is kept when its Account
     * member's aggregation type equals the ADD sign.
     */
    private List<IKDCell> filterAddCell(BgNumberCell numberCell, List<IKDCell> cells, IModelCacheHelper modelCache) {
        List<IKDCell> addCells = new ArrayList<>(cells.size());
        cells.forEach(e -> {
            Map<String, Member> memberMap = toMemberMap(e, modelCache, numberCell.getDatasetId());
            Member accMember = memberMap.get(SysDimensionEnum.Account.getNumber());
            if (AggOprtEnum.ADD.getSign().equals(accMember.getAggType())) {
                addCells.add(e);
            }
        });
        return addCells;
    }

    /**
     * The cell's number array is assumed to follow the dataset's dimension order. Each position is
     * looked up in that dimension's view for the dataset.
     */
    private Map<String, Member> toMemberMap(IKDCell cell, IModelCacheHelper modelCache, Long datasetId) {
        String[] number = cell.getMeta().getNumber();
        List<Dimension> dimensions = modelCache.getDimensionList(datasetId);
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(datasetId);
        Map<String, Member> map = new LinkedHashMap<>(16);
        for (int i = 0; i < dimensions.size(); i++) {
            String dimNumber = dimensions.get(i).getNumber();
            Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), number[i]);
            map.put(dimNumber, member);
        }
        return map;
    }

    /**
     * The cell's own number array is modified and returned. Only the first AuditTrail position is
     * replaced, and other coordinates stay as queried.
     */
    private String[] replaceAudit(IModelCacheHelper modelCache, String auditTrailMember, IKDCell cell, List<Dimension> dimensionList) {
        String[] number = cell.getMeta().getNumber();
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            if (!SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
                continue;
            }
            number[i] = getDirectMemberByUse(modelCache, auditTrailMember, "40");
            break;
        }
        return number;
    }

    /**
     * Search order: direct children with the requested use, then the member itself, then its
     * siblings. If none match, a KDBizException is thrown whose message depends on whether use is
     * "40", "10" or something else.
     */
    public String getDirectMemberByUse(IModelCacheHelper modelCache, String memberNumber, String use) {
        Member member = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), memberNumber);
        Member resultMember = null;
        if (!member.isLeaf()) {
            List<Member> childrens = member.getChildren();
            for (Member children : childrens) {
                if (kd.epm.eb.common.utils.StringUtils.equals(use, children.getAuditTrailUse())) {
                    resultMember = children;
                    break;
                }
            }
            if (resultMember == null) {
                //子节点没有找到，找同级节点
                resultMember = getBrotherMember(modelCache, member, use);
            }
        } else {
            //当前成员就是叶子节点
            resultMember = getBrotherMember(modelCache, member, use);
        }
        if (resultMember == null) {
            if ("40".equals(use)) {
                throw new KDBizException(ResManager.loadResFormat("无直接下级或平级调整分解用途的成员。", "BudgetDataDecomposeService_04", "epm-eb-business"));
            } else if ("10".equals(use)) {
                throw new KDBizException(ResManager.loadResFormat("无直接下级或平级报表编制用途的成员。", "BudgetDataDecomposeService_03", "epm-eb-business"));
            } else {
                throw new KDBizException(ResManager.loadResFormat("无直接下级或平级用途的成员。", "BudgetDataDecomposeService_05", "epm-eb-business"));
            }
        }
        return resultMember.getNumber();
    }

    private Member getBrotherMember(IModelCacheHelper modelCache, Member member, String use) {
        // The member itself is checked before its siblings, so a leaf that already has the use
        // returns itself.
        if (kd.epm.eb.common.utils.StringUtils.equals(use, member.getAuditTrailUse())) {
            return member;
        }
        List<Member> brothers = modelCache.getBrother(member, false);
        for (Member brother : brothers) {
            if (kd.epm.eb.common.utils.StringUtils.equals(use, brother.getAuditTrailUse())) {
                return brother;
            }
        }

        return null;
    }

    /**
     * 查询分解到底层明细的所有底层数据
     *
     * @param numberCell 分解的单元格
     */
    public List<IKDCell> queryPortionDetailCell(BgNumberCell numberCell, IModelCacheHelper modelCache, boolean
            isChangeAuditTrail) {
        // 查询条件
        Long datasetId = numberCell.getDatasetId();
        // Builds the query filter per dimension. Metric uses the exact member, and AuditTrail,
        // when the flag is set, uses the child or sibling of use "10". Every other dimension uses
        // all detail members under the given member.
        List<Dimension> dimensions = modelCache.getDimensionList(datasetId);
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(datasetId);
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            String memberNumber = AdjustServiceHelper.getMemberNumberWithNone(modelCache, dim, numberCell.getMemberMap());
            if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                queryInfo.addFilter(dimNumber, new String[]{memberNumber});// 查询指标
                continue;
            }
            if (isChangeAuditTrail && SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
                // 只查询审核分组下报表编制用途的成员
                queryInfo.addFilter(dimNumber, new String[]{getDirectMemberByUse(modelCache, memberNumber, "10")});
                continue;
            }
            // When a dimension has no detail members, no filter is added for it, so that dimension
            // is not restricted.
            List<Member> details = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberNumber, RangeEnum.ALL_DETAIL.getIndex());
            String[] array;
            if (SysDimensionEnum.Account.getNumber().endsWith(dimNumber)) {
                array = details.stream().filter(e2 -> AggOprtEnum.ADD.getSign().equals(e2.getAggType())).map(BaseCache::getNumber).toArray(String[]::new);
                // No add-type account details means an empty result, which sends
                // portionToDetailFromEntityInput to its even-split path.
                if (array.length < 1) {
                    log.warn("没有科目为‘加’的成员");
                    return Collections.emptyList();
                }
            } else {
                array = details.stream().map(BaseCache::getNumber).toArray(String[]::new);
            }
            if (array.length != 0) {
                queryInfo.addFilter(dimNumber, array);
            }

        }
        // Only the money measure is read, over all dimensions of the dataset, so each row maps to
        // one cell.
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
        queryInfo.setDimensions(Arrays.asList(modelCache.getDimensionNums(datasetId)));
        List<IKDCell> cells = new ArrayList<>(10);
        // 查询
        try {
            try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(modelCache.getModelobj(), dataSet, queryInfo, new LogStats("portionToDetailFromEntityInput"));) {// 查询数据
                while (reader.hasNext()) {
                    Object[] row = reader.next();
                    IKDCell cell = KDCell.of(row);
                    // When KDCell.of returns null for a row, row[0] is set to 0 and the cell is
                    // rebuilt, so every row read yields a cell.
                    if (cell == null) {
                        row[0] = 0;
                        cell = KDCell.of(row);
                    }
                    cells.add(cell);
                }
            }
        } catch (Exception e) {
            // Any read or close failure is logged and rethrown unchecked. Inside
            // portionRebackDetailFromEntityInput it is caught and logged again.
            log.info(CommonServiceHelper.getStackTraceStr(e));
            throw new RuntimeException(e);
        }
        return cells;
    }
}
