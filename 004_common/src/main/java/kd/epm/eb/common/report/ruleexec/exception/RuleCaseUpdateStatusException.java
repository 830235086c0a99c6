/*
 * Business-exception type for a failed rule-case status update; it only forwards its message.
 */
package kd.epm.eb.common.report.ruleexec.exception;

import kd.bos.exception.KDBizException;

/**
 * Description:规则方案更新状态异常
 */
public class RuleCaseUpdateStatusException extends KDBizException {

    public RuleCaseUpdateStatusException(String message) {
        super(message);
    }

}
