/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity;

public class OperateOptionPrivate {

    public void setVariableValue(String key, String operateKey) {
    }
}
