/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp {

    public void setKey(String key) {
    }
}
