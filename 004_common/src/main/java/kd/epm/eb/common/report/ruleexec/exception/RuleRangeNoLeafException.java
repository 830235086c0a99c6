/*
 * Business-exception type for a rule range with no leaf members; the constructor just forwards the
 * message.
 */
package kd.epm.eb.common.report.ruleexec.exception;

import kd.bos.exception.KDBizException;

/**
 * Description:规则范围无明细成员异常
 */
public class RuleRangeNoLeafException extends KDBizException {

    public RuleRangeNoLeafException(String message) {
        super(message);
    }

}
