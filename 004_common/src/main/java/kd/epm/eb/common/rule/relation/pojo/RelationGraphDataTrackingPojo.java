/*
 * Bundles one model id with the list of data tracking items built for it, forming the outer
 * package of data tracking.
 */
package kd.epm.eb.common.rule.relation.pojo;

import java.util.List;

/**
 * 数据追踪数据包
 */
public class RelationGraphDataTrackingPojo {
	//模型Id
	private Long											modelIdLong;
	//数据追踪元素集合
	private List<RelationGraphDataTrackingItemPojo>			relationGraphDataTrackingItemPojoList;
	
	/**
	 * Boxed Long, so a missing model id is null rather than zero.
	 */
	public Long getModelIdLong() {
		return modelIdLong;
	}
	public void setModelIdLong(Long modelIdLong) {
		this.modelIdLong = modelIdLong;
	}
	public List<RelationGraphDataTrackingItemPojo> getRelationGraphDataTrackingItemPojoList() {
		return relationGraphDataTrackingItemPojoList;
	}
	public void setRelationGraphDataTrackingItemPojoList(List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList) {
		this.relationGraphDataTrackingItemPojoList = relationGraphDataTrackingItemPojoList;
	}
}
