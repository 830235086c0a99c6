/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;
public class ConfirmCallBackListener {

    public ConfirmCallBackListener() {
    }

    public ConfirmCallBackListener(String value, IFormPlugin formPlugin) {
    }

    public ConfirmCallBackListener(String value) {
    }

    public ConfirmCallBackListener(String value, Object multipleMemberF7BasePlugin) {
    }

    public ConfirmCallBackListener(String value, String pluginName) {
    }

}
