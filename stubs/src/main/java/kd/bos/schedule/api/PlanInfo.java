/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.schedule.api;

public class PlanInfo {

    public void setJobId(Object jobId) {
    }

    public void setName(Object planName) {
    }

    public void setNumber(Object planNumber) {
    }

    public void setStartTime(Object startTime) {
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
