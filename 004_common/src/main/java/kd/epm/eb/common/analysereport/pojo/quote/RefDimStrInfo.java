/*
 * Plain mutable holder that pairs a function-dimension string with a parameter-dimension string.
 * The constructor sets both strings, and the setters replace either one without parsing or
 * validating it.
 */
package kd.epm.eb.common.analysereport.pojo.quote;

public class RefDimStrInfo {
    private String refFunctionDims;
    private String refParamDims;

    public RefDimStrInfo(String refFunctionDims, String refParamDims) {
        this.refFunctionDims = refFunctionDims;
        this.refParamDims = refParamDims;
    }

    public String getRefFunctionDims() {
        return refFunctionDims;
    }

    public void setRefFunctionDims(String refFunctionDims) {
        this.refFunctionDims = refFunctionDims;
    }

    public String getRefParamDims() {
        return refParamDims;
    }

    public void setRefParamDims(String refParamDims) {
        this.refParamDims = refParamDims;
    }
}
