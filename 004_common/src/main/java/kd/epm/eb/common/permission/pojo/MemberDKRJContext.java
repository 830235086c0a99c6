/*
 * Holds the mutable state handed between iterations of a member import. It carries members keyed
 * by string, the target user, the referenced user group, whether data permissions are ignored and
 * a dimension to remove. Every field has a setter, so one instance can be adjusted between steps
 * and read by later ones.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.Map;

import kd.epm.eb.common.cache.impl.perm.PermMemberItem;

/**
 * @Description 多维权限成员导入-迭代处理上下文内容
 */
public class MemberDKRJContext {
    /**
     * The caller's map is stored by reference, not copied.
     */
    private Map<String, PermMemberItem> groupMembers ;
    private Long targetUser;
    private Long refUserGroup;
    private boolean ignoreDataPerm;
    private String removeDim;

    /**
     * The dimension to remove is not a constructor argument, so it stays null until setRemoveDim
     * is called.
     */
    public MemberDKRJContext(Map<String, PermMemberItem> groupMembers, Long targetUser, Long refUserGroup, boolean ignoreDataPerm) {
        this.groupMembers = groupMembers;
        this.targetUser = targetUser;
        this.refUserGroup = refUserGroup;
        this.ignoreDataPerm = ignoreDataPerm;
    }

    public Map<String, PermMemberItem> getGroupMembers() {
        return groupMembers;
    }

    public void setGroupMembers(Map<String, PermMemberItem> groupMembers) {
        this.groupMembers = groupMembers;
    }

    public Long getTargetUser() {
        return targetUser;
    }

    public void setTargetUser(Long targetUser) {
        this.targetUser = targetUser;
    }

    public Long getRefUserGroup() {
        return refUserGroup;
    }

    public void setRefUserGroup(Long refUserGroup) {
        this.refUserGroup = refUserGroup;
    }

    public boolean isIgnoreDataPerm() {return ignoreDataPerm;}

    public void setIgnoreDataPerm(boolean ignoreDataPerm) {this.ignoreDataPerm = ignoreDataPerm;}

    public String getRemoveDim() {
        return removeDim;
    }

    public void setRemoveDim(String removeDim) {
        this.removeDim = removeDim;
    }
}
