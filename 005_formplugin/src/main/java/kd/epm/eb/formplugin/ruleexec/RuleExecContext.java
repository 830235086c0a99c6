/*
 * Holds the state of a rule execution graph page: the model and business model ids, the rule ids
 * and edges shown in the graph, and the data tracking items. Each setter returns this, so a
 * context can be built in one chained expression. AbstractRuleExecGraphPlugin reads an instance
 * from the page cache and searches its tracking item list when a cell is clicked.
 */
package kd.epm.eb.formplugin.ruleexec;

import java.util.List;
import java.util.Set;

import kd.epm.eb.common.pojo.EdgePojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;

public class RuleExecContext
{
	private Long modelIdLong;
	private Long businessModelIdLong;
	/**
	 * Held in a Set, so each rule id of the graph appears once.
	 */
	private Set<Long> graphRuleIdLongSet;
	private List<EdgePojo> graphEdgePojoList;
	/**
	 * Searched by AbstractRuleExecGraphPlugin for the CELL item whose current cell id matches a
	 * clicked cell.
	 */
	private List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList;
	
	public Long getModelIdLong()
	{
		return modelIdLong;
	}
	public RuleExecContext setModelIdLong(Long modelIdLong)
	{
		this.modelIdLong=modelIdLong;
		return this;
	}
	public Long getBusinessModelIdLong()
	{
		return businessModelIdLong;
	}
	public RuleExecContext setBusinessModelIdLong(Long businessModelIdLong)
	{
		this.businessModelIdLong=businessModelIdLong;
		return this;
	}
	public Set<Long> getGraphRuleIdLongSet()
	{
		return graphRuleIdLongSet;
	}
	public RuleExecContext setGraphRuleIdLongSet(Set<Long> graphRuleIdLongSet)
	{
		this.graphRuleIdLongSet=graphRuleIdLongSet;
		return this;
	}
	public List<EdgePojo> getGraphEdgePojoList()
	{
		return graphEdgePojoList;
	}
	public RuleExecContext setGraphEdgePojoList(List<EdgePojo> graphEdgePojoList)
	{
		this.graphEdgePojoList=graphEdgePojoList;
		return this;
	}
	public List<RelationGraphDataTrackingItemPojo> getRelationGraphDataTrackingItemPojoList()
	{
		return relationGraphDataTrackingItemPojoList;
	}
	public RuleExecContext setRelationGraphDataTrackingItemPojoList
	(
		List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList
	)
	{
		this.relationGraphDataTrackingItemPojoList=relationGraphDataTrackingItemPojoList;
		return this;
	}
}
