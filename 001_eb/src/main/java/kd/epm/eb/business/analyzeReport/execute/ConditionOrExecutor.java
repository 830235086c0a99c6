package kd.epm.eb.business.analyzeReport.execute;

public class ConditionOrExecutor extends ConditionExecutor {
}
