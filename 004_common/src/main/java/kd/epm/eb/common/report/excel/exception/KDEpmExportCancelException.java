/*
 * Distinct business-exception type for a cancelled export; its constructor only passes the message
 * to KDBizException.
 */
package kd.epm.eb.common.report.excel.exception;

import kd.bos.exception.KDBizException;

/**
 * Description:KDEPM导出取消执行异常
 */
public class KDEpmExportCancelException extends KDBizException {

    public KDEpmExportCancelException(String message) {
        super(message);
    }

}
