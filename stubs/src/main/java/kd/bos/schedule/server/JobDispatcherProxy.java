/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.schedule.server;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;

public class JobDispatcherProxy {

    public String createJob(JobInfo jobInfo) {
        return null;
    }

    public String createPlan(PlanInfo planInfo) {
        return null;
    }
}
