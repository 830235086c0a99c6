/*
 * Creates a blank rule row for the rule batch editor. The row gets a new global id, the model and
 * batch ids as strings, the enabled flag, the not-yet-saved flag and empty formula and range
 * lists. When the batch has a business model, the row also gets that model's id and name, plus
 * dimension options from the model cache.
 */
package kd.epm.eb.formplugin.rulebatch;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.OptionPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.base.ObjUtils;

public class RuleBatchJsUtils {

    /**
     * A new rule row with no formula and no ranges, for the model and business model of the batch.
     * The dimension the rule belongs to is given; the budget period is not offered as one.
     */
    public static RuleManageRowPojo getEmptyRuleManageRowPojo(RuleBatchPlanPojo ruleBatchPlanPojo, String dimensionNumberString) {
        RuleManageRowPojo ruleManageRowPojo = new RuleManageRowPojo();
        // The id comes from the global id generator and is stored as a string. The row is not in
        // the database yet, so savedInDb is false.
        ruleManageRowPojo.setIdString(ObjUtils.getString(DBServiceHelper.genGlobalLongId()));
        ruleManageRowPojo.setModelIdLongString(ObjUtils.getString(ruleBatchPlanPojo.getModelIdLong()));
        ruleManageRowPojo.setRuleBatchIdString(ObjUtils.getString(ruleBatchPlanPojo.getIdLong()));
        ruleManageRowPojo.setEnableBoolean(Boolean.TRUE);
        ruleManageRowPojo.setSavedInDbBoolean(Boolean.FALSE);
        ruleManageRowPojo.setFormulaPojoList(new ArrayList<>(16));
        ruleManageRowPojo.setRuleRangePojoList(new ArrayList<>(16));
        ruleManageRowPojo.setIndividualRuleRangePojoList(new ArrayList<>(16));
        ruleManageRowPojo.setDimensionNumberString(dimensionNumberString);
        // The given dimension is used both as the rule's dimension and as the selected one.
        ruleManageRowPojo.setSelectDimensionNumberString(dimensionNumberString);

        Long businessModelIdLong = ruleBatchPlanPojo.getBusinessModelIdLong();
        // A null or zero business model returns the row without a business model id, name or
        // dimension options. The options list then stays unset, not empty.
        if (ObjUtils.nullOrZero(businessModelIdLong)) {
            return ruleManageRowPojo;
        }
        ruleManageRowPojo.setBusinessModelIdLongString(ObjUtils.getString(businessModelIdLong));
        DynamicObject businessModelDynamicObject = BusinessModelServiceHelper.getInstance().getBusinessModel(businessModelIdLong);
        // The name is set only if the business model is found; dimension options are built either
        // way.
        if (businessModelDynamicObject != null) {
            ruleManageRowPojo.setBusinessModelNameString(businessModelDynamicObject.getString("name"));
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        // A null dimension list leaves the options unset. Otherwise each option is labeled with
        // the dimension name and valued with its number, in list order.
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(businessModelIdLong);
        if (dimensionList != null) {
            List<OptionPojo> dimensionOptionPojoList = dimensionList.stream()
                    .filter(item -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getNumber()))
                    .map(item -> {
                        OptionPojo optionPojo = new OptionPojo();
                        optionPojo.setLabelString(item.getName());
                        optionPojo.setValueString(item.getNumber());
                        return optionPojo;
                    }).collect(Collectors.toList());
            ruleManageRowPojo.setDimensionOptionPojoList(dimensionOptionPojoList);
        }
        return ruleManageRowPojo;
    }
}
