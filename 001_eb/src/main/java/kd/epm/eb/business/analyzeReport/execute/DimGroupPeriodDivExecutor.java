package kd.epm.eb.business.analyzeReport.execute;

public class DimGroupPeriodDivExecutor {

    public DimGroupPeriodDivExecutor() {
        // GAP: body to write
    }

    public DimGroupPeriodDivExecutor(Integer periodIndex, boolean value, boolean value2, int periodOffset) {
        // GAP: body to write
    }
}
