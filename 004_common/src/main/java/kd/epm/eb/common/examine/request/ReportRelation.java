/*
 * Holds a fixed dimension order and a list of member tuples, each tuple naming one member per
 * dimension in that same order; tuples are added one at a time through the checking add method.
 */
package kd.epm.eb.common.examine.request;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import kd.bos.exception.KDBizException;

public class ReportRelation implements Serializable {
    private String[] dimNumbers; // 维度顺序
    private List<String[]> memberRelationList = new LinkedList<>(); // linkedList只用来遍历，

    public String[] getDimNumbers() {
        return dimNumbers;
    }

    public void setDimNumbers(String[] dimNumbers) {
        this.dimNumbers = dimNumbers;
    }

    public List<String[]> getMemberRelationList() {
        return memberRelationList;
    }

    public void setMemberRelationList(List<String[]> memberRelationList) {
        this.memberRelationList = memberRelationList;
    }

    /**
     * dimNumbers must be set first. For example, with two dimensions a three-element tuple is
     * rejected with KDBizException.
     */
    public void addMemberRelation(String[] memberRelation) {
        if (memberRelation == null || dimNumbers == null || memberRelation.length != dimNumbers.length) {
            throw new KDBizException("can't add memberRelation,please check");
        }
        this.memberRelationList.add(memberRelation);
    }
}
