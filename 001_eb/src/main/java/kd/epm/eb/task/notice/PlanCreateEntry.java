package kd.epm.eb.task.notice;

import java.util.Calendar;

public class PlanCreateEntry {

    public void setJobId(String endJobId) {
        // GAP: body to write
    }

    public void setPlanName(String planName) {
        // GAP: body to write
    }

    public void setPlanNumber(String planNumber) {
        // GAP: body to write
    }

    public void setRepeatModeEnum(Object repeatModeEnum) {
        // GAP: body to write
    }

    public void setPeriod(int period) {
        // GAP: body to write
    }

    public void setStartTime(Calendar startCalendar) {
        // GAP: body to write
    }

    public void setEndTime(Calendar endCalendar) {
        // GAP: body to write
    }

    public Object getJobId() {
        // GAP: body to write
        return null;
    }

    public Object getPlanName() {
        // GAP: body to write
        return null;
    }

    public Object getPlanNumber() {
        // GAP: body to write
        return null;
    }

    public Object getStartTime() {
        // GAP: body to write
        return null;
    }

    public Object getEndTime() {
        // GAP: body to write
        return null;
    }

    public Object getRepeatModeEnum() {
        // GAP: body to write
        return null;
    }

    public Object getPeriod() {
        // GAP: body to write
        return null;
    }

    public Object getCornExpression() {
        // GAP: body to write
        return null;
    }
}
