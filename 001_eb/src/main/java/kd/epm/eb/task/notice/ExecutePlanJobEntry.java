package kd.epm.eb.task.notice;

public class ExecutePlanJobEntry {

    public void setJobId(String endJobId) {
        // GAP: body to write
    }

    public void setPlanId(String plan) {
        // GAP: body to write
    }

    public void setPlanType(String planType) {
        // GAP: body to write
    }

    public Object getJobId() {
        // GAP: body to write
        return null;
    }

    public Object getPlanId() {
        // GAP: body to write
        return null;
    }

    public Object getPlanType() {
        // GAP: body to write
        return null;
    }
}
