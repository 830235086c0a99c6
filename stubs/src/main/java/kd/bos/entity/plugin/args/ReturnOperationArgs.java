/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.plugin.args;

import kd.bos.entity.operate.IOperationResult;

public class ReturnOperationArgs {

    public IOperationResult getOperationResult() {
        return null;
    }
}
