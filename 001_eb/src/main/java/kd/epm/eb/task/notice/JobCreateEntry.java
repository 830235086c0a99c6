package kd.epm.eb.task.notice;

import java.util.Map;

public class JobCreateEntry {

    public void setJobType(Object jobType) {
        // GAP: body to write
    }

    public Map<String, Object> getCustomParams() {
        // GAP: body to write
        return null;
    }

    public void setAppId(Object appId) {
        // GAP: body to write
    }

    public Object getAppId() {
        // GAP: body to write
        return null;
    }

    public void setJobName(String jobName) {
        // GAP: body to write
    }

    public void setJobNumber(String jobNumber) {
        // GAP: body to write
    }

    public void setTaskClassName(String taskClassName) {
        // GAP: body to write
    }

    public void setCustomParams(Map customParams) {
        // GAP: body to write
    }

    public Object getJobType() {
        // GAP: body to write
        return null;
    }

    public Object getJobName() {
        // GAP: body to write
        return null;
    }

    public Object getJobNumber() {
        // GAP: body to write
        return null;
    }

    public Object getTaskClassName() {
        // GAP: body to write
        return null;
    }
}
