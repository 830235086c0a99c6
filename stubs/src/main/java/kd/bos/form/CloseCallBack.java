/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
public class CloseCallBack {

    public CloseCallBack() {
    }

    public CloseCallBack(IFormPlugin plugin, String closeCallBack) {
    }

    public CloseCallBack(AbstractFormPlugin plugin, String callBackId) {
    }

    public CloseCallBack(String pluginName, String value) {
    }

    public CloseCallBack(Object abstractBaseListPlugin, String closeCallBackKey) {
    }

    public void setControlKey(String key) {
    }

    public void setClassName(String callBackClassName) {
    }

    public void setActionId(String f7Name) {
    }

}
