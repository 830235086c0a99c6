/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.entity.operation;

public class Operation {

    public String getKey() {
        return null;
    }

    public String getName() {
        return null;
    }
}
