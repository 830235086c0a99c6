/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.validate;

import java.util.List;
import kd.bos.entity.operate.result.OperateErrorInfo;

/** One validator's errors in an operation's result. */
public class ValidateResult implements java.io.Serializable {

    private final List<OperateErrorInfo> errors = new java.util.ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }
}
