/*
 * Validates import parameters before an import starts. One lazily built instance is shared through
 * a holder class. Each failed rule writes a log line and returns false, so the caller can stop
 * before any reading or writing.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 导入参数的校验
 */
public class DataModelImportCheck {

    private static final Log log = LogFactory.getLog(DataModelImportCheck.class);

    private static class InnerClass {
        private static DataModelImportCheck instance = new DataModelImportCheck();
    }

    public static DataModelImportCheck getInstance() {
        return InnerClass.instance;
    }

    private DataModelImportCheck() {
    }

    /**
     * 必须有导入文件（或已读取的json数据）；覆盖已有模型时必须指定目标模型；sql批量大小必须大于0
     */
    public boolean checkImportParams(DataModelImportParam importParam) {
        // A null parameter fails without a log entry.
        if (importParam == null) {
            return false;
        }
        // Either a file URL or already-parsed JSON is enough. The check fails only when both are
        // absent.
        if (StringUtils.isBlank(importParam.getFileUrl()) && importParam.getJsonAllObject() == null) {
            DataModelUtil.doLog("checkImportParams: fileUrl is empty", log);
            return false;
        }
        // When overwriting an existing model, a target model id of 0 is rejected the same way as
        // null.
        if (importParam.isExist() && (importParam.getToModelID() == null || importParam.getToModelID() == 0L)) {
            DataModelUtil.doLog("checkImportParams: toModelID is empty", log);
            return false;
        }
        // A zero or negative batch size fails here, for example 0 or -1.
        if (importParam.getSqlBatch() <= 0) {
            DataModelUtil.doLog("checkImportParams: sqlBatch " + importParam.getSqlBatch(), log);
            return false;
        }
        return true;
    }
}
