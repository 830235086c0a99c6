package kd.epm.eb.common.cache.impl.perm;

public class MemberRecord {

    public boolean isMember() {
        // GAP: body to write
        return false;
    }

    public Long getId() {
        // GAP: body to write
        return null;
    }

    public void setId(Long memberId) {
        // GAP: body to write
    }

    public void setMember(boolean member) {
        // GAP: body to write
    }

    public void setLongNumLength(int longNumLength) {
        // GAP: body to write
    }

    public int getLongNumLength() {
        // GAP: body to write
        return 0;
    }
}
