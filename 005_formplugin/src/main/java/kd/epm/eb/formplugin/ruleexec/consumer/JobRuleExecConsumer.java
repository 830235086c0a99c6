/*
 * Wraps a single rule execution command as a Runnable for a worker pool. It runs the command once
 * and logs any Throwable, so nothing propagates out of run.
 */
package kd.epm.eb.formplugin.ruleexec.consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;

/**
 * 在规则执行线程池中执行一个规则方案；执行状态和出错信息由命令自己写入执行记录
 */
public class JobRuleExecConsumer implements Runnable {

    private static final Log log = LogFactory.getLog(JobRuleExecConsumer.class);

    private final RuleExecCommand ruleExecCommand;

    public JobRuleExecConsumer(RuleExecCommand ruleExecCommand) {
        this.ruleExecCommand = ruleExecCommand;
    }

    @Override
    public void run() {
        // A consumer built with a null command does nothing when it runs.
        if (ruleExecCommand == null) {
            return;
        }
        try {
            ruleExecCommand.doExecute();
        } catch (Throwable e) {
            log.error(e);
        }
    }
}
