package kd.epm.eb.formplugin.ruleexec.consumer;

import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;

public class JobRuleExecConsumer {

    public JobRuleExecConsumer() {
        // GAP: body to write
    }

    public JobRuleExecConsumer(RuleExecCommand ruleExecCommand) {
        // GAP: body to write
    }
}
