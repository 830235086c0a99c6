/*
 * Tells whether a form's model belongs to a budget application. The application type that
 * ModelUtil reports for the view must be one of the seven types listed. A null view, a null type
 * or any other type gives false.
 */
package kd.epm.eb.budget.formplugin.util;

import kd.bos.form.IFormView;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;

public class ApplicationUtils {

    public static boolean hasBudget(IFormView view) {
        boolean re = false;
        if(view==null) {
            return re;
        }
        ApplicationTypeEnum app =  ModelUtil.queryApp(view);
        if(ApplicationTypeEnum.EB == app || ApplicationTypeEnum.BGBD == app || ApplicationTypeEnum.BGMD == app
                || ApplicationTypeEnum.BGM == app || ApplicationTypeEnum.BGC == app
                || ApplicationTypeEnum.WF == app || ApplicationTypeEnum.WF2 == app){
            re = true;
        }

        return re;
    }
}
