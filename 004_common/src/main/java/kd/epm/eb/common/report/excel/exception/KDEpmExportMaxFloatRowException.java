/*
 * Business-exception type for too many floating rows on export; it only forwards the message.
 */
package kd.epm.eb.common.report.excel.exception;

import kd.bos.exception.KDBizException;

/**
 * Description:KDEPM导出超大浮动行数异常
 */
public class KDEpmExportMaxFloatRowException extends KDBizException {

    public KDEpmExportMaxFloatRowException(String message) {

        super(message);

    }

}
