/*
 * Business exception that stops a report submission and carries only its message.
 */
package kd.epm.eb.business.report.exception;

import kd.bos.exception.KDBizException;

public class EpmReportSubmitErrorException extends KDBizException {
    public EpmReportSubmitErrorException(String message) {
        super(message);
    }
}
