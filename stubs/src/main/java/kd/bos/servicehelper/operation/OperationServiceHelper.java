/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String value, String value2, Object[] values, OperateOption op) {
        return null;
    }
}
