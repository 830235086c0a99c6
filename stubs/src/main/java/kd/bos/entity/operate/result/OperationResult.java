/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.operate.result;

import java.util.List;

public class OperationResult {

    public void addErrorInfo(OperateErrorInfo operateErrorInfo) {
    }

    public void setBillCount(Object billCount) {
    }

    public Object getAllErrorInfo() {
        return null;
    }

    public void setShowMessage(boolean showMessage) {
    }

    public void setMessage(Object message) {
    }

    public void setSuccessPkIds(List successPkIds) {
    }

    public boolean isSuccess() {
        return false;
    }

    public CharSequence getMessage() {
        return null;
    }

    public Object getBillCount() {
        return null;
    }

    public boolean isShowMessage() {
        return false;
    }

    public Object getSuccessPkIds() {
        return null;
    }
}
