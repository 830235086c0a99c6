package kd.epm.eb.business.analyzeReport.execute;

public class ConditionAndExecutor extends ConditionExecutor {
}
