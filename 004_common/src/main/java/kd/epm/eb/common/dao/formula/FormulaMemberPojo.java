/*
 * Collects, for one formula, the main-dimension member it targets and the members of other
 * dimensions it refers to, each stored as a DimMemberPojo. The keyed constructors create an empty
 * reference list. The add methods append to that list, the lookup returns the first entry for a
 * dimension number, and the delete method removes entries by dimension number. clone returns a
 * copy whose list holds a clone of each entry.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 公式成员简单对象
 */
public class FormulaMemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    // 自定义的key, 区分两个定义的公式成员是否是同一个主维度成员
    private String memberKey;

    // 公式ID
    private Long ruleId;

    // 主维度成员ID
    private Long mainDimMemberId;

    // 其他维度成员list
    private List<DimMemberPojo> refDimMembers;

    public void setRefDimMembers(List<DimMemberPojo> refDimMembers) {
        this.refDimMembers = refDimMembers;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public Long getMainDimMemberId() {
        return mainDimMemberId;
    }

    public List<DimMemberPojo> getRefDimMembers() {
        return refDimMembers;
    }

    /**
     * Leaves refDimMembers null, so the add, lookup, delete and clone methods throw
     * NullPointerException until setRefDimMembers supplies a list.
     */
    public FormulaMemberPojo() {
    }

    public FormulaMemberPojo(String memberKey, Long ruleId, Long mainDimMemberId) {
        this.memberKey = memberKey;
        this.ruleId = ruleId;
        this.mainDimMemberId = mainDimMemberId;
        this.refDimMembers = new ArrayList<>(16);
    }

    public FormulaMemberPojo(String memberKey) {
        this(memberKey, null, null);
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public void setMainDimMemberId(Long mainDimMemberId) {
        this.mainDimMemberId = mainDimMemberId;
    }


    public void addRefDimMember(DimMemberPojo member) {
        this.refDimMembers.add(member);
    }

    public void addRefDimMember(Long memberId, String membNumber, String membLongNum, String membName, String dimNumber, String dimShortNum, String dataModelNumber) {
        DimMemberPojo member = new DimMemberPojo(memberId, membNumber, membLongNum, membName, dimNumber, dimShortNum, dataModelNumber);
        this.refDimMembers.add(member);
    }

    /**
     * Scans the list in order and returns the first entry whose dimension number equals the
     * argument, so when two entries share a dimension only the earlier one is found. A null
     * argument or no match returns null.
     */
    public DimMemberPojo getRefDimMemberByDimNum(String dimNumber) {
        DimMemberPojo result = null;
        if (dimNumber != null) {
            for (DimMemberPojo memberPojo : refDimMembers) {
                if (dimNumber.equals(memberPojo.getDimNumber())) {
                    result = memberPojo;
                    break;
                }
            }
        }
        return result;
    }

    public void delRefDimMemberByDimNum(String dimNumber) {
        if (dimNumber != null) {
            // Removes every entry with that dimension number, not only the first. An entry whose
            // own dimension number is null makes getDimNumber().equals throw NullPointerException.
            refDimMembers.removeIf(memb -> memb.getDimNumber().equals(dimNumber));
        }
    }

    @Override
    public FormulaMemberPojo clone() {
        FormulaMemberPojo newObj = new FormulaMemberPojo(this.memberKey);
        newObj.setMainDimMemberId(this.mainDimMemberId);
        newObj.setRuleId(this.ruleId);
        // This is the new object's live list, created by the one-argument constructor, so adding
        // clones to it fills the copy directly.
        List<DimMemberPojo> dimMemberPojos = newObj.getRefDimMembers();
        for (DimMemberPojo dimMemberPojo : refDimMembers) {
            dimMemberPojos.add(dimMemberPojo.clone());
        }
        return newObj;
    }
}
