/*
 * Business-exception type for oversized export tables, so callers can catch it apart from other
 * errors.
 */
package kd.epm.eb.common.report.excel.exception;

import kd.bos.exception.KDBizException;

/**
 * Description:KDEPM导出超大表格行列数异常
 */
public class KDEpmExportMaxException extends KDBizException {

    public KDEpmExportMaxException(String message) {

        super(message);

    }

}
