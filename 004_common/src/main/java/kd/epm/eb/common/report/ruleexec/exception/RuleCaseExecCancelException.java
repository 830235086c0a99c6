/*
 * Thrown by RuleCaseExecExceptionHelper.judgeTaskCancel when a task-log id appears in the cached
 * cancel set.
 */
package kd.epm.eb.common.report.ruleexec.exception;

import kd.bos.exception.KDBizException;

/**
 * Description:规则方案执行取消异常
 */
public class RuleCaseExecCancelException extends KDBizException {

    public RuleCaseExecCancelException(String message) {
        super(message);
    }

}
