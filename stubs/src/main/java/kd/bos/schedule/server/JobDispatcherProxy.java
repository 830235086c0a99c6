/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.schedule.server;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;

public class JobDispatcherProxy {

    /** The id of the job created: the one its info carries. */
    public String createJob(JobInfo jobInfo) {
        return (String) jobInfo.getId();
    }

    public String createPlan(PlanInfo planInfo) {
        return null;
    }
}
