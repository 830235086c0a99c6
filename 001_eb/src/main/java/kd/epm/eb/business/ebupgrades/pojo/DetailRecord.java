/*
 * Value object for one task's row under an upgrade record, named by taskKey and tied to its main
 * record by mainId. The identity fields are set only through the full constructor, while status,
 * time, cost and log can change later.
 */
package kd.epm.eb.business.ebupgrades.pojo;

import java.util.Date;

import kd.epm.eb.business.ebupgrades.constants.TaskStatus;

/**
 * 升级记录明细：一个升级任务的执行情况
 */
public class DetailRecord {

    /**
     * 升级记录（主表）id
     */
    private Long mainId;

    /**
     * 明细id
     */
    private Long id;

    private String taskKey;

    /**
     * Defaults to NULL, so a record built with the no-arg constructor reads as not run.
     */
    private TaskStatus status = TaskStatus.NULL;

    private Date opTime;

    /**
     * 耗时（毫秒）
     */
    private Long timeCost = 0L;

    /**
     * Not set by either constructor, so it stays null until setLogInfo is called.
     */
    private String logInfo;

    public DetailRecord() {
    }

    public DetailRecord(Long mainId, Long id, String taskKey, TaskStatus status, Date opTime, Long timeCost) {
        this.mainId = mainId;
        this.id = id;
        this.taskKey = taskKey;
        this.status = status;
        this.opTime = opTime;
        this.timeCost = timeCost;
    }

    public Long getMainId() {
        return mainId;
    }

    public Long getId() {
        return id;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public Long getTimeCost() {
        return timeCost;
    }

    public void setTimeCost(Long timeCost) {
        this.timeCost = timeCost;
    }

    public String getLogInfo() {
        return logInfo;
    }

    public void setLogInfo(String logInfo) {
        this.logInfo = logInfo;
    }
}
