/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.schedule.form;

import kd.bos.form.IFormView;

public class JobForm {

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
    }

    public static void dispatch(JobFormInfo jobFormInfo, Object view) {
    }
}
