/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.engine.dynprocess.freeflow;

public class WFBaseElement {

    public String getId() {
        return null;
    }
}
