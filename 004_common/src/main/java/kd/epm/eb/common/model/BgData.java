/*
 * Represents one budget data cell: model and dataset ids, a map from dimension number to member
 * number, a numeric value, a dimension cache key and an ignore flag. Lookup keys built from the
 * members by BgDataUtils are cached in two fields. setMember and setMemberMap clear both caches,
 * but writing through the map returned by getMemberMap does not, so cached keys can go stale.
 * Equality and hash code depend only on the member map, so cells with different values or models
 * can compare equal.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.BgDataUtils;
import kd.epm.eb.common.utils.StringUtils;

public class BgData implements Serializable, Cloneable {

	private static final long	serialVersionUID	= 2614305094576458132L;

	public BgData() {
		super();
	}
	public BgData(Long modelId) {
		super();
		this.modelId = modelId;
	}
	public BgData(Long modelId, Map<String, String> memberMap) {
		super();
		this.modelId = modelId;
		if(memberMap != null)
			this.memberMap.putAll(memberMap);
	}

	private Long modelId = null;//模型ID
	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}
	public Long getModelId() {
		return modelId;
	}

	private Long datasetId = null;
	public void setDatasetId(Long datasetId) {
		this.datasetId = datasetId;
	}
	public Long getDatasetId() {
		return datasetId;
	}

	private Map<String,String> memberMap = new Hashtable<>();//维度成员
	public Map<String, String> getMemberMap() {
		return memberMap;
	}
	public void setMemberMap(Map<String, String> memberMap) {
		// Replaces the map and clears the cached keys, so the next getDataKey rebuilds them.
		this.dataKeyOfPCV = null;
		this.dataKey = null;
		this.memberMap = memberMap;
	}
	/**
	 * Rejects an empty dimension or member number with a KDBizException before touching the map,
	 * then drops both cached keys so they are rebuilt from the new member.
	 */
	public void setMember(String dimNumber, String memberNumber){
		if(StringUtils.isEmpty(dimNumber) || StringUtils.isEmpty(memberNumber))
			throw new KDBizException(ResManager.loadKDString("维度或维度成员为空。", "BgData_0", "epm-eb-common"));
		this.dataKeyOfPCV = null;
		this.dataKey = null;
		this.memberMap.put(dimNumber, memberNumber);
	}
	public String getMemberNumber(String dimNumber){
		return memberMap.get(dimNumber);
	}
	/**
	 * Returns null for a null or empty array, otherwise an array aligned by index with the input,
	 * holding null where a dimension has no member; for example {"A","B"} with only A set gives
	 * {memberOfA, null}.
	 */
	public String[] getMembers(String[] dimension) {
		if(dimension == null || dimension.length == 0)
			return null;
		String[] members = new String[dimension.length];
		for (int i = 0, in = dimension.length; i < in; i++) 
			members[i] = getMemberNumber(dimension[i]);
		return members;
	}

	private BigDecimal value = null;//数据
	public void setValue(BigDecimal value) {
		this.value = value;
	}
	public BigDecimal getValue() {
		return value;
	}

	private String dataKeyOfPCV = null;
	/**
	 * Keeps a separate cache for the key that leaves out the dimensions from
	 * BgDataUtils.getIgnDimNumbers; with the flag false it uses the ordinary cached key.
	 */
	public String getDataKey(Collection<Dimension> dimensions, boolean isIgnorePCV) {
		if(isIgnorePCV) {
			if(dataKeyOfPCV == null)
				dataKeyOfPCV = BgDataUtils.getMemberKey(this, dimensions, BgDataUtils.getIgnDimNumbers());
			return dataKeyOfPCV;
		}
		return getDataKey(dimensions);
	}

	/**
	 * Shared by both overloads below: whichever runs first fixes the key, so a later call with a
	 * different dimension list returns the earlier key until a member changes.
	 */
	private String dataKey = null;
	public String getDataKey(Collection<Dimension> dimensions) {
		if(dataKey == null)
			dataKey = BgDataUtils.getMemberKey(this, dimensions);
		return dataKey;
	}
	public String getDataKey(String[] dimensions) {
		if(dataKey == null)
			dataKey = BgDataUtils.getMemberKey(this, dimensions);
		return dataKey;
	}

	private Long dimKey = null;//维度缓存KEY
	public void setDimKey(Long dimKey) {
		this.dimKey = dimKey;
	}
	public Long getDimKey() {
		return dimKey;
	}

	public String getPeriodKey(boolean isEb) {
		return BgDataUtils.getPeriodKey(isEb, this);
	}


	@Override
	public boolean equals(Object obj) {
		if(obj == this)
			return true;
		if(obj == null)
			return false;
		if(getClass() == obj.getClass())
			return equalsData((BgData) obj);
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the member map alone, in line with equals, which compares only members.
		return memberMap == null ? 0 : memberMap.hashCode();
	}

	public boolean equalsData(BgData bgData) {
		if(bgData == null)
			return false;
		if(this == bgData)
			return true;
		return equalsData(bgData.getMemberMap());
	}
	public boolean equalsData(Map<String,String> members) {
		if(members == null)
			return false;
		if(this.memberMap.size() != members.size())
			return false;
		return this.memberMap.equals(members);
	}

	@Override
	public BgData clone() {
		BgData clone = null;
		try {
			clone = (BgData)super.clone();
			// super.clone leaves the copy sharing this map, so the copy gets its own HashMap and
			// member edits on it do not reach the original; the cached keys are copied too and
			// still match because the members are the same.
			clone.memberMap = new HashMap<>();
			clone.memberMap.putAll(this.getMemberMap());
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new KDBizException(ResManager.loadKDString("预算数据克隆失败！",  "BgData_1", "epm-eb-common"));
		}
	}

	private boolean ignore = false;
	public void setIgnore(boolean ignore) {
		this.ignore = ignore;
	}
	public boolean isIgnore() {
		return ignore;
	}

}
