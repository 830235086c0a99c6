package kd.epm.eb.common.permission.membPerm;

public class MemberItem {

    public MemberItem() {
        // GAP: body to write
    }

    public MemberItem(boolean value, Long id) {
        // GAP: body to write
    }

    public MemberItem(boolean value, Long id, int globalSeq) {
        // GAP: body to write
    }

    public MemberItem(boolean value, Object id, int value2) {
        // GAP: body to write
    }

    public MemberItem(boolean value, Long id, String number) {
        // GAP: body to write
    }

    public Long getMemberId() {
        // GAP: body to write
        return null;
    }

    public boolean isMember() {
        // GAP: body to write
        return false;
    }

    public int getSeq() {
        // GAP: body to write
        return 0;
    }

    public Object getMemberNum() {
        // GAP: body to write
        return null;
    }

    public void setMemberNum(String memberNum) {
        // GAP: body to write
    }
}
