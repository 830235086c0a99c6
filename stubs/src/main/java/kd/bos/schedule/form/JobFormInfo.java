/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {

    public JobFormInfo() {
    }

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    private JobInfo jobInfo;

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    private CloseCallBack closeCallBack;

    /** What the opener hears when the job's progress form closes at the job's end. */
    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public void setCanBackground(boolean canBackground) {
    }

    public void setClickClassName(String clickClassName) {
    }

    public void setParentPageId(Object pageId) {
    }

    public void setRootPageId(Object rootPageId) {
    }

    public void setTimeout(int timeout) {
    }

    public void setCaption(String caption) {
    }

    public java.util.Map<String, Object> getParams() {
        return params;
    }

    private final java.util.Map<String, Object> params = new java.util.HashMap<>();
}
