/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.schedule.api;

public class ScheduleManager {

    public void afterDeleteJob(String jobid) {
    }

    public void afterDeleteSchedule(String scheduleid) {
    }
}
