/*
 * Describes one dimension line inside a base point: whether it floats, its offset in the base
 * point range, its dynamic member scopes, the member and position used when adding members, and a
 * sequence flag. It keeps a link to its owning BasePointInfo for the direction and the current
 * dynamic range. Equality and hashing use the dimension, float flag, offset, add position and add
 * member, but not the scopes, the sequence flag or the owner.
 */
package kd.epm.eb.ebSpread.domain.view.builder.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.ebcommon.common.enums.MembAddPositionEnum;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.utils.ToStringHelper;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BasePointInnerLineInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private IDimension dimension;

	private boolean isFloated = false;

	/**
	 * -1 until setOffset is called; explainFloatPosition indexes with it, so a floated line needs
	 * a real offset first.
	 */
	private int offset = -1;

	private List<DynaMembScopeInfo> dynaMembScopes = new ArrayList<>(0);

	/**
	 * The member that new members are added relative to, paired with addPositionEnum.
	 */
	private IDimMember memberAddOf;
	
	/**
	 *添加成员的位置，通过offset来判断，如果没有成员会为null
	 */
	private MembAddPositionEnum addPositionEnum;
	
	/**
	 *基点
	 */
	private BasePointInfo basePointInfo;
	
	/**
	 * 是否序时
	 */
	private boolean isSeq = false;
	
	public BasePointInnerLineInfo(BasePointInfo basePointInfo, IDimension dimension, boolean isFloated) {
		this.basePointInfo = basePointInfo;
		this.dimension = dimension;
		this.isFloated = isFloated;
	}

	public IDimension getDimension() {
		return dimension;
	}

	public void setDimension(IDimension dimension) {
		this.dimension = dimension;
	}

	public boolean isFloated() {
		return isFloated;
	}

	public void setFloated(boolean isFloated) {
		this.isFloated = isFloated;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public List<DynaMembScopeInfo> getDynaMembScopes() {
		return dynaMembScopes;
	}

	public void setDynaMembScopes(List<DynaMembScopeInfo> dynaMembScopes) {
		this.dynaMembScopes = dynaMembScopes;
	}

	public IDimMember getMemberAddOf() {
		return memberAddOf;
	}

	public void setMemberAddOf(IDimMember memberAddOf) {
		this.memberAddOf = memberAddOf;
	}

	public MembAddPositionEnum getAddPositionEnum() {
		return addPositionEnum;
	}

	public void setAddPositionEnum(MembAddPositionEnum addPositionEnum) {
		this.addPositionEnum = addPositionEnum;
	}
	
	/**
	 * Delegates to the owning base point, so the line must be built with a non-null owner.
	 */
	public int getDirect() {
		return basePointInfo.getDirect();
	}
	
	public String explainFloatPosition() {
		// For a floated line, returns the entry at offset from ExcelUtils.calColAxisSerial over
		// the owner's current dynamic range; a non-floated line gives "".
		if(this.isFloated) {
			String[] serial = ExcelUtils.calColAxisSerial(this.basePointInfo.getDynaRange());
			return serial[this.offset];
		}
		return "";
	}

	@Override
	public String toString() {
		return ToStringHelper.reflectionToString(this);
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(dimension).append(isFloated).append(offset).append(addPositionEnum)
				.append(memberAddOf).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof BasePointInnerLineInfo)) {
			return false;
		}
		BasePointInnerLineInfo oth = (BasePointInnerLineInfo) obj;
		return new EqualsBuilder().append(dimension, oth.dimension).append(isFloated, oth.isFloated())
				.append(offset, oth.offset).append(addPositionEnum, oth.addPositionEnum)
				.append(memberAddOf, oth.memberAddOf).isEquals();
	}

	public boolean isSeq() {
		return isSeq;
	}

	public void setSeq(boolean seq) {
		isSeq = seq;
	}
}
