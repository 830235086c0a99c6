/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.schedule.api;

public class JobInfo {

    public void setAppId(Object appId) {
    }

    public void setJobType(Object jobType) {
    }

    public void setName(Object jobName) {
    }

    public void setNumber(Object jobNumber) {
    }

    public void setId(String id) {
    }

    public void setRunByUserId(Long userId) {
    }

    public void setTaskClassname(Object taskClassName) {
    }

    public void setParams(Object customParams) {
    }

    public void setCanStop(boolean canStop) {
    }
}
