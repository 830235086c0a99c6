/*
 * Result of a permission check: a permission byte and the related user group it came from.
 * Optional fields hold member sources, the dimension short-number string and callback info for a
 * later check. Callers test access through isHasPerm.
 */
package kd.epm.eb.common.cache.impl.perm;

import java.util.Map;

import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.MemberItem;

public class PermCheckResult {
    /**
     * Bit flags whose meaning is defined by DimMembPermType.
     */
    private byte permVal;
    private Long refUserGroup;
    /**
     * 指定来源
     */
    private Map<String, MemberItem> memberGroup;

    private String dimShortNumStr;
    /**
     * 返回操作后回调检查的信息
     */
    private PermCheckCallBackInfo callBackInfo;

    public Map<String, MemberItem> getMemberGroup() {
        return memberGroup;
    }

    public void setMemberGroup(Map<String, MemberItem> memberGroup) {
        this.memberGroup = memberGroup;
    }

    /**
     * memberGroup, dimShortNumStr and callBackInfo stay null unless set later.
     */
    public PermCheckResult(byte permVal, Long refUserGroup) {
        this.permVal = permVal;
        this.refUserGroup = refUserGroup;
    }

    public PermCheckResult(byte permVal, Long refUserGroup, Map<String, MemberItem> memberGroup) {
        this.permVal = permVal;
        this.refUserGroup = refUserGroup;
        this.memberGroup = memberGroup;
    }

    /**
     * Delegates to the permission type, so the same byte answers read and write questions
     * separately.
     */
    public boolean isHasPerm(DimMembPermType permType) {
        return permType.hasPerm(this.permVal);
    }

    public byte getPermVal() {
        return permVal;
    }

    public Long getRefUserGroup() {
        return refUserGroup;
    }

    public void setRefUserGroup(Long refUserGroup) {
        this.refUserGroup = refUserGroup;
    }

    public void setPermVal(byte permVal) {
        this.permVal = permVal;
    }

    public String getDimShortNumStr() {
        return dimShortNumStr;
    }

    public void setDimShortNumStr(String dimShortNumStr) {
        this.dimShortNumStr = dimShortNumStr;
    }

    public PermCheckCallBackInfo getCallBackInfo() {
        return callBackInfo;
    }

    public void setCallBackInfo(PermCheckCallBackInfo callBackInfo) {
        this.callBackInfo = callBackInfo;
    }
}
