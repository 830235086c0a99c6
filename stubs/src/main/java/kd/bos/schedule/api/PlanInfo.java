/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.schedule.api;

/** A plan of the scheduler: the job it runs and when it starts. */
public class PlanInfo {

    private Object jobId;
    private java.util.Calendar startTime;

    public void setJobId(Object jobId) {
        this.jobId = jobId;
    }

    public Object getJobId() {
        return jobId;
    }

    public void setName(Object planName) {
    }

    public void setNumber(Object planNumber) {
    }

    public void setStartTime(Object startTime) {
        this.startTime = startTime instanceof java.util.Calendar ? (java.util.Calendar) startTime : null;
    }

    public java.util.Calendar getStartTime() {
        return startTime;
    }

    public void setEndTime(Object endTime) {
    }

    public void setRepeatMode(Object repeatModeEnum) {
    }

    public void setPeriod(Object period) {
    }

    public void setCronExpression(Object cornExpression) {
    }
}
