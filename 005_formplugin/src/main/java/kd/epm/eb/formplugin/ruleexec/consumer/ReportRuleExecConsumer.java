package kd.epm.eb.formplugin.ruleexec.consumer;

import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleTaskRequest;

public class ReportRuleExecConsumer {

    public ReportRuleExecConsumer() {
        // GAP: body to write
    }

    public ReportRuleExecConsumer(ReportRuleTaskRequest reportRuleTaskRequest) {
        // GAP: body to write
    }
}
