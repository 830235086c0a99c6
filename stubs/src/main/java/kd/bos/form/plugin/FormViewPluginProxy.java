/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.plugin;

import java.util.List;

public class FormViewPluginProxy {

    public List<IFormPlugin> getPlugIns() {
        return null;
    }

    public IFormPlugin getPlugin(String pluginName) {
        return null;
    }

    public void registerPlugins(List plugIns) {
    }
}
