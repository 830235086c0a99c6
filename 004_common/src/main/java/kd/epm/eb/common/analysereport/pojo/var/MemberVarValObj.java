/*
 * Serializable holder for three fields: a varId, a varNum string and a varValId. It can be created
 * empty and filled through the setters, or filled in one step through the three-argument
 * constructor.
 */
package kd.epm.eb.common.analysereport.pojo.var;

import java.io.Serializable;

public class MemberVarValObj implements Serializable {
    private Long varId;
    private String varNum;
    private Long varValId;

    public MemberVarValObj(){}
    public MemberVarValObj(Long varId, String varNum, Long varValId){
        this.varId = varId;
        this.varNum = varNum;
        this.varValId = varValId;
    }

    public Long getVarId() {
        return varId;
    }

    public void setVarId(Long varId) {
        this.varId = varId;
    }

    public String getVarNum() {
        return varNum;
    }

    public void setVarNum(String varNum) {
        this.varNum = varNum;
    }

    public Long getVarValId() {
        return varValId;
    }

    public void setVarValId(Long varValId) {
        this.varValId = varValId;
    }
}
