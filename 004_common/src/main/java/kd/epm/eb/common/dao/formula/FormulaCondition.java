/*
 * Carries one dimension's condition within a formula: the dimension's id and number, the member
 * conditions chosen on it, where those members come from, and a sequence number. Its element type
 * MemberCondition also implements Serializable, so a whole condition can be serialized with its
 * members.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;
import java.util.List;

public class FormulaCondition implements Serializable {

    private static final long serialVersionUID = 8839308623910557479L;

    private Long dimension;
    private String dimensionNumber;
    private String dimShortNumber;
    private List<MemberCondition> memberList;
    private String membFrom;
    private Integer seq;

    /**
     * Leaves dimShortNumber null until setDimShortNumber is called. The given list is stored
     * without a copy, so any later change the caller makes to it shows through getMemberList.
     */
    public FormulaCondition(Long dimension, String dimensionNumber, List<MemberCondition> memberList, String membFrom, Integer seq) {
        this.dimension = dimension;
        this.dimensionNumber = dimensionNumber;
        this.memberList = memberList;
        this.membFrom = membFrom;
        this.seq = seq;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public Long getDimension() {
        return dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getDimShortNumber() {
        return dimShortNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    public String getMembFrom() {
        return membFrom;
    }

    public void setMembFrom(String membFrom) {
        this.membFrom = membFrom;
    }

    public List<MemberCondition> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<MemberCondition> memberList) {
        this.memberList = memberList;
    }

}
