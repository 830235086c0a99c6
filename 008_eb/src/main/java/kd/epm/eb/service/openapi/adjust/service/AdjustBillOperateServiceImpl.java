/*
 * Runs a budget adjustment bill, found by its bill number, through submit, unsubmit, audit,
 * unaudit and delete. Each operation loads the bill and checks permission and the current
 * billstatus. It then branches on AdjustBillUtil.isEb for the model: it recomputes each detail
 * row's budgetdata and finaldata from the cube, runs an available-balance check when some
 * adjustment is negative, writes or releases occupation data, and on audit or unaudit posts the
 * signed adjustment into the cube. The EB branch batch-saves BgData rows over the model's
 * dimensions and then runs an aggregation, while the other branch writes one Shrek cell per row
 * over the account's dataset dimensions. The new status is saved last, after these cube writes,
 * and is echoed back in the response DTO.
 */
package kd.epm.eb.service.openapi.adjust.service;

import com.google.common.collect.Lists;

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

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.business.expr.command.ScriptCommand;
import kd.epm.eb.business.servicehelper.EbBatchSave;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillResponseDto;
import kd.epm.eb.service.openapi.adjust.util.AdjustBillUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 预算调整单操作Service实现类
 * 
 *
 */
public class AdjustBillOperateServiceImpl implements AdjustBillOperateService {
    @Override
    public AdjustBillResponseDto submitBill(String billNumber) {
        DynamicObject adjustBill = getAdjustBill(billNumber);
        long modelId = adjustBill.getLong("model.id");
        String billType = adjustBill.getString("billtype");
        String entityName = AdjustBillUtil.getPageEntityName(modelId, Integer.parseInt(billType));
        // The permission check comes before the status check here and in unsubmitBill and
        // deleteBill, while auditBill and unauditBill check the status first.
        AdjustBillUtil.checkPermission(modelId, entityName, "804f6478000000ac");

        String billStatus = adjustBill.getString("billstatus");
        // Only a bill in SAVE status can be submitted; any other status throws before anything is
        // written to the cube or the bill.
        if (!AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus)) {
            throw new KDBizException(ResManager.loadKDString("单据非暂存状态，不能提交",
                    "AdjustBillOperate_1", "epm-eb-formplugin"));
        }

        // The update runs before the verify so the detail rows already carry refreshed budgetdata
        // and finaldata when the balance check runs. The update itself throws if any row's
        // adjusted total is below zero.
        if (AdjustBillUtil.isEb(modelId)) {
            // 更新E9预算数据
            updateEbBudgetData(adjustBill);
            // 校验E9预算单
            verifyEbBill(adjustBill, false);

            // Occupation is written with true only after both the update and the verify pass, so a
            // rejected bill leaves no occupation behind.
            AdjustBillUtil.saveEbOccupationData2Olap(adjustBill, true);
        } else {
            // 更新BGM预算数据
            updateBgmBudgetData(adjustBill);
            // 校验BGM预算单
            verifyBgmBill(adjustBill, false);
            AdjustBillUtil.saveBgmOccupationData2Olap(adjustBill, true);
        }

        DynamicObjectCollection adjustBillDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        // Only negative adjustments are stamped. For example, adjustdata -200 sets submitvalue to
        // -200. Positive, zero and null rows keep whatever submitvalue they already had.
        for (DynamicObject billDetail : adjustBillDetails) {
            BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
            if (adjustData != null && adjustData.compareTo(BigDecimal.ZERO) < 0) {
                // 小于0-减额占用-误差-保存提交数
                billDetail.set("submitvalue", adjustData);
            }
        }

        // 填充单据明细实体被冻结预算的员工和组织
        AdjustUtil.fillEntityBailOrg(modelId, adjustBill);

        // The status changes only on the in-memory object, and it becomes persistent through the
        // save below together with the refreshed row values.
        adjustBill.set("billstatus", AdjustBillStateEnum.SUBMIT.getShortNumber());

        SaveServiceHelper.save(new DynamicObject[] { adjustBill });

        AdjustBillResponseDto responseDto = new AdjustBillResponseDto();
        responseDto.setBillNumber(billNumber);
        responseDto.setBillStatus(AdjustBillStateEnum.SUBMIT.getShortNumber());

