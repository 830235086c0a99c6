/*
 * Writes budget occupation to the multidimensional cube when adjustment bills are submitted and
 * takes it back when they are unsubmitted. submit and unSubmit loop over the bills, call
 * saveOccupation for the cube write, then update each detail's submitvalue field. saveOccupation
 * loads the model cache and sends EB models to saveEbOccupation and all other models to
 * AdjustHelper. The EB path of unSubmit reads submitvalue, so the cube write must run before that
 * field is reset.
 */
package kd.epm.eb.business.adjust;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.business.servicehelper.EbBatchSave;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;

/**
 * 调整单提交、撤销提交：减额（负的调整数）提交时记为预算占用写入多维库，撤销时冲回
 */
public class AdjustOp {

    /**
     * Returns a new instance on each call; the class has no fields, so instances share nothing.
     */
    public static AdjustOp get() {
        return new AdjustOp();
    }

    /**
     * 提交：占用写入多维库，负的调整数记为明细的提交数
     */
    public void submit(DynamicObject[] adjusts) {
        // A null array is a no-op; an empty one runs no iterations.
        if (adjusts == null) {
            return;
        }
        for (DynamicObject adjust : adjusts) {
            // Occupation is written before submitvalue is set; on submit the EB path reads
            // adjustdata, not submitvalue.
            saveOccupation(adjust, true);
            for (DynamicObject detail : adjust.getDynamicObjectCollection("adjdetailentity")) {
                BigDecimal adjustData = detail.getBigDecimal("adjustdata");
                // Only a decrease is kept, e.g. adjustdata -500 stores -500 while 200 or null
                // stores 0, so submitvalue holds exactly the amount a later unSubmit reverses.
                detail.set("submitvalue", adjustData != null && adjustData.signum() < 0 ? adjustData : BigDecimal.ZERO);
            }
        }
    }

    /**
     * 撤销提交：按提交数冲回占用，清除提交数
     */
    public void unSubmit(DynamicObject[] adjusts) {
        if (adjusts == null) {
            return;
        }
        for (DynamicObject adjust : adjusts) {
            // Must stay before the reset below: the EB path reads submitvalue, and once it is zero
            // every detail would be skipped and nothing reversed.
            saveOccupation(adjust, false);
            for (DynamicObject detail : adjust.getDynamicObjectCollection("adjdetailentity")) {
                detail.set("submitvalue", BigDecimal.ZERO);
            }
        }
    }

    private void saveOccupation(DynamicObject adjust, boolean isSubmit) {
        long modelId = adjust.getDynamicObject("model").getLong("id");
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        if (cacheHelper.getModelobj().isModelByEB()) {
            saveEbOccupation(adjust, cacheHelper, isSubmit);
        } else {
            AdjustHelper.saveOccupationData2Olap(adjust, cacheHelper, isSubmit);
        }
    }

    /**
     * 费用预算体系：占用记在预算数据类型、BudgetOccupation审计线索上，增量保存；提交写调整数，撤销写提交数的相反数
     */
    private void saveEbOccupation(DynamicObject adjust, IModelCacheHelper cacheHelper, boolean isSubmit) {
        String valueField = isSubmit ? "adjustdata" : "submitvalue";
        List<String> dimNumbers = Arrays.asList(cacheHelper.getModelobj().getDimensionNums());
        EbBatchSave save = EbOlapServiceHelper.getBatchSave();
        try {
            SaveCommandInfo command = new SaveCommandInfo();
            command.addDimensions(cacheHelper.getModelobj().getDimensionNums());
            command.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            // Increment mode adds each value to what the cell already holds instead of overwriting
            // it, which lets the reversal on unSubmit cancel the earlier write.
            command.setIncrement(true);
            save.open(cacheHelper.getModelobj().getCubeNumber(), command);
            DynamicObjectCollection details = adjust.getDynamicObjectCollection("adjdetailentity");
            for (DynamicObject detail : details) {
                BigDecimal value = detail.getBigDecimal(valueField);
                // Null, zero and positive values write nothing; on unSubmit a detail whose
                // submitvalue is 0 has no occupation to reverse.
                if (value == null || value.signum() >= 0) {
                    continue;
                }
                BgData data = new BgData(cacheHelper.getModelobj().getId());
                data.setMember(SysDimensionEnum.Year.getNumber(), adjust.getString("year.number"));
                data.setMember(SysDimensionEnum.Version.getNumber(), adjust.getString("version.number"));
                data.setMember(SysDimensionEnum.Currency.getNumber(), adjust.getString("currency.number"));
                data.setMember(SysDimensionEnum.Scenario.getNumber(), "NoScenario");
                data.setMember(SysDimensionEnum.Process.getNumber(), "IRpt");
                data.setMember(SysDimensionEnum.ChangeType.getNumber(), "CurrentPeriod");
                data.setMember(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
                data.setMember(SysDimensionEnum.DataType.getNumber(), "Budget");
                data.setMember(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");
                data.setMember(SysDimensionEnum.Period.getNumber(), detail.getString("period.number"));
                data.setMember(SysDimensionEnum.Entity.getNumber(), detail.getString("entity.number"));
                data.setMember(SysDimensionEnum.Account.getNumber(), detail.getString("account.number"));
                // 自定义维按维度顺序对应明细的 customdim1、customdim2……，未填时取不限成员
                int seq = 1;
                // seq advances only for non-system dimensions: for a list of two system dimensions
                // followed by custom ones X and Y, X maps to customdim1 and Y to customdim2.
                for (Dimension dimension : cacheHelper.getDimensionList()) {
                    if (SysDimensionEnum.getEnumByNumberIgnoreCase(dimension.getNumber()) != null) {
                        continue;
                    }
                    DynamicObject member = detail.getDynamicObject("customdim" + seq++);
                    data.setMember(dimension.getNumber(), member != null ? member.getString("number") : dimension.getNoneNumber());
                }
                // A submit of -300 adds -300 to the occupation cell; unSubmit reads submitvalue
                // -300 and adds +300, so the net change to the cell is 0.
                data.setValue(isSubmit ? value : value.negate());
                save.add(dimNumbers, data);
            }
            // Flush runs only if every detail was added without an exception; close in finally
            // runs either way, and the exception still propagates.
            save.flush();
        } finally {
            save.close();
        }
    }
}
