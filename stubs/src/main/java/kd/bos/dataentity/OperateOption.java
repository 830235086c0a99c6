/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity;

import java.util.Map;

public class OperateOption {

    public static OperateOption create() {
        return null;
    }

    public void setVariableValue(String key, String value) {
    }

    public Map<String, String> getVariables() {
        return null;
    }

    public boolean containsVariable(String key) {
        return false;
    }

    public String getVariableValue(String key) {
        return null;
    }

    public String getVariableValue(String variableKey, String value) {
        return null;
    }
}
