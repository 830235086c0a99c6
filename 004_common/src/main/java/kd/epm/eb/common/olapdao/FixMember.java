/*
 * Plain serializable pair of a dimension number and a member number, with getters, setters and a
 * toString that prints both values quoted.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

/**
 * <h2>用于Cube固定维度的操作</h2>
 *
 */
public class FixMember implements Serializable {
    private String dimNumber;
    private String memberNumber;

    /**
     * Leaves both fields null until the setters are called.
     */
    public FixMember(){

    }

    public FixMember(String dimNumber,String memberNumber){
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    @Override
    public String toString() {
        return "FixMember{" +
                "dimNumber='" + dimNumber + '\'' +
                ", memberNumber='" + memberNumber + '\'' +
                '}';
    }
}
