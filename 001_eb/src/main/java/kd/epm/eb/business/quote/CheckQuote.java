/*
 * Holds the parameters for checking whether dimension members are referenced. Each check carries
 * its model, dimension, view and member ids, plus optional business models, data set, old members,
 * source enum, excluded sources and child flags. The shorter constructors chain to the
 * five-argument one, defaulting to member type MEMBER and view id 0. Member ids are copied into an
 * insertion-ordered set, while the setters store the sets they are given as they are.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

import org.jetbrains.annotations.NotNull;

public class CheckQuote implements Serializable,Cloneable {

	private static final long serialVersionUID = 2739537329228846440L;

	// 模型id
	private final Long modelId;

	// 业务模型id列表
	private Set<Long> busModelIds = null;

	// 基础数据集id
	private Long datasetId = null;

	// 维度id
	private final Long dimensionId;

	// 视图id
	private final Long viewId;

	// 要检查的成员ID
	private final Set<Long> memberIds = Sets.newLinkedHashSet();

	// 旧成员ID
	private Set<Long> oldMemberIds = null;

	// 成员类型
	private int memberType;

	// 数据来源枚举
	private MemberQuoteResourceEnum resourceEnum;

	/**
	 * When true, the lower levels of each member are checked too, and references found there are
	 * reported.
	 */
	private boolean checkChild = false;

	/**
	 * 检查每个成员下层是否被引用，如果检查下层则同时会检查出下层的引用
	 * @param checkChild
	 */
	public void setCheckChild(boolean checkChild) {
		this.checkChild = checkChild;
	}

	public boolean isCheckChild() {
		return checkChild;
	}

	// 校验方案时，剔除的校验对象来源
	private Set<MemberQuoteResourceEnum> excludes = null;

	public Set<MemberQuoteResourceEnum> getExcludes() {
		return excludes;
	}

	public void addExclude(@NotNull MemberQuoteResourceEnum resource) {
		if (excludes == null) {
			excludes = new HashSet<>();
		}
		excludes.add(resource);
	}

	// 是否初始化下层数据
	private boolean initChild = false;

	public void setInitChild(boolean initChild) {
		this.initChild = initChild;
	}

	public boolean isInitChild() {
		return initChild;
	}

	public CheckQuote(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Set<Long> memberIds) {
		this(modelId, dimensionId, memberIds, MemberTypeEnum.MEMBER);
	}

	public CheckQuote(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Set<Long> memberIds, @NotNull MemberTypeEnum memberType) {
		this(modelId, dimensionId, Long.valueOf(0), memberIds, memberType);
	}

	public CheckQuote(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Long viewId, @NotNull Set<Long> memberIds,
			@NotNull MemberTypeEnum memberType) {
		this.modelId = modelId;
		this.dimensionId = dimensionId;
		this.viewId = viewId;
		// The given ids are copied into the class's own ordered set, so later changes to the
		// caller's set do not affect this object.
		this.memberIds.addAll(memberIds);
		// Stored as the enum's int type; getMemberTypeEnum maps it back, and setMemberType can set
		// a raw value directly.
		this.memberType = memberType.getType();
	}

	public CheckQuote(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Long viewId, @NotNull Set<Long> memberIds,
			@NotNull MemberTypeEnum memberType, MemberQuoteResourceEnum resourceEnum) {
		this.modelId = modelId;
		this.dimensionId = dimensionId;
		this.viewId = viewId;
		this.memberIds.addAll(memberIds);
		this.memberType = memberType.getType();
		this.resourceEnum = resourceEnum;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setBusModelIds(Set<Long> busModelIds) {
		this.busModelIds = busModelIds;
	}

	public Set<Long> getBusModelIds() {
		return busModelIds;
	}

	public Long getDatasetId() {
		return datasetId;
	}

	public void setDatasetId(Long datasetId) {
		this.datasetId = datasetId;
	}

	public Long getDimensionId() {
		return dimensionId;
	}

	public Long getViewId() {
		return viewId;
	}

	/**
	 * Returns the internal set itself, so changes made through it alter this check.
	 */
	public Set<Long> getMemberIds() {
		return memberIds;
	}

	public void setOldMemberIds(Set<Long> oldMemberIds) {
		this.oldMemberIds = oldMemberIds;
	}

	public Set<Long> getOldMemberIds() {
		return oldMemberIds;
	}

	public int getMemberType() {
		return memberType;
	}

	public void setMemberType(int memberType) {
		this.memberType = memberType;
	}

	public MemberTypeEnum getMemberTypeEnum() {
		return MemberTypeEnum.getEnum(memberType);
	}

	public MemberQuoteResourceEnum getResourceEnum() {
		return resourceEnum;
	}

	public void setResourceEnum(MemberQuoteResourceEnum resourceEnum) {
		this.resourceEnum = resourceEnum;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Object.clone copies field references only, so a clone shares memberIds, excludes and the
		// other sets with the original.
		CheckQuote checkQuote = (CheckQuote) super.clone();
		return checkQuote;
	}
}
