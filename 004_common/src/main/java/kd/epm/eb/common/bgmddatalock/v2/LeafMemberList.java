/*
 * Works as a value key built from three members (version, data type and audit trail), where
 * equality and hash code depend only on the members' numbers. The second constructor wraps bare
 * numbers in new Member objects. A key built from numbers therefore equals a key built from full
 * members with the same numbers, so either one can find the other in a hash map.
 */
package kd.epm.eb.common.bgmddatalock.v2;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class LeafMemberList {

	private kd.epm.eb.common.cache.impl.Member versionMember;
	
	private kd.epm.eb.common.cache.impl.Member datatypeMember;
	
	private kd.epm.eb.common.cache.impl.Member auditTrailMember;

	
	public LeafMemberList(kd.epm.eb.common.cache.impl.Member versionMember, kd.epm.eb.common.cache.impl.Member datatypeMember, kd.epm.eb.common.cache.impl.Member auditTrailMember) {
		super();
		this.versionMember = versionMember;
		this.datatypeMember = datatypeMember;
		this.auditTrailMember = auditTrailMember;
	}
	
	public LeafMemberList(String versionNumber, String datatypeNumber, String auditTrailNumber) {
		super();
		this.versionMember = new kd.epm.eb.common.cache.impl.Member();
		this.datatypeMember = new kd.epm.eb.common.cache.impl.Member();
		this.auditTrailMember = new kd.epm.eb.common.cache.impl.Member();
		
		this.versionMember.setNumber(versionNumber);
		this.datatypeMember.setNumber(datatypeNumber);
		this.auditTrailMember.setNumber(auditTrailNumber);
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass is compared rather than instanceof, so an instance of a subclass never equals a
        // plain LeafMemberList.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LeafMemberList checkKey = (LeafMemberList) o;
        // All three member fields must be non-null here, or getNumber throws NullPointerException.
        // Two null numbers in the same position count as equal.
        return new EqualsBuilder().append(this.versionMember.getNumber(), checkKey.versionMember.getNumber())
                                  .append(this.datatypeMember.getNumber(), checkKey.datatypeMember.getNumber())
                                  .append(this.auditTrailMember.getNumber(), checkKey.auditTrailMember.getNumber())
                                  .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(this.versionMember.getNumber())
                                          .append(this.datatypeMember.getNumber())
        		                          .append(this.auditTrailMember.getNumber()).toHashCode();
    }
}
