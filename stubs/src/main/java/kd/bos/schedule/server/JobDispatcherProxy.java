/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.schedule.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;

/** The scheduler's jobs and plans: a plan runs its job when its start time comes (the start runs the plans made, `task plans`). */
public class JobDispatcherProxy {

    private static final Map<String, JobInfo> JOBS = new java.util.concurrent.ConcurrentHashMap<>();
    private static final List<PlanInfo> PLANS = new ArrayList<>();

    /** The id of the job created: the one its info carries. */
    public String createJob(JobInfo jobInfo) {
        JOBS.put((String) jobInfo.getId(), jobInfo);
        return (String) jobInfo.getId();
    }

    /** The plan is kept: its job runs at its start time; its id the answer. */
    public String createPlan(PlanInfo planInfo) {
        synchronized (PLANS) {
            PLANS.add(planInfo);
        }
        return java.util.UUID.randomUUID().toString();
    }

    /** The jobs of the plans made and not yet run, in the order of their start times: the scheduler runs each once. */
    public static List<JobInfo> takePlannedJobs() {
        List<JobInfo> jobs = new ArrayList<>();
        synchronized (PLANS) {
            PLANS.sort(Comparator.comparing(plan -> plan.getStartTime() == null ? 0L : plan.getStartTime().getTimeInMillis()));
            for (PlanInfo plan : PLANS) {
                if (JOBS.containsKey(String.valueOf(plan.getJobId()))) {
                    jobs.add(JOBS.get(String.valueOf(plan.getJobId())));
                }
            }
            PLANS.clear();
        }
        return jobs;
    }
}
