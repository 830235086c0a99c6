/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/** A process model: the variables it declares. */
public class Process extends FlowElementsContainer {

    private final List<Variable> variables = new ArrayList<>();

    public List<Variable> getVariables() {
        return variables;
    }
}
