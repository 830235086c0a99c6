/*
 * Carries the inputs for creating a scheduler plan as a plain mutable bean: the id of the job it
 * runs, its name and number, a start and end Calendar, a RepeatModeEnum with its period, and a
 * cron expression held in cornExpression. Nothing here checks that the time window and repeat
 * settings agree.
 */
package kd.epm.eb.task.notice;

import java.util.Calendar;
import kd.bos.schedule.api.RepeatModeEnum;

/**
 * What a scheduler plan is created from: the job it runs, name, number, time window, repeat mode,
 * period and cron expression.
 */
public class PlanCreateEntry {

    private String jobId;
    private String planName;
    private String planNumber;
    /**
     * The getters return these Calendar objects themselves, so a caller that changes one also
     * changes this entry.
     */
    private Calendar startTime;
    private Calendar endTime;
    private RepeatModeEnum repeatModeEnum;
    /**
     * A primitive int, so an entry whose period is never set reports 0.
     */
    private int period;
    private String cornExpression;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getPlanNumber() {
        return planNumber;
    }

    public void setPlanNumber(String planNumber) {
        this.planNumber = planNumber;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public RepeatModeEnum getRepeatModeEnum() {
        return repeatModeEnum;
    }

    public void setRepeatModeEnum(RepeatModeEnum repeatModeEnum) {
        this.repeatModeEnum = repeatModeEnum;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public String getCornExpression() {
        return cornExpression;
    }

    public void setCornExpression(String cornExpression) {
        this.cornExpression = cornExpression;
    }

    @Override
    public String toString() {
        // Prints each Calendar through getTime() to get a Date's short form instead of Calendar's
        // long field dump. It checks for null first, so unset times print as null instead of
        // throwing.
        return "PlanCreateEntry{jobId=" + jobId + ", planName=" + planName + ", planNumber=" + planNumber
                + ", startTime=" + (startTime == null ? null : startTime.getTime()) + ", endTime="
                + (endTime == null ? null : endTime.getTime()) + ", repeatModeEnum=" + repeatModeEnum
                + ", period=" + period + ", cornExpression=" + cornExpression + "}";
    }
}
