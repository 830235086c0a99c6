/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.schedule.form;

import kd.bos.form.IFormView;

/** Dispatches a background job: its view shows the job (its task and parameters), which the host then runs. */
public class JobForm {

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        dispatch(jobFormInfo, (Object) view);
    }

    public static void dispatch(JobFormInfo jobFormInfo, Object view) {
        kd.bos.schedule.api.JobInfo job = jobFormInfo == null ? null : jobFormInfo.getJobInfo();
        if (job != null && view instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) view).show("job dispatched", job.getTaskClassname() + " " + job.getParams());
        }
    }
}
