/*
 * Holds one resolved control cell: a target entity ID, its dimension-range members and its
 * organization members after the target changes. ContralDao.toVO builds it from the string ranges
 * stored in ContralCellDao.
 */
package kd.epm.eb.common.central;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.model.Member;

public class ContralCell implements Serializable  {

    private static final long serialVersionUID = -4623341793079500228L;
    /**目标成员*/
    private Long targetEntity;
    /**维度范围*/
    private List<Member> members;
    
    /**目标成员变更  后  组织范围*/
    private List<Member> orgMembers;
    
    
    public Long getTargetEntity() {
        return targetEntity;
    }
    public void setTargetEntity(Long targetEntity) {
        this.targetEntity = targetEntity;
    }
    public List<Member> getMembers() {
        // Builds a new empty list on each call while the field is null, so anything added to that
        // list is lost; setMembers must be used to keep members.
        return members==null ? new ArrayList<Member>(16) : members;
    }
    public void setMembers(List<Member> members) {
        this.members = members;
    }
    public void setOrgMembers(List<Member> orgMembers) {
        this.orgMembers = orgMembers;
    }
    public List<Member> getOrgMembers() {
        return orgMembers==null ? new ArrayList<Member>(16) : orgMembers;
    }
    
    
}
