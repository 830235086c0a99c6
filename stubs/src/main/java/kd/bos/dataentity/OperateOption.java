/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** The options an operation is run with: variables by name. */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public boolean containsVariable(String key) {
        return variables.containsKey(key);
    }

    public String getVariableValue(String key) {
        return variables.get(key);
    }

    public String getVariableValue(String variableKey, String value) {
        return variables.getOrDefault(variableKey, value);
    }
}
