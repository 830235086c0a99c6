package kd.epm.eb.common.permission.membPerm;

/**
 * One dimension's value in a member combination checked for permission: a member (with its global
 * sequence) or, when not a member, a property value id.
 */
public class MemberItem {

    /**
     * 是否是成员（否则为属性值）
     */
    private boolean member;

    /**
     * 成员id或属性值id
     */
    private Long memberId;

    /**
     * 成员全局序号
     */
    private int seq;

    /**
     * 成员编码或显示文本
     */
    private String memberNum;

    public MemberItem() {
    }

    public MemberItem(boolean member, Long memberId) {
        this.member = member;
        this.memberId = memberId;
    }

    public MemberItem(boolean member, Long memberId, int seq) {
        this(member, memberId);
        this.seq = seq;
    }

    public MemberItem(boolean member, Long memberId, String memberNum) {
        this(member, memberId);
        this.memberNum = memberNum;
    }

    public boolean isMember() {
        return member;
    }

    public Long getMemberId() {
        return memberId;
    }

    public int getSeq() {
        return seq;
    }

    public String getMemberNum() {
        return memberNum;
    }

    public void setMemberNum(String memberNum) {
        this.memberNum = memberNum;
    }

    /**
     * The member number or display text when known, otherwise the id.
     */
    @Override
    public String toString() {
        return memberNum != null ? memberNum : String.valueOf(memberId);
    }
}
