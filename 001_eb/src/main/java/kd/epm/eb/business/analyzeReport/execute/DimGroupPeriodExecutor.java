package kd.epm.eb.business.analyzeReport.execute;

public class DimGroupPeriodExecutor {

    public DimGroupPeriodExecutor() {
        // GAP: body to write
    }

    public DimGroupPeriodExecutor(Integer periodIndex, int periodOffset) {
        // GAP: body to write
    }
}
