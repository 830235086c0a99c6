/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.validate;

import java.util.List;
import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult implements java.io.Serializable {

    public List<OperateErrorInfo> getAllErrorInfo() {
        return null;
    }
}
