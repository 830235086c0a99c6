/*
 * Wraps ShrekSaveImpl.save with logging. One LogStats collects begin and end markers and whatever
 * ShrekSaveImpl records, and the whole trace is logged as one info line.
 */
package kd.epm.eb.service.openapi.data;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.LogStats;

/**
 * 多维数据写入服务（"ShrekService"）：按模型、数据集、维度与数据写入多维数据库
 */
public class ShrekServiceImpl {

    private static final Log log = LogFactory.getLog(ShrekServiceImpl.class);

    /**
     * @param params modelNumber、datasetNumber、dimensions 及写入数据，见 {@link ShrekSaveImpl}
     */
    public void save(Map<String, Object> params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-ShrekService-save.");
        try {
            ShrekSaveImpl.get(stats).save(params);
        } finally {
            stats.addInfo("end-ShrekService-save.");
            log.info(stats.toString());
        }
    }
}
