package kd.epm.eb.common.cache.impl.perm;

/**
 * One column of a permission row: a member id, or the id of a member set or property value when
 * it is not a member, and the length used to sort rows (the member's long number length).
 */
public class MemberRecord {

    /**
     * 成员id（非成员时为集合/属性值id）
     */
    private Long id;

    /**
     * 是否是成员
     */
    private boolean member;

    /**
     * 长编码长度，用于排序
     */
    private int longNumLength;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        this.member = member;
    }

    public int getLongNumLength() {
        return longNumLength;
    }

    public void setLongNumLength(int longNumLength) {
        this.longNumLength = longNumLength;
    }
}
