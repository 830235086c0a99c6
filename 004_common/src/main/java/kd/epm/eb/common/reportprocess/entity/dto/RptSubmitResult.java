/*
 * Mutable pair of strings holding a submit type and an operation result; both stay null until set.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

public class RptSubmitResult {
    private String submitType;
    private String opResult;


    public void setSubmitType(String submitType) {
        this.submitType = submitType;
    }

    public void setOpResult(String opResult) {
        this.opResult = opResult;
    }

    public String getSubmitType() {
        return submitType;
    }

    public String getOpResult() {
        return opResult;
    }
}
