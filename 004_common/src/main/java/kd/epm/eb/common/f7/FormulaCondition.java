/*
 * Holds one dimension's part of a formula condition: the dimension id, its number and short
 * number, the members chosen for it, a member-source string and a sequence number. toString gives
 * a readable summary, and to() converts the object and each of its MemberCondition entries into
 * the dao.formula types of the same names.
 */
package kd.epm.eb.common.f7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**保存页面所需要的待定数据
 * dimension 绑定的维度ID
 * dimensionNumber 绑定的维度 编码
 * dimShortNumber 维度简码
 * memberList 选中的成员
 */
public class FormulaCondition implements Serializable {

    private static final long serialVersionUID = 3132399620812876231L;
    /**
     * 维度id
     */
    private Long dimension;
    /**
     * 维度编码
     */
    private String dimensionNumber;
    /**
     * 简码
     */
    private String dimShortNumber;

    /**
     * 成员列表
     */
    private List<MemberCondition> memberList;

    /**
     * 成员来源
     */
    private String membFrom;

    /**
     * 序号
     */
    private Integer seq;

    public FormulaCondition() {
        super();
    }

    /**
     * The list is stored as given, not copied, so later changes the caller makes to it show up
     * here and in to().
     */
    public FormulaCondition(Long dimension, String dimensionNumber, String dimShortNumber, List<MemberCondition> memberList, String membFrom, Integer seq) {
        super();
        this.dimension = dimension;
        this.dimensionNumber = dimensionNumber;
        this.dimShortNumber = dimShortNumber;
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

    @Override
    public String toString() {
        // Prints the dimension number, a colon, then each member's toString with no separator
        // between members. A null member list prints just "Entity:", and a null dimension number
        // prints "null:".
        StringBuilder sb = new StringBuilder();
        sb.append(this.dimensionNumber);
        sb.append(':');
        if (memberList != null) {
            for (MemberCondition memberCondition : memberList) {
                sb.append(memberCondition);
            }
        }
        return sb.toString();
    }

    public String getDimShortNumber() {
        return dimShortNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    /**
     * Converts each member through MemberCondition.to(); a null member list becomes an empty list.
     * The short number is set afterwards because it is not among the five values this constructor
     * call passes.
     */
    public kd.epm.eb.common.dao.formula.FormulaCondition to() {
        List<kd.epm.eb.common.dao.formula.MemberCondition> memberConditions = new ArrayList<>();
        if (memberList != null) {
            for (MemberCondition memberCondition : memberList) {
                memberConditions.add(memberCondition.to());
            }
        }
        kd.epm.eb.common.dao.formula.FormulaCondition condition = new kd.epm.eb.common.dao.formula.FormulaCondition(dimension, dimensionNumber,memberConditions, membFrom,seq);
        condition.setDimShortNumber(dimShortNumber);
        return condition;
    }

}
