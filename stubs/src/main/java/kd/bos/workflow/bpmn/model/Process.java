/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.bpmn.model;

import java.util.List;

public class Process extends FlowElementsContainer {

    public List<Variable> getVariables() {
        return null;
    }
}
