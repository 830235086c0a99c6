/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

/** The plug-ins of one open view, in the order they were registered. */
public class FormViewPluginProxy {

    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    /** The registered plug-in of that class name. */
    public IFormPlugin getPlugin(String pluginName) {
        for (IFormPlugin plugIn : plugIns) {
            if (plugIn.getClass().getName().equals(pluginName)) {
                return plugIn;
            }
        }
        return null;
    }

    /** Registers the plug-ins not registered yet. */
    public void registerPlugins(List plugIns) {
        for (Object plugIn : new ArrayList<Object>(plugIns)) {
            if (!this.plugIns.contains(plugIn)) {
                this.plugIns.add((IFormPlugin) plugIn);
            }
        }
    }
}
