/*
 * Describes one member range entry: a dimension code, a member code and a numeric range value,
 * each set separately through setters.
 */
package kd.epm.eb.business.rejectbill.entity;

/**
 * 拒绝配置的成员范围：维度、成员编码、范围（从配置的 memberjson 解析）
 */
public class RejectMember {

    private String dimNumber;
    private String memberNumber;
    /**
     * Primitive int, so an unset range reads as 0 rather than null; what each value means is not
     * defined here.
     */
    private int memberRange;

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

    public int getMemberRange() {
        return memberRange;
    }

    public void setMemberRange(int memberRange) {
        this.memberRange = memberRange;
    }
}