        return responseDto;
    }

    @Override
    public AdjustBillResponseDto unsubmitBill(String billNumber) {
        DynamicObject adjustBill = getAdjustBill(billNumber);

        long modelId = adjustBill.getLong("model.id");
        String billType = adjustBill.getString("billtype");
        String entityName = AdjustBillUtil.getPageEntityName(modelId, Integer.parseInt(billType));
        AdjustBillUtil.checkPermission(modelId, entityName, "80513207000000ac");

        String billStatus = adjustBill.getString("billstatus");
        // Only a SUBMIT bill can be withdrawn; SAVE and PASS bills are rejected here.
        if (!AdjustBillStateEnum.SUBMIT.getShortNumber().equals(billStatus)) {
            throw new KDBizException(ResManager.loadKDString("单据非提交状态，不能撤销",
                    "AdjustBillOperate_2", "epm-eb-formplugin"));
        }

        // Passing false to the occupation writer undoes what submit recorded with true, in the
        // same EB or non-EB branch that submit used.
        if (AdjustBillUtil.isEb(modelId)) {
            // 删除预算等数据
            AdjustBillUtil.saveEbOccupationData2Olap(adjustBill, false);
        } else {
            // 删除预算等数据
            AdjustBillUtil.saveBgmOccupationData2Olap(adjustBill, false);
        }

        DynamicObjectCollection adjustBillDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        // Every row is reset, including positive rows that submit never stamped, so a later
        // resubmit starts from zero.
        for (DynamicObject billDetail : adjustBillDetails) {
            billDetail.set("submitvalue", BigDecimal.ZERO);
        }

        adjustBill.set("billstatus", AdjustBillStateEnum.SAVE.getShortNumber());
        SaveServiceHelper.save(new DynamicObject[] { adjustBill });

        AdjustBillResponseDto responseDto = new AdjustBillResponseDto();
        responseDto.setBillNumber(billNumber);
        responseDto.setBillStatus(AdjustBillStateEnum.SAVE.getShortNumber());

        return responseDto;
    }

    @Override
    public AdjustBillResponseDto auditBill(String billNumber) {
        DynamicObject adjustBill = getAdjustBill(billNumber);

        String billStatus = adjustBill.getString("billstatus");
        // The status is checked before permission here, so a bill in the wrong state is rejected
        // whatever the caller's rights.
        if (!AdjustBillStateEnum.SUBMIT.getShortNumber().equals(billStatus)) {
            throw new KDBizException(ResManager.loadKDString("单据非提交状态，不能审核",
                    "AdjustBillOperate_3", "epm-eb-formplugin"));
        }
        String entityName = AdjustBillUtil.getPageEntityName(adjustBill.getLong("model.id"),
                Integer.parseInt(adjustBill.getString("billtype")));
        AdjustBillUtil.checkPermission(adjustBill.getLong("model.id"), entityName, "47160c2b000000ac");

        // modelId is read again here after the same value was already used inline for the
        // permission check.
        long modelId = adjustBill.getLong("model.id");
        if (AdjustBillUtil.isEb(modelId)) {
            // 更新E9预算数据
            updateEbBudgetData(adjustBill);
            // 校验E9预算单
            verifyEbBill(adjustBill, true);

            // 删除预算等数据: released before the posting, whose aggregation then totals ATTotal without it
            AdjustBillUtil.saveEbOccupationData2Olap(adjustBill, false);
            // true posts adjustdata with its sign unchanged; unauditBill later posts the same rows
            // negated.
            saveEbData2Olap(adjustBill, true);
        } else {
            // 更新BGM预算数据
            updateBgmBudgetData(adjustBill);
            // 校验BGM预算单
            verifyBgmBill(adjustBill, true);
            // In this branch the posting happens before the occupation release, which is the
            // reverse of the EB branch's order.
            saveBgmData2Olap(adjustBill, true);

            // 删除预算详情控制单据
            AdjustBillUtil.saveBgmOccupationData2Olap(adjustBill, false);
        }

        // PASS is set only after all cube writes have returned without throwing.
        adjustBill.set("billstatus", AdjustBillStateEnum.PASS.getShortNumber());
        SaveServiceHelper.save(new DynamicObject[] { adjustBill });

        AdjustBillResponseDto responseDto = new AdjustBillResponseDto();
        responseDto.setBillNumber(billNumber);
        responseDto.setBillStatus(AdjustBillStateEnum.PASS.getShortNumber());

        return responseDto;
    }

    @Override
    public AdjustBillResponseDto unauditBill(String billNumber) {
        DynamicObject adjustBill = getAdjustBill(billNumber);

        String billStatus = adjustBill.getString("billstatus");
        if (!AdjustBillStateEnum.PASS.getShortNumber().equals(billStatus)) {
            throw new KDBizException(ResManager.loadKDString("单据非审核通过状态，不能反审核",
                    "AdjustBillOperate_4", "epm-eb-formplugin"));
        }
        String entityName = AdjustBillUtil.getPageEntityName(adjustBill.getLong("model.id"),
                Integer.parseInt(adjustBill.getString("billtype")));
        AdjustBillUtil.checkPermission(adjustBill.getLong("model.id"), entityName, "47162f66000000ac");

        long modelId = adjustBill.getLong("model.id");
        // The budget refresh still throws if any row's adjustdata plus the current cube value is
        // below zero, which can stop the unaudit before any reversal is posted.
        if (AdjustBillUtil.isEb(modelId)) {
            // 更新E9预算数据
            updateEbBudgetData(adjustBill);

            // false makes saveEbData2Olap write -adjustdata for each row. For example, an audited
            // +500 is answered with -500 on the same cell coordinates.
            saveEbData2Olap(adjustBill, false);
        } else {
            // 更新BGM预算数据
            updateBgmBudgetData(adjustBill);

            saveBgmData2Olap(adjustBill, false);
        }

        adjustBill.set("billstatus", AdjustBillStateEnum.SAVE.getShortNumber());
        SaveServiceHelper.save(new DynamicObject[] { adjustBill });

        AdjustBillResponseDto responseDto = new AdjustBillResponseDto();
        responseDto.setBillNumber(billNumber);
        responseDto.setBillStatus(AdjustBillStateEnum.SAVE.getShortNumber());

        return responseDto;
    }

    @Override
    public AdjustBillResponseDto deleteBill(String billNumber) {
        DynamicObject adjustBill = getAdjustBill(billNumber);
        long modelId = adjustBill.getLong("model.id");
        String billType = adjustBill.getString("billtype");
        String entityName = AdjustBillUtil.getPageEntityName(modelId, Integer.parseInt(billType));
        AdjustBillUtil.checkPermission(modelId, entityName, "4715e1f1000000ac");
        String billStatus = adjustBill.getString("billstatus");
        // Submitted and audited bills must first go back to SAVE, through unsubmit or unaudit,
        // before they can be deleted.
        if (!AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus)) {
            throw new KDBizException(ResManager.loadKDString("单据非暂存状态，不能删除",
                    "AdjustBillOperate_5", "epm-eb-formplugin"));
        }
        QFBuilder qfBuilder = new QFBuilder();
        // The delete filter uses the loaded bill's primary key, not its bill number, so it removes
        // exactly the row found by getAdjustBill.
        qfBuilder.add("id", "=", Long.valueOf(adjustBill.getLong("id")));
        DeleteServiceHelper.delete(entityName, qfBuilder.toArrays());

        return null;
    }

    /**
     * Resolves a bill number to a fully loaded bill. A direct SQL lookup first finds the id, model
     * and bill type, because the page entity name needed by loadSingle depends on the model and
     * bill type.
     */
    private DynamicObject getAdjustBill(String billNumber) {
        String queryBill = "select fid,fmodel,fbilltype,fbillstatus from t_eb_adjustbill where fbillnumber=?";
        Long billId;
        Long modelId;
        String billType;
        try (DataSet ds = DB.queryDataSet("queryAdjustBill", BgBaseConstant.epm, queryBill,
                new Object[] { billNumber })) {
            // Only the first matching row is read. An empty result throws the same "not found"
            // error that a failed load throws below.
            if (ds != null && ds.hasNext()) {
                Row row = ds.next();
                billId = row.getLong("fid");
                modelId = row.getLong("fmodel");
                billType = row.getString("fbilltype");
            } else {
                throw new KDBizException(ResManager.loadKDString("单据不存在",
                        "AdjustBillOperate_6", "epm-eb-formplugin"));
            }
        }
        // fbilltype must hold an integer string; otherwise Integer.parseInt throws
        // NumberFormatException instead of a business error.
        String entityName = AdjustBillUtil.getPageEntityName(modelId, Integer.parseInt(billType));
        DynamicObject adjustBill = BusinessDataServiceHelper.loadSingle(ConvertUtils.toLong(billId), entityName);
        // A null here means the id exists in the table but cannot be loaded through the resolved
        // entity, which is reported as "not found" as well.
        if (adjustBill == null) {
            throw new KDBizException(ResManager.loadKDString("单据不存在",
                    "AdjustBillOperate_6", "epm-eb-formplugin"));
        }

        return adjustBill;
    }

    /**
     * Recomputes budgetdata and finaldata for the EB branch. queryEbOlapData receives the empty
     * rowDimMap, and this method then reads it as dimension key to (detail row index, running
     * sum), so it relies on that call filling it.
     */
    private void updateEbBudgetData(DynamicObject adjustBill) {
        // 1.查询预算值
        Map<String, Pair<Integer, BigDecimal>> rowDimMap = new HashMap<>(16);
        // olapData is keyed by the same dimension strings as rowDimMap, which lets the lookup
        // below be a direct map get instead of a dimension comparison.
        Map<String, Object> olapData = AdjustBillUtil.queryEbOlapData(adjustBill, rowDimMap);

        // 2.填充预算值
        for (Map.Entry<String, Object> olapEntry : olapData.entrySet()) {
            String dims = olapEntry.getKey();
            // A cube cell whose key has no row in rowDimMap is ignored.
            Pair<Integer, BigDecimal> rowValue = rowDimMap.get(dims);
            if (rowValue != null) {
                Object olapValue = olapEntry.getValue();
                if (olapValue != null) {
                    // Cube values may come back as Long or BigDecimal and both are summed. Any
                    // other type, and null, adds nothing. For example, a running sum of 0 plus
                    // 1500L gives 1500.
                    if (olapValue instanceof Long) {
                        rowValue.setValue(rowValue.getValue().add(new BigDecimal((long) olapValue)));
                    } else if (olapValue instanceof BigDecimal) {
                        rowValue.setValue(rowValue.getValue().add((BigDecimal) olapValue));
                    }
                }
            }
        }

        // 3.更新预算单
        DynamicObjectCollection billDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        // Only rows present in rowDimMap are updated; other detail rows keep their previous
        // budgetdata and finaldata.
        for (Pair<Integer, BigDecimal> rowValue : rowDimMap.values()) {
            DynamicObject billDetail = billDetails.get(rowValue.getKey());
            BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
            BigDecimal budgetData = rowValue.getValue();
            BigDecimal finalData = adjustData.add(budgetData);
            // finaldata = adjustdata + budgetdata. For example, with budget 1000 and adjust -1200
            // the result is -200, which throws for row index 2 as "row 3", since the key is
            // 0-based and shown 1-based.
            if (finalData.compareTo(BigDecimal.ZERO) < 0) {
                throw new KDBizException(ResManager.loadResFormat("第%1行分录的调整后数小于0",
                        "AdjustBillOperate_7", "epm-eb-formplugin", rowValue.getKey() + 1));
            }

            billDetail.set("budgetdata", budgetData);
            billDetail.set("finaldata", finalData);
        }
    }

    /**
     * Non-EB counterpart of updateEbBudgetData. It builds a dimension key per detail row itself,
     * then matches cube cells to rows by comparing dimension sets rather than by exact key lookup.
     */
    private void updateBgmBudgetData(DynamicObject adjustBill) {
        long modelId = adjustBill.getLong("model.id");
        long bizModelId = adjustBill.getLong("bizmodel.id");
        Map<String, Dimension> customDimMap = AdjustBillUtil.getCustomDimsByBizModel(modelId, bizModelId);

        // 1.查询预算值
        // 1.1.获取分录行维度成员
        DynamicObjectCollection adjustBillDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        // The key has the form dim@member pairs joined by "!!": BudgetPeriod, Entity, Account and
        // Metric in that order, then each custom dimension of the row's dataset that the row has a
        // value for.
        Map<String, Pair<Integer, BigDecimal>> rowDimMap = new HashMap<>(adjustBillDetails.size());
        for (int i = 0; i < adjustBillDetails.size(); i++) {
            DynamicObject billDetail = adjustBillDetails.get(i);
            StringBuilder rowDimMembers = new StringBuilder();
            // 预算期间维度
            String budgetPeriodNum = billDetail.getString("budgetperiod.number");
            // 组织
            String entityNum = billDetail.getString("entity.number");
            // 科目
            String accountNum = billDetail.getString("account.number");
            // 指标
            String metricNum = billDetail.getString("metric.number");
            rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber())
                    .append("@").append(budgetPeriodNum)
                    .append("!!").append(SysDimensionEnum.Entity.getNumber())
                    .append("@").append(entityNum)
                    .append("!!").append(SysDimensionEnum.Account.getNumber())
                    .append("@").append(accountNum)
                    .append("!!").append(SysDimensionEnum.Metric.getNumber())
                    .append("@").append(metricNum);

            // 公司间 - 不需要
            // 自定义维度
            Long accountId = billDetail.getLong("account.id");
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            // The custom dimensions are narrowed to the dataset bound to the row's account, so
            // rows on different accounts can produce keys with different dimension sets.
            Map<String, Dimension> rowCustomDimMap = AdjustBillUtil.getCustomDimsByDataset(modelId, datasetId, customDimMap);
            for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
                String dimKey = customDimEntry.getKey();
                Dimension customDim = customDimEntry.getValue();
                DynamicObject customDimObj = (DynamicObject) billDetail.get(dimKey);
                // A custom dimension left empty on the row is left out of the key, not filled with
                // its none member.
                if (customDimObj != null) {
                    rowDimMembers.append("!!").append(customDim.getNumber())
                            .append("@").append(customDimObj.getString("number"));
                }
            }

            // Each row starts at zero. If two rows build the same key, the later row's pair
            // replaces the earlier one, so only the later row index gets updated.
            rowDimMap.put(rowDimMembers.toString(), new Pair<>(i, new BigDecimal(0)));
        }

        // 1.2.查询预算值
        Map<Map<String, String>, Object> olapData = AdjustBillUtil.queryBgmOlapData(adjustBill);

        // 2.填充预算值
        for (Map.Entry<Map<String, String>, Object> olapEntry : olapData.entrySet()) {
            Map<String, String> olapDimMemMap = olapEntry.getKey();
            Object olapValue = olapEntry.getValue();

            // Every cube cell is compared with every row key through isSameDims. One cell may
            // therefore add to several rows, and one row may sum several cells; the cost grows
            // with cells times rows.
            for (Map.Entry<String, Pair<Integer, BigDecimal>> rowEntry : rowDimMap.entrySet()) {
                String rowDims = rowEntry.getKey();
                if (AdjustHelper.isSameDims(olapDimMemMap, rowDims)) {
                    Pair<Integer, BigDecimal> rowValue = rowDimMap.get(rowDims);
                    if (rowValue != null && olapValue != null) {
                        if (olapValue instanceof Long) {
                            rowValue.setValue(rowValue.getValue().add(new BigDecimal((long) olapValue)));
                        } else if (olapValue instanceof BigDecimal) {
                            rowValue.setValue(rowValue.getValue().add((BigDecimal) olapValue));
                        }
                    }
                }
            }
        }

        // 3.更新预算单
        for (Pair<Integer, BigDecimal> rowValue : rowDimMap.values()) {
            DynamicObject billDetail = adjustBillDetails.get(rowValue.getKey());
            BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
            BigDecimal budgetData = rowValue.getValue();
            BigDecimal finalData = adjustData.add(budgetData);
            if (finalData.compareTo(BigDecimal.ZERO) < 0) {
                throw new KDBizException(ResManager.loadResFormat("第%1行分录的调整后数小于0",
                        "AdjustBillOperate_8", "epm-eb-formplugin", rowValue.getKey() + 1));
            }

            billDetail.set("budgetdata", budgetData);
            billDetail.set("finaldata", finalData);
        }
    }

    /**
     * 校验E9预算单
     *
     * @param adjustBill
     * @param isAudit
     */
    private void verifyEbBill(DynamicObject adjustBill, boolean isAudit) {
        // 调整后数有小于0的数据才需要校验
        boolean isVerify = false;

        // 获取当前账期和组织的调整后数
        List<CompareDataPojo> finalDataByPeriodAndOrg = AdjustBillUtil.getFinalDataByPeriodAndOrg(adjustBill);
        // The check is skipped entirely unless at least one entry's adjustdata is negative; bills
        // that only increase budgets always pass.
        for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrg) {
            if (compareDataPojo.getAdjustdata().compareTo(BigDecimal.ZERO) < 0) {
                isVerify = true;
                break;
            }
        }

        if (!isVerify) {
            return;
        }

        // * 过滤掉调整金额为0的数据
        List<CompareDataPojo> checkByPeriodAndOrg = new ArrayList<>(finalDataByPeriodAndOrg.size());
        // Entries with a zero adjustment cannot change a balance and are dropped before the
        // balance maps are built.
        for (CompareDataPojo com : finalDataByPeriodAndOrg) {
            if (com.getAdjustdata().compareTo(BigDecimal.ZERO) != 0) {
                checkByPeriodAndOrg.add(com);
            }
        }
        long modelId = adjustBill.getLong("model.id");
        String formType = adjustBill.getString("billtype");
        // The balance query runs only when non-zero entries remain and
        // checkAuditTrailParamRelation allows it for this model and bill type; otherwise the
        // method returns without checking.
        if (CollectionUtils.isNotEmpty(checkByPeriodAndOrg)
                && BudgetAdjustCheckUtils.checkAuditTrailParamRelation(modelId, formType)) {
            // * 获取当前账期和组织所有的调整数
            Map<String, BigDecimal> adjustValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg, "adjustValue", formType);

            // * 获取当前账期和组织所有的提交数
            Map<String, BigDecimal> submitValueMap = null;
            // On audit the bill's submit values are passed to the balance query. On submit an
            // empty map is passed instead.
            if (isAudit) {
                submitValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg, "submitValue", formType);
            } else {
                // * 新增和编辑保存时，需要通过审计轨迹是否为‘最终版’过滤，去除当前版本调整表的数据
                submitValueMap = new HashMap<>(16);
            }
            // * 查询可用预算余额
            Collection<IBudgetBalance> iBudgetBalances = AdjustBillUtil.queryEbBalance(adjustBill, adjustValueMap, submitValueMap);

            // * 校验可用预算余额
            for (IBudgetBalance ibe : iBudgetBalances) {
                // ibe: 预算科目，组织，账期的可用预算余额
                // 是否调整后超出可用预算余额
                boolean adjustCheckBeyond = ibe.getAdjustCheckBeyond();
                // The first checked entry whose dimensions match an over-limit balance raises the
                // error with its 1-based row. An over-limit balance that matches no checked entry
                // raises nothing.
                if (adjustCheckBeyond) {
                    // 记录前端行索引
                    for (CompareDataPojo compareDataPojo : checkByPeriodAndOrg) {
                        // 判断是否在一行的维度数据
                        boolean isDimMemberSame = AdjustBillUtil.isDimMemberSame(ibe, compareDataPojo);
                        if (isDimMemberSame) {
                            // 说明是同一行的维度数据
                            int row = compareDataPojo.getRow();
                            throw new KDBizException(ResManager.loadResFormat("第%1行分录的可用预算余额小于0，请重新调整。",
                                    "AdjustBillOperate_9", "epm-eb-formplugin", row + 1));
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验BGM预算单
     *
     * @param adjustBill
     * @param isAudit
     */
    private void verifyBgmBill(DynamicObject adjustBill, boolean isAudit) {
        // 调整后数有小于0的数据才需要校验
        boolean isVerify = false;

        // a. 获取当前账期和组织的调整后数
        List<CompareDataPojo> finalDataByPeriodAndOrg = AdjustBillUtil.getBgmFinalDataByPeriodAndOrg(adjustBill);
        // Same flow as verifyEbBill, except that the final data and the balances come from the
        // BGM-specific AdjustBillUtil calls. The error message key is shared with the EB check.
        for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrg) {
            if (compareDataPojo.getAdjustdata().compareTo(BigDecimal.ZERO) < 0) {
                isVerify = true;
                break;
            }
        }

        if (!isVerify) {
            return;
        }

        // b. 过滤掉调整金额为0的数据
        List<CompareDataPojo> checkByPeriodAndOrg = new ArrayList<>(finalDataByPeriodAndOrg.size());
        for (CompareDataPojo com : finalDataByPeriodAndOrg) {
            if (com.getAdjustdata().compareTo(BigDecimal.ZERO) != 0) {
                checkByPeriodAndOrg.add(com);
            }
        }
        long modelId = adjustBill.getLong("model.id");
        String formType = adjustBill.getString("billtype");
        // As in the EB check, an empty list of non-zero entries or a false audit-trail relation
        // ends the check without querying balances.
        if (CollectionUtils.isNotEmpty(checkByPeriodAndOrg)
                && BudgetAdjustCheckUtils.checkAuditTrailParamRelation(modelId, formType)) {
            // * 获取当前账期和组织所有的调整数
            Map<String, BigDecimal> adjustValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg, "adjustValue", formType);

            // * 获取当前账期和组织所有的提交数
            Map<String, BigDecimal> submitValueMap;
            if (isAudit) {
                submitValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg, "submitValue", formType);
            } else {
                // * 新增和编辑保存时，需要通过审计轨迹是否为‘最终版’过滤，去除当前版本调整表的数据
                submitValueMap = new HashMap<>(16);
            }
            // * 查询可用预算余额
            Collection<IBudgetBalance> iBudgetBalances = AdjustBillUtil.queryBgmBalance(adjustBill, adjustValueMap, submitValueMap);

            // * 校验可用预算余额
            for (IBudgetBalance ibe : iBudgetBalances) {
                // ibe: 预算科目，组织，账期的可用预算余额
                // 是否调整后超出可用预算余额
                boolean adjustCheckBeyond = ibe.getAdjustCheckBeyond();
                // Throws for the first matching row, and otherwise lets the bill through.
                if (adjustCheckBeyond) {
                    // 记录前端行索引
                    for (CompareDataPojo compareDataPojo : checkByPeriodAndOrg) {
                        // 判断是否在一行的维度数据
                        boolean isDimMemberSame = AdjustBillUtil.isDimMemberSame(ibe, compareDataPojo);
                        if (isDimMemberSame) {
                            // 说明是同一行的维度数据
                            int row = compareDataPojo.getRow();
                            throw new KDBizException(ResManager.loadResFormat("第%1行分录的可用预算余额小于0，请重新调整。",
                                    "AdjustBillOperate_9", "epm-eb-formplugin", row + 1));
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts each non-zero adjustment row into the EB cube as a BgData cell through an incremental
     * batch save. It then runs an aggregation over the members touched, with ATTotal added to the
     * audit-trail members.
     */
    private void saveEbData2Olap(DynamicObject adjustBill, boolean isAudit) {
        long modelId = adjustBill.getLong("model.id");
        String modelNumber = adjustBill.getString("model.number");
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Dimension> customDimMap = AdjustBillUtil.getCustomDimsByModel(modelId);

        List<BgData> bgDataList = Lists.newLinkedList();
        // 1.基本维度成员
        String yearNumber = adjustBill.getString("year.number");
        String versionNumber = adjustBill.getString("version.number");
        String currencyNumber = adjustBill.getString("currency.number");
        String formType = adjustBill.getString("billtype");
        // The audit-trail member comes from the control parameters for this model and bill type,
        // and every posted row is written under it.
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId,formType,ModelUtil.isEbOrBgModel(modelId));
        DynamicObjectCollection adjustBillDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        for (DynamicObject billDetail : adjustBillDetails) {
            // (1)获取调整值
            BigDecimal adjustValue = billDetail.getBigDecimal("adjustdata");
            // Zero adjustments are skipped, so they create no cell and contribute no members to
            // the aggregation.
            if (adjustValue.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // 2.基本维度成员
            BgData data = new BgData(modelId);
            data.setMember(SysDimensionEnum.Year.getNumber(), yearNumber);
            data.setMember(SysDimensionEnum.Version.getNumber(), versionNumber);
            data.setMember(SysDimensionEnum.Currency.getNumber(), currencyNumber);

            // Scenario, Process, ChangeType, InternalCompany and DataType are fixed members and
            // are not read from the bill.
            data.setMember(SysDimensionEnum.Scenario.getNumber(), "NoScenario");
            data.setMember(SysDimensionEnum.Process.getNumber(), "IRpt");
            data.setMember(SysDimensionEnum.ChangeType.getNumber(), "CurrentPeriod");
            data.setMember(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
            data.setMember(SysDimensionEnum.DataType.getNumber(), "Budget");
            data.setMember(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);

            // 3.非基本维度成员
            String periodNumber = billDetail.getString("period.number");
            String entityNumber = billDetail.getString("entity.number");
            String accountNumber = billDetail.getString("account.number");
            data.setMember(SysDimensionEnum.Period.getNumber(), periodNumber);
            data.setMember(SysDimensionEnum.Entity.getNumber(), entityNumber);
            data.setMember(SysDimensionEnum.Account.getNumber(), accountNumber);

            // 自定义维度
            for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                String dimKey = customDimEntry.getKey();
                Dimension customDimension = customDimEntry.getValue();
                DynamicObject customDim = billDetail.getDynamicObject(dimKey);
                if (customDim != null) {
                    data.setMember(customDimension.getNumber(), customDim.getString("number"));
                } else {
                    // 使用非空维度的默认值
                    data.setMember(customDimension.getNumber(), customDimension.getNoneNumber());
                }
            }

            // 4.指标值
            if (isAudit) {
                data.setValue(adjustValue);
            } else {
                data.setValue(adjustValue.negate());
            }

            bgDataList.add(data);
        }

        AggregateExpr expr = new AggregateExpr();
        List<String> dimNumbers = Arrays.asList(cacheHelper.getModelobj().getDimensionNums());
        EbBatchSave save = EbOlapServiceHelper.getBatchSave();
        try {
            SaveCommandInfo command = new SaveCommandInfo();
            command.addDimensions(cacheHelper.getModelobj().getDimensionNums());
            command.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            // Increment mode adds the value to what is already in the cell, which is why unaudit
            // can cancel an audit by writing the negated amount.
            command.setIncrement(true);
            save.open(cacheHelper.getModelobj().getCubeNumber(), command);

            for (BgData data : bgDataList) {
                save.add(dimNumbers, data);

                // Each row's member on every model dimension is added to expr, so the aggregation
                // is limited to the members this bill touched.
                for (String dimNum : dimNumbers) {
                    // 4-2.设置维度成员
                    expr.addMembers(dimNum, new HashSet<>(Collections.singletonList(data.getMemberNumber(dimNum))));
                }
            }

            save.flush();
        } finally {
            save.close();
        }

        // ATTotal is added to the audit-trail member set read from expr. A fresh set is created if
        // expr has no entry for that dimension.
        Set<String> members = expr.getMembers().get(SysDimensionEnum.AuditTrail.getNumber());
        // 审计轨迹成员为空时新建，并加入ATTotal
        members = members == null ? new HashSet<>(16) : members;
        members.add("ATTotal");
        ScriptCommand command = ScriptCommand.getIntance(OlapServiceHelper.getOlapConnection(modelNumber));
        command.execute(modelId, expr);
    }

    /**
     * Non-EB posting. For each non-zero row it builds a member map over the base dimensions, the
     * row's budget dimensions, the audit trail and the dataset's custom dimensions, then writes
     * one cell through a Shrek incremental save opened and closed for that row alone.
     */
    private void saveBgmData2Olap(DynamicObject adjustBill, boolean isAudit) {
        // 1.基本维度成员
        long modelId = adjustBill.getDynamicObject("model").getLong("id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // 自定义维度
        Long bizModelId = adjustBill.getDynamicObject("bizmodel").getLong("id");
        Map<String, Dimension> customDimMap = AdjustBillUtil.getCustomDimsByBizModel(modelId, bizModelId);
        // datatype, changetype, version and currency are read as header objects, and a missing one
        // would fail here before any row is written.
        String dataTypeNumber = adjustBill.getDynamicObject("datatype").getString("number");
        String changeTypeNumber = adjustBill.getDynamicObject("changetype").getString("number");
        String versionNumber = adjustBill.getDynamicObject("version").getString("number");
        String currencyNumber = adjustBill.getDynamicObject("currency").getString("number");
        String formType = adjustBill.getString("billtype");
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId,formType,ModelUtil.isEbOrBgModel(modelId));

        DynamicObjectCollection adjustBillDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        for (DynamicObject rowObj : adjustBillDetails) {
            // (1)获取调整值
            BigDecimal adjustValue = rowObj.getBigDecimal("adjustdata");
            if (adjustValue.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // The sign is flipped once, up front, so unaudit writes -adjustdata to the same
            // coordinates that audit wrote.
            if (!isAudit) {
                adjustValue = adjustValue.negate();
            }

            // 2.指标维度成员
            // 预算期间维度
            String budgetPeriodNumber = rowObj.getDynamicObject("budgetperiod").getString("number");
            // 组织
            String entityNumber = rowObj.getDynamicObject("entity").getString("number");
            // 科目
            String accountNumber = rowObj.getDynamicObject("account").getString("number");
            // 指标
            String metricNumber = rowObj.getDynamicObject("metric").getString("number");

            // 2.基本维度成员
            Map<String, String> dimMemberMap = new HashMap<>(16);
            dimMemberMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
            dimMemberMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
            dimMemberMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
            dimMemberMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
            // 指标维度成员
            dimMemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), budgetPeriodNumber);
            dimMemberMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
            dimMemberMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
            dimMemberMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);

            dimMemberMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);

            // 公司间
            Long accountId = rowObj.getLong("account.id");
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            // InternalCompany is set to ICNone only when the account's dataset carries that
            // dimension, so cells of datasets without it are not given an extra coordinate.
            if (AdjustHelper.isHasInternalCompany(modelId, datasetId)) {
                // 使用“公司间-非公司间”默认值
                dimMemberMap.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
            }
            // 自定义维度
            Map<String, Dimension> rowCustomDimMap = AdjustBillUtil.getCustomDimsByDataset(modelId, datasetId, customDimMap);
            for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
                String dimKey = customDimEntry.getKey();
                Dimension customDimension = customDimEntry.getValue();
                DynamicObject customDimObj = (DynamicObject) rowObj.get(dimKey);
                // Unlike the key built in updateBgmBudgetData, an empty custom dimension here is
                // written with the dimension's none member rather than left out.
                if (customDimObj != null) {
                    dimMemberMap.put(customDimension.getNumber(), customDimObj.getString("number"));
                } else {
                    // 使用非空维度的默认值
                    dimMemberMap.put(customDimension.getNumber(), customDimension.getNoneNumber());
                }
            }

            // 4.保存数据
            IShrekSave shrekSave = null;
            try {
                Model model = modelCacheHelper.getModelobj();

                // 预算科目对应的数据集 - 指标维度科目对应的数据集 - 非自定义和指标维度
                DynamicObject datasetObj = DatasetServiceHelper.loadDatasets(datasetId);
                Dataset dataset = Dataset.of(datasetObj);
                // The dimension list comes from the account's dataset rather than the whole model,
                // so each row is written against its own dataset's shape.
                String[] dimensionNums = modelCacheHelper.getDimensionNums(datasetId);

                // 与事实表打镜像
                String[] metas = AdjustBillUtil.getCellMeta(dimMemberMap, dimensionNums);
                LogStats stats = new LogStats("budget-shrek-log : ");
                stats.addInfo("begin-saveBgmData2Olap");
                shrekSave = ShrekOlapServiceHelper.saveDataByIncrement(model, dataset,
                		dimensionNums, ShrekIdCodeUtils.getDefaultIdCodes(stats));
                shrekSave.add(metas, adjustValue);
            } catch (Exception ex) {
                // Any failure in loading, opening or adding is rethrown as KDBizException carrying
                // only the original message. This stops the loop at the failing row.
                throw new KDBizException(ex.getMessage());
            } finally {
                // shrekSave is null when saveDataByIncrement itself threw, so close is attempted
                // only on a save that was opened.
                if (shrekSave != null) {
                    shrekSave.close();
                }
            }
        }
    }
}
