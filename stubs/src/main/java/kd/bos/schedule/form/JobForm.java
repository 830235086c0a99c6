/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.schedule.form;

import kd.bos.form.IFormView;

/** Dispatches a background job: its view shows the job (its task and parameters), and the job's task runs, as the host's scheduler runs it. */
public class JobForm {

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        dispatch(jobFormInfo, (Object) view);
    }

    public static void dispatch(JobFormInfo jobFormInfo, Object view) {
        kd.bos.schedule.api.JobInfo job = jobFormInfo == null ? null : jobFormInfo.getJobInfo();
        if (job == null) {
            return;
        }
        if (view instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) view).show("job dispatched", job.getTaskClassname() + " " + job.getParams());
        }
        // the host's scheduler runs the job's task with its parameters; a failure ends the job, not the page
        String end;
        try {
            kd.bos.schedule.executor.AbstractTask task = (kd.bos.schedule.executor.AbstractTask) Class.forName(String.valueOf(job.getTaskClassname()))
                    .getDeclaredConstructor().newInstance();
            @SuppressWarnings("unchecked")
            java.util.Map<String, Object> params = (java.util.Map<String, Object>) job.getParams();
            task.execute(kd.bos.context.RequestContext.get(), params == null ? new java.util.HashMap<>() : params);
            end = "job done";
        } catch (ReflectiveOperationException | RuntimeException e) {
            end = "job failed: " + e;
        }
        if (view instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) view).show(end, job.getTaskClassname());
        }
    }
}
