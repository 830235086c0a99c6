/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.schedule.form;

import kd.bos.form.IFormView;

/** Dispatches a background job: its view shows the job (its task and parameters), and the job's task runs, as the host's scheduler runs it;
 * at the job's end its progress form closes, and the page that dispatched it hears its close callback with the task's result. */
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
        kd.bos.schedule.executor.AbstractTask task = null;
        try {
            task = (kd.bos.schedule.executor.AbstractTask) Class.forName(String.valueOf(job.getTaskClassname()))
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
        // the job's progress form closes at its end and returns the task's result (taskinfo, its data the data fed back) to the
        // close callback of the page that dispatched it
        if (view instanceof kd.bos.mvc.form.FormView && jobFormInfo.getCloseCallBack() != null && task != null && task.customData != null) {
            java.util.Map<String, Object> taskInfo = new java.util.HashMap<>();
            taskInfo.put("data", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(task.customData));
            java.util.Map<String, Object> returned = new java.util.HashMap<>();
            returned.put("taskinfo", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(taskInfo));
            kd.bos.form.events.ClosedCallBackEvent closed = new kd.bos.form.events.ClosedCallBackEvent(view,
                    jobFormInfo.getCloseCallBack().getActionId(), returned);
            for (kd.bos.form.plugin.IFormPlugin plugin : ((kd.bos.mvc.form.FormView) view).getService(kd.bos.form.plugin.FormViewPluginProxy.class).getPlugIns()) {
                if (plugin instanceof kd.bos.form.plugin.AbstractFormPlugin) {
                    ((kd.bos.form.plugin.AbstractFormPlugin) plugin).closedCallBack(closed);
                }
            }
        }
    }
}
