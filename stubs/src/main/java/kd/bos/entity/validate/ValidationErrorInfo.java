/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.validate;

public class ValidationErrorInfo extends kd.bos.entity.operate.result.OperateErrorInfo {

    public ValidationErrorInfo() {
    }

    public ValidationErrorInfo(String value, Object pkId, int dataIndex, int rowIndex, String value2, String title, String errMsg, ErrorLevel errorLevel) {
        setPkValue(pkId);
        setTitle(title);
        setMessage(errMsg);
        setErrorLevel(errorLevel);
    }
}
