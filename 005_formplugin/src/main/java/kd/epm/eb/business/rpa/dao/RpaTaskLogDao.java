/*
 * Singleton writer of RPA execution logs. saveTaskLog builds one task-log row, stamps it with the
 * current user and time, saves it, and returns the saved object. RpaService.addTask calls it for
 * robot tasks with status running.
 */
package kd.epm.eb.business.rpa.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.entity.RpaScheme;
import kd.epm.eb.common.utils.UserUtils;

/**
 * RPA 执行日志（eb_rpa_task_log）的数据访问.
 */
public class RpaTaskLogDao {

    private static final RpaTaskLogDao INSTANCE = new RpaTaskLogDao();

    private RpaTaskLogDao() {
    }

    public static RpaTaskLogDao getInstance() {
        return INSTANCE;
    }

    /**
     * 记录一次执行.
     *
     * @param taskId   RPA 任务 id，手动执行为空
     * @param message  执行信息
     * @param status   执行状态
     * @param rpaScheme 方案
     * @param logType  日志类型
     */
    public DynamicObject saveTaskLog(String taskId, String message, String status, RpaScheme rpaScheme, RpaConstants.RpaLogType logType) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(RpaConstants.RPA_TASK_LOG);
        log.set("taskid", taskId);
        log.set("message", message);
        log.set("status", status);
        // The type is stored as its code string, manual or rpa. logType must not be null, because
        // its getter is called directly.
        log.set("logtype", logType.getValue());
        // With a null scheme, the row is saved without scheme and model links instead of failing.
        if (rpaScheme != null) {
            log.set("scheme", rpaScheme.getId());
            log.set("model", rpaScheme.getModelId());
        }
        log.set("executor", UserUtils.getUserId());
        log.set("executetime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log;
    }
}
