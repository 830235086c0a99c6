/*
 * Wraps either a dimension member or a custom property value in one untyped field. isMember
 * chooses which cast the number, id and name accessors use. A flag for skipping data permission is
 * stored alongside but is not read here.
 */
package kd.epm.eb.common.cache.impl.perm;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

public class PermMemberItem {

    /**
     * true-是成员 false-是自定义属性值
     */
    private boolean isMember;
    private Object memberItem;

    private boolean ignoreDataPerm;

    /**
     * Leaves isMember false, so the accessors treat the stored value as a property value.
     */
    public PermMemberItem() {
    }

    public PermMemberItem(boolean isMember, Object memberItem) {
        this.isMember = isMember;
        this.memberItem = memberItem;
    }

    public PermMemberItem(boolean isMember, Object memberItem, boolean ignoreDataPerm) {
        this.isMember = isMember;
        this.memberItem = memberItem;
        this.ignoreDataPerm = ignoreDataPerm;
    }

    public boolean isMember() {
        return isMember;
    }

    public void setMember(boolean member) {
        isMember = member;
    }

    public Object getMemberItem() {
        return memberItem;
    }

    public void setMemberItem(Object memberItem) {
        this.memberItem = memberItem;
    }

    /**
     * Throws ClassCastException if the stored object is not a Member; check isMember first.
     */
    public Member getMember() {
        return (Member) memberItem;
    }

    public CustomPropertyValue getPropVal() {
        return (CustomPropertyValue) memberItem;
    }

    public boolean isIgnoreDataPerm() {
        return ignoreDataPerm;
    }

    public void setIgnoreDataPerm(boolean ignoreDataPerm) {
        this.ignoreDataPerm = ignoreDataPerm;
    }

    /**
     * isMember must match the stored type, otherwise the cast in the chosen branch fails.
     */
    public String getNumber() {
        if (this.isMember) {
            return getMember().getNumber();
        } else {
            return getPropVal().getNumber();
        }
    }

    public Long getId() {
        if (this.isMember) {
            return getMember().getId();
        } else {
            return getPropVal().getId();
        }
    }

    public String getName() {
        if (this.isMember) {
            return getMember().getName();
        } else {
            return getPropVal().getName();
        }
    }

}
