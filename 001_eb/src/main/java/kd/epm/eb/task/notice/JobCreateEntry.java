/*
 * Carries the inputs for creating a scheduler job as a plain mutable bean: app id, JobType, name,
 * number, the task class to run and a map of parameters handed to that task. Nothing here checks
 * the values or creates the job.
 */
package kd.epm.eb.task.notice;

import java.util.HashMap;
import java.util.Map;
import kd.bos.schedule.api.JobType;

/**
 * What a scheduler job is created from: app, type, name, number, task class and the task's
 * parameters.
 */
public class JobCreateEntry {

    private String appId;
    private JobType jobType;
    private String jobName;
    private String jobNumber;
    private String taskClassName;
    /**
     * Starts as an empty HashMap with room for 16, so getCustomParams is non-null until
     * setCustomParams stores null. The getter returns this same map, so callers may add task
     * parameters to it directly.
     */
    private Map<String, Object> customParams = new HashMap<>(16);

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobNumber() {
        return jobNumber;
    }

    public void setJobNumber(String jobNumber) {
        this.jobNumber = jobNumber;
    }

    public String getTaskClassName() {
        return taskClassName;
    }

    public void setTaskClassName(String taskClassName) {
        this.taskClassName = taskClassName;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /**
     * Replaces the whole map reference rather than merging into the existing entries.
     */
    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    @Override
    public String toString() {
        return "JobCreateEntry{appId=" + appId + ", jobType=" + jobType + ", jobName=" + jobName + ", jobNumber="
                + jobNumber + ", taskClassName=" + taskClassName + ", customParams=" + customParams + "}";
    }
}
