package kd.epm.eb.business.analyzeReport.execute;

import java.util.Map;

import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 * A dimension group whose budget period is the page's period shifted by a period parameter's
 * offset.
 */
public class DimGroupPeriodExecutor extends DimGroupExecutor {

    /**
     * Position of the budget period in the member key.
     */
    private Integer periodIndex;

    private int periodOffset;

    public DimGroupPeriodExecutor() {
    }

    public DimGroupPeriodExecutor(Integer periodIndex, int periodOffset) {
        this.periodIndex = periodIndex;
        this.periodOffset = periodOffset;
    }

    public Integer getPeriodIndex() {
        return periodIndex;
    }

    public int getPeriodOffset() {
        return periodOffset;
    }

    /**
     * After the page members are put into the key, the page period is shifted by the offset; a
     * period outside the model's budget periods leaves the slot empty, so no data is found.
     */
    @Override
    protected boolean updateMemberKey(DimGroupExecContext context) {
        boolean updated = super.updateMemberKey(context);
        Map<String, Integer> paramDimIndex = getParamDimIndex();
        if (periodIndex == null || periodOffset == 0 || paramDimIndex == null
                || !paramDimIndex.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
            return updated;
        }
        Object[] keys = getMembersKey().getKeys();
        Object period = keys[periodIndex];
        if (period != null) {
            String offsetPeriod = TemplateVarCommonUtil.getOff(String.valueOf(period), periodOffset, context.getModelId());
            keys[periodIndex] = offsetPeriod == null || "error".equalsIgnoreCase(offsetPeriod) ? null : offsetPeriod;
        }
        return true;
    }
}
