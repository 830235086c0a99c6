package kd.epm.eb.business.analyzeReport.execute;

public class ConditionExecutor {

    public void setRight(Object right) {
        // GAP: body to write
    }

    public void setLeft(ConditionExecutor head) {
        // GAP: body to write
    }
}
