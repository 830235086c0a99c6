/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.container;

public class AdvContainer extends Container {

    public void setCollapse(boolean collapse) {
    }
}
