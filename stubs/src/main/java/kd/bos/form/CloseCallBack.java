/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
/** What the opener hears when the form it opened closes: the action id its closedCallBack gets. */
public class CloseCallBack {

    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(IFormPlugin plugin, String closeCallBack) {
        this.actionId = closeCallBack;
    }

    public CloseCallBack(AbstractFormPlugin plugin, String callBackId) {
        this.actionId = callBackId;
    }

    public CloseCallBack(String pluginName, String value) {
        this.actionId = value;
    }

    public CloseCallBack(Object abstractBaseListPlugin, String closeCallBackKey) {
        this.actionId = closeCallBackKey;
    }

    public String getActionId() {
        return actionId;
    }

    public void setControlKey(String key) {
    }

    public void setClassName(String callBackClassName) {
    }

    public void setActionId(String f7Name) {
        this.actionId = f7Name;
    }

}
