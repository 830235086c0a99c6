/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.plugin;

public class Plugin {

    public String getClassName() {
        return null;
    }

    public boolean isEnabled() {
        return false;
    }
}
