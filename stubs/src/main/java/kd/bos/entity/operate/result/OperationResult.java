/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.entity.validate.ValidateResultCollection;

/** The result of an operation: success unless errors were added, with the ids it handled. */
public class OperationResult implements java.io.Serializable {

    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private List<Object> successPkIds = new ArrayList<>();
    private int billCount;
    private boolean showMessage = true;
    private String message;
    private Map<?, ?> billNos;
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public void addErrorInfo(OperateErrorInfo operateErrorInfo) {
        errors.add(operateErrorInfo);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(errors);
        validateResult.getValidateErrors().forEach(validate -> all.addAll(validate.getAllErrorInfo()));
        return all;
    }

    /** Success unless the operation or its validators added errors. */
    public boolean isSuccess() {
        return errors.isEmpty() && validateResult.isSuccess();
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setMessage(Object message) {
        this.message = message == null ? null : String.valueOf(message);
    }

    public String getMessage() {
        return message;
    }

    @SuppressWarnings("unchecked")
    public void setSuccessPkIds(List successPkIds) {
        this.successPkIds = successPkIds == null ? new ArrayList<>() : successPkIds;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addSuccessPkId(Object pk) {
        successPkIds.add(pk);
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setBillNos(Map billNos) {
        this.billNos = billNos;
    }

    public Map<?, ?> getBillNos() {
        return billNos;
    }
}
