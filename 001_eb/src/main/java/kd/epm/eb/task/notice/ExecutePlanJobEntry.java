package kd.epm.eb.task.notice;

/**
 * A scheduled job of a notice and the plan that runs it, with the plan type.
 */
public class ExecutePlanJobEntry {

    private String jobId;
    private String planId;
    private String planType;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getPlanType() {
        return planType;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }
}
