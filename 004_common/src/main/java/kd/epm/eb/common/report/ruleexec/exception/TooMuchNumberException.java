/*
 * Business-exception type for fetching too many numbers; the constructor only forwards its
 * message.
 */
package kd.epm.eb.common.report.ruleexec.exception;

import kd.bos.exception.KDBizException;

/**
 * Description:取数过多异常
 */
public class TooMuchNumberException extends KDBizException {

    public TooMuchNumberException(String message) {
        super(message);
    }

}
