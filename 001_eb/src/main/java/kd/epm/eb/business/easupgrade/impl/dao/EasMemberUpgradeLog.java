/*
 * Records the result of upgrading one member. It pairs the source EASMember with the target
 * Member, and holds a message, an easunionid and a status. The status defaults to Status.SUCCEED's
 * value; every other field starts null and is only set through its setter.
 */
package kd.epm.eb.business.easupgrade.impl.dao;

import kd.epm.eb.business.easupgrade.enums.Status;
import kd.epm.eb.common.cache.impl.Member;

public class EasMemberUpgradeLog {

    private EASMember easMember;
    private Member member;
    private String memLogInfo;
    private String status = Status.SUCCEED.getVal();
    private String easunionid;

    public String getEasunionid() {
        return easunionid;
    }

    public void setEasunionid(String easunionid) {
        this.easunionid = easunionid;
    }

    public EASMember getEasMember() {
        return easMember;
    }

    public void setEasMember(EASMember easMember) {
        this.easMember = easMember;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public String getMemLogInfo() {
        return memLogInfo;
    }

    public void setMemLogInfo(String memLogInfo) {
        this.memLogInfo = memLogInfo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
