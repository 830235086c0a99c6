/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import kd.bos.form.container.Container;
public class Toolbar extends Container {

    public void itemClick(String itemKey, Object operationKey) {
    }

    public void addItemClickListener(Object ruleExecCaseEditPlugin) {
    }
}
