package kd.epm.eb.business.analyzeReport.execute;

public class DimGroupBgRateExecutor {

    public DimGroupBgRateExecutor() {
        // GAP: body to write
    }

    public DimGroupBgRateExecutor(Integer value) {
        // GAP: body to write
    }
}
