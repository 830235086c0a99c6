/*
 * Holds one dynamic member scope: a member, a range setting and a custom flag, all fixed at
 * construction since no setters exist.
 */
package kd.epm.eb.ebSpread.domain.view.builder.dynamic;

import java.io.Serializable;

import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.utils.ToStringHelper;
import kd.epm.eb.ebSpread.model.IDimMember;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DynaMembScopeInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * 成员只记录维度，外币 跳过
	 */
	private IDimMember member;
	
	/**
	 * 范围
	 */
	private RangeEnum range;  
	
	/**  
	 * 是否自定义 
	 */
	private boolean isCustom = false;		

	public DynaMembScopeInfo(IDimMember member,RangeEnum range) {
		this.member=member;
		this.range=range;
	}
	
	/**
	 * Same as the two-argument constructor, then sets the custom flag, which otherwise stays
	 * false.
	 */
	public DynaMembScopeInfo(IDimMember member,RangeEnum range,boolean isCustom) {
		this(member,range);
		this.isCustom=isCustom;
	}
	
	public IDimMember getMember() {
		return member;
	}

	public RangeEnum getRange() {
		return range;
	}
	
	public boolean isCustom() {
		return isCustom;
	}


	@Override
	public String toString() {
		return ToStringHelper.reflectionToString(this);
	}
	
	@Override
	public int hashCode() {
		// The hash leaves out isCustom while equals compares it; objects equal by equals still
		// share a hash because both use member and range.
		return new HashCodeBuilder().append(member).append(range).toHashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof DynaMembScopeInfo)) {
			return false;
		}
		DynaMembScopeInfo oth = (DynaMembScopeInfo) obj;
		return new EqualsBuilder().append(member, oth.getMember()).append(range, oth.getRange()).append(isCustom, oth.isCustom).isEquals();
	}
	
	
}
