/*
 * Base class that gives Excel helpers a close method which logs an IOException instead of throwing
 * it; runtime exceptions from close still propagate.
 */
package kd.epm.eb.common.utils.excel;

import java.io.Closeable;
import java.io.IOException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Excel 导入导出工具的公共部分
 */
public abstract class AbstractExcelUtils {

    private static final Log log = LogFactory.getLog(AbstractExcelUtils.class);

    /**
     * 关闭流或工作簿；null 被忽略，关闭时的异常只记录日志
     */
    public void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            log.error("close failed:", e);
        }
    }
}
