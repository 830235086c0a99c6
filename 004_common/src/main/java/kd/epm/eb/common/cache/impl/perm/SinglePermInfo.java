/*
 * Holds one permission entry: a bit set of member permission values plus an optional set of custom
 * property ids, both stored by reference exactly as the caller supplies them.
 */
package kd.epm.eb.common.cache.impl.perm;

import java.util.BitSet;
import java.util.Set;

/**
 * 权限信息，包含成员权限值和自定义属性id
 */
public class SinglePermInfo {
    /**
     * 成员权限值
     */
    private BitSet memberPermVal;
    /**
     * 自定义属性id
     */
    private Set<Long> permPropIds;

    public SinglePermInfo() {
    }

    public SinglePermInfo(BitSet memberPermVal) {
        this.memberPermVal = memberPermVal;
    }

    public BitSet getMemberPermVal() {
        return memberPermVal;
    }

    public void setMemberPermVal(BitSet memberPermVal) {
        this.memberPermVal = memberPermVal;
    }

    public Set<Long> getPermPropIds() {
        return permPropIds;
    }

    public void setPermPropIds(Set<Long> permPropIds) {
        this.permPropIds = permPropIds;
    }

    /**
     * Adds the id only if a set was already given through setPermPropIds; with no set, the id is
     * silently dropped and no set is created.
     */
    public void addPermPropId(Long propId) {
        if (this.permPropIds != null) {
            this.permPropIds.add(propId);
        }
    }
}
