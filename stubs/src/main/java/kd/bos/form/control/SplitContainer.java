/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import kd.bos.form.container.Container;
public class SplitContainer extends Container {

    public void hidePanel(Object down, boolean hidden) {
    }

    public void setCollapse(String key, boolean hidden) {
    }
}
