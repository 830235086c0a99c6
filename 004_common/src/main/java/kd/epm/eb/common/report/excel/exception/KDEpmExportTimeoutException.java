/*
 * Business-exception type for an export that timed out; the constructor just forwards the message.
 */
package kd.epm.eb.common.report.excel.exception;

import kd.bos.exception.KDBizException;

/**
 * Description:KDEPM导出超时执行异常
 */
public class KDEpmExportTimeoutException extends KDBizException {

    public KDEpmExportTimeoutException(String message) {

        super(message);

    }

}
