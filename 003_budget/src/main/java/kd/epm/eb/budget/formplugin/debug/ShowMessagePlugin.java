/*
 * Once new form data is created, reads the showMessage form parameter, with a localized "no
 * information" text as the default, and shows it in the showmessage code editor.
 */
package kd.epm.eb.budget.formplugin.debug;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.CodeEdit;
import kd.epm.eb.budget.formplugin.AbstractBaseFormPlugin;

public class ShowMessagePlugin extends AbstractBaseFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parameter key "showMessage" and the control key "showmessage" differ only in case.
        String crossDimInfo = getFormCustomParam("showMessage", ResManager.loadKDString("无信息", "ShowMessagePlugin_0", "epm-eb-budget", new Object[0]));
        CodeEdit edit = this.getControl("showmessage");
        edit.setText(crossDimInfo);
    }
}
