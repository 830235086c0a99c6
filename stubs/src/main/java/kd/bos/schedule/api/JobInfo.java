/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.schedule.api;

import kd.bos.lang.Lang;

public class JobInfo {

    /**
     * This setter and each other setter here without a field drops its value in this stub, while
     * the platform's JobInfo keeps it for the scheduler.
     */
    public void setAppId(Object appId) {
    }

    public void setJobType(Object jobType) {
    }

    public void setName(Object jobName) {
    }

    public void setNumber(Object jobNumber) {
    }

    private String id;

    public void setId(String id) {
        this.id = id;
    }

    public void setRunByUserId(Long userId) {
    }

    private Object taskClassName;
    private Object params;

    public void setTaskClassname(Object taskClassName) {
        this.taskClassName = taskClassName;
    }

    public Object getTaskClassname() {
        return taskClassName;
    }

    public void setParams(Object customParams) {
        this.params = customParams;
    }

    public Object getParams() {
        return params;
    }

    public void setCanStop(boolean canStop) {
    }

    public void setCaption(String name) {
    }

    public void setFailNotify(boolean failNotify) {
    }

    public void setTimeout(int timeout) {
    }

    public void setRunByOrgId(long runByOrgId) {
    }

    public void setRunByLang(Lang zh_CN) {
    }

    public void setRunConcurrently(boolean runConcurrently) {
    }

    public Object getId() {
        return id;
    }

    public void setOverTime(boolean overTime) {
    }

    public void setExecuteTime(int executeTime) {
    }

    public void setSuccessNotify(boolean successNotify) {
    }
}
