/*
 * Computes the ratio of Actual to Budget for a dimension group's cell. execute first calls getData
 * so that the shared member key carries the page and function members. It then writes Actual and
 * then Budget into the data type slot, looks each key up in the loaded data of the group's
 * dataset, and finally restores the slot. The result is numeric, and zero whenever the key, the
 * index or the data is missing, or the budget is missing or zero.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.cache.impl.MembersKey;

/**
 * Budget execution rate of a dimension group: its Actual value divided by its Budget value.
 */
public class DimGroupBgRateExecutor extends DimGroupExecutor {

    /**
     * Rates keep ten decimals, rounded half up; for example 80 / 300 = 0.2666666667.
     */
    private static final int RATE_SCALE = 10;

    private static final String ACTUAL = "Actual";

    private static final String BUDGET = "Budget";

    /**
     * Position of the data type in the member key.
     */
    private Integer dataTypeIndex;

    public DimGroupBgRateExecutor() {
    }

    public DimGroupBgRateExecutor(Integer dataTypeIndex) {
        this.dataTypeIndex = dataTypeIndex;
    }

    @Override
    public DimGroupResult execute(DimGroupExecContext context) {
        // puts the page and function members into the key
        getData(context);
        BigDecimal rate = BigDecimal.ZERO;
        MembersKey membersKey = getMembersKey();
        Map<MembersKey, Object> olapData = context.getOlapData() == null ? null : context.getOlapData().get(getDatasetId());
        if (membersKey != null && dataTypeIndex != null && olapData != null) {
            Object[] keys = membersKey.getKeys();
            Object dataType = keys[dataTypeIndex];
            keys[dataTypeIndex] = ACTUAL;
            // The key's hash is recomputed after each slot change so that the lookup hashes the
            // members just written.
            membersKey.initHashCode();
            BigDecimal actual = DimGroupPeriodDivExecutor.toDecimal(olapData.get(membersKey));
            keys[dataTypeIndex] = BUDGET;
            membersKey.initHashCode();
            BigDecimal budget = DimGroupPeriodDivExecutor.toDecimal(olapData.get(membersKey));
            // Restoring the original data type leaves the shared key as it was for whatever uses
            // it next.
            keys[dataTypeIndex] = dataType;
            membersKey.initHashCode();
            // A missing or zero budget keeps the rate at 0; a missing actual with a nonzero budget
            // counts as 0.
            if (budget != null && budget.signum() != 0) {
                rate = (actual == null ? BigDecimal.ZERO : actual).divide(budget, RATE_SCALE, RoundingMode.HALF_UP);
            }
        }
        return new DimGroupResult(rate, false, DimGroupTypeEnum.NUMBER, getDimGroupDataFormat());
    }
}
