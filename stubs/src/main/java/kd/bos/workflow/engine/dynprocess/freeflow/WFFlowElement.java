/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.List;

public class WFFlowElement extends WFBaseElement {

    public String getId() {
        return null;
    }

    public Object getType() {
        return null;
    }

    public List<WFFlowNode> getNextNodes() {
        return null;
    }

    public String getNumber() {
        return null;
    }
}
