/*
 * Carries one group row of imported rule-control data. It holds the group name, account and
 * organization member lists, period classification, control type, coefficient, threshold flag,
 * description, validity dates, grouping dimensions, member ranges, property IDs, organization DTOs
 * and per-group member ID lists. Enumerated choices are held as plain Strings, so the importer
 * that fills them decides their values. orgRangeList and curGroupMemberIds start as empty lists;
 * every other reference field starts null. Unlike the other rule-control holders, this class does
 * not implement Serializable.
 */
package kd.epm.eb.common.dao.rulecontrol;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.central.OrgMemberDto;

public class RuleControlImportDataPojo {
	//分组名称
	private String groupName;
	//科目范围
	private List<Member> accountMemberList;
	//期间分类
	private String periodClassify;
	//控制类型
	private String controlType;
	//+ - 关系
	private String coefficient;
	//禁止差异阈值控制
	private String isBeyond;
	//组织范围
	private List<Member> orgRangeList = new ArrayList<>(16);
	// 说明
	private String illustrate;
	
	/**
	 * Dates are stored and returned by reference, so changing a Date object elsewhere also changes
	 * it here.
	 */
	private Date effectiveDate;
	
	private Date invalidDate;
	
	//分组维度
	private List<GroupDimensionPojo> groupDimensions;
	
	//编制范围中成员的维度范围
	private List<OboMemberRangePojo> oboMemberRanges;
	
	/**
	 * Because this is a Set, duplicate property IDs collapse to a single entry.
	 */
	private Set<Long> propertyId;
	//单据字段orgField
	List<OrgMemberDto> orgMember;
	//当前分组业务单元漫游数据
	private List<List<Long>> curGroupMemberIds = new ArrayList<>(16);
	
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public List<Member> getAccountMemberList() {
		return accountMemberList;
	}
	public void setAccountMemberList(List<Member> accountMemberList) {
		this.accountMemberList = accountMemberList;
	}
	
	public String getPeriodClassify() {
		return periodClassify;
	}
	public void setPeriodClassify(String periodClassify) {
		this.periodClassify = periodClassify;
	}
	public String getControlType() {
		return controlType;
	}
	public void setControlType(String controlType) {
		this.controlType = controlType;
	}
	
	public String getCoefficient() {
		return coefficient;
	}
	public void setCoefficient(String coefficient) {
		this.coefficient = coefficient;
	}
	public String getIsBeyond() {
		return isBeyond;
	}
	public void setIsBeyond(String isBeyond) {
		this.isBeyond = isBeyond;
	}
	public List<Member> getOrgRangeList() {
		return orgRangeList;
	}
	/**
	 * Passing null replaces the default empty list, so later getOrgRangeList calls return null.
	 */
	public void setOrgRangeList(List<Member> orgRangeList) {
		this.orgRangeList = orgRangeList;
	}
	public List<OrgMemberDto> getOrgMember() {
		return orgMember;
	}
	public void setOrgMember(List<OrgMemberDto> orgMember) {
		this.orgMember = orgMember;
	}
	public String getIllustrate() {
		return illustrate;
	}
	public void setIllustrate(String illustrate) {
		this.illustrate = illustrate;
	}
	
	public Date getEffectiveDate() {
		return effectiveDate;
	}
	public void setEffectiveDate(Date effectiveDate) {
		this.effectiveDate = effectiveDate;
	}
	public Date getInvalidDate() {
		return invalidDate;
	}
	public void setInvalidDate(Date invalidDate) {
		this.invalidDate = invalidDate;
	}
	
	public List<GroupDimensionPojo> getGroupDimensions() {
		return groupDimensions;
	}
	public void setGroupDimensions(List<GroupDimensionPojo> groupDimensions) {
		this.groupDimensions = groupDimensions;
	}
	public List<OboMemberRangePojo> getOboMemberRanges() {
		return oboMemberRanges;
	}
	public void setOboMemberRanges(List<OboMemberRangePojo> oboMemberRanges) {
		this.oboMemberRanges = oboMemberRanges;
	}
	public Set<Long> getPropertyId() {
		return propertyId;
	}
	public void setPropertyId(Set<Long> propertyId) {
		this.propertyId = propertyId;
	}
	public List<List<Long>> getCurGroupMemberIds() {
		return curGroupMemberIds;
	}
	/**
	 * Like setOrgRangeList, this can replace the default empty list with null.
	 */
	public void setCurGroupMemberIds(List<List<Long>> curGroupMemberIds) {
		this.curGroupMemberIds = curGroupMemberIds;
	}
	
}
