/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.form.operate.flowchart;

import kd.bos.form.IFormView;

public class AbstractViewFlowchart {

    public void setBillId(String pkId) {
    }

    public void showFlowchart(IFormView view) {
    }

    public void setBillId(Object pkId) {
    }

    public void showFlowchart(Object view) {
    }
}
