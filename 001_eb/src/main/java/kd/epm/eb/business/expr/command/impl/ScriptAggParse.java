/*
 * Turns an aggregate formula's per-dimension member sets into OLAP computing commands. parse()
 * builds up to two AggregateExprObj entries: one whose axis aggregates entity members, and one
 * whose axes aggregate the other dimensions. It also builds a shared map of per-dimension filters
 * made of member numbers plus their leaves. getCommands() then turns each entry into a
 * ComputingCommandInfo, filling null filter slots from that shared map. parse() must run before
 * getCommands(), since getCommands reads only the collections parse fills.
 */
package kd.epm.eb.business.expr.command.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.AggAxis;
import kd.bos.olap.dataSources.AggExpressionItem;
import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.IExpressionItem;
import kd.bos.olap.dataSources.MultiDimensionAggExpressionItem;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.MemberServiceHelper;

public class ScriptAggParse extends AbstractParse {

	/**
	 * Formula whose getMembers() maps dimension number to member numbers; it is the input read by
	 * parse, verify and getEntityExpr.
	 */
	private final AggregateExpr expr;
	protected AggregateExpr getExpr() {
		return expr;
	}
	
	public ScriptAggParse(AggregateExpr expr,IModelCacheHelper modelCacheHelper){
		this.expr = expr;
		this.setModel(modelCacheHelper);
	}
	
	/**
	 * Filled by parse; each entry becomes one command in getCommands, and an empty list yields no
	 * commands.
	 */
	private List<AggregateExprObj> exprs = new ArrayList<AggregateExprObj>(16);
	
	public List<AggregateExprObj> getExprs() {
		return exprs;
	}



	/**
	 * Shared filters keyed by dimension number; an AggregateExprObj filter slot left null resolves
	 * to the entry stored here.
	 */
	private Map<String,DimensionFilterItem> filters = new HashMap<String,DimensionFilterItem>(16);

	protected Map<String, DimensionFilterItem> getFilters() {
		return filters;
	}

	@Override
	public void parse() {
		super.parse();
		
		// Both collections are cleared so a repeated parse does not pile up entries from an
		// earlier run.
		this.getExprs().clear();
		this.getFilters().clear();
		
		MultiDimensionAggExpressionItem item = null;
		
		AggAxis axis = null;
		DimensionFilterItem filter = null;
		List<AggPair> aggPairs = null;
		
		Member member = null;
		Dimension dimension = null;
		
		String dimNumber = null;
		Set<String> memberNums = null;
		
		AggregateExprObj _orgExprObj = null;
		AggregateExprObj exprObj = null;		
		
		Set<String> filterSet = null;
		// Once set it is never reset: one dimension whose filter set ends up empty wipes every
		// result collected so far and stops the loop, so getCommands then returns no commands.
		boolean hasClear = false;

		
		Map.Entry<String, Set<String>> entry = null;
		
		if(getModel().getDimensionList().size()!= getExpr().getMembers().size()){
			// 公式维度数与模型维度数不一致时不生成聚合
			return;
		}
		
		if(getExpr().getMembers() == null || getExpr().getMembers().isEmpty()){
			throw new KDBizException(ResManager.loadKDString("报表中未传入维度成员，请联系管理员", "ScriptAggParse_0", "epm-eb-business", new Object[0]));
		}
		
		// The entity-axis entry, if any, is added first, so its command comes before the
		// other-dimensions command.
		_orgExprObj = getEntityExpr();	
		
		if(_orgExprObj != null){			
			getExprs().add(_orgExprObj);
		}
		exprObj = new AggregateExprObj();
		item = new MultiDimensionAggExpressionItem();				
		
		Iterator<Map.Entry<String, Set<String>>> iter = getExpr().getMembers().entrySet().iterator();
		
		while(iter.hasNext()){
			entry = iter.next();
			dimNumber = entry.getKey();
			memberNums = entry.getValue();
			dimension = getModel().getDimension(dimNumber);
			
			// An entry without a key or members contributes neither an axis nor a filter.
			if(dimNumber == null || memberNums == null || memberNums.isEmpty()){
				continue;
			}
			
			// Every dimension except the entity one gets its own axis here; entity members instead
			// become a plain filter in the else branch, because getEntityExpr builds their
			// aggregation.
			if(!SysDimensionEnum.Entity.getNumber().equals(dimNumber)){				
				axis = new AggAxis();
				axis.setMainDimensionName(dimNumber);
				
				// 共享维度
				Map<Long, List<Member>> shareMemberMap = getModel().getModelobj().getShareMembers().get(dimension.getId());
				List<Member> shareMembers;
				for(String memberNum : memberNums){
					member = dimension.getMember(memberNum);
					
					if(member != null){
						// 共享维度
						shareMembers = shareMemberMap != null?shareMemberMap.get(member.getId()) : null;
						
						// A leaf member that no shared member points at is pinned as a fixed
						// member; a parent, or any member with shared members, gets its
						// aggregation pairs from parseExprMembers and becomes an expression item
						// only if pairs come back.
						if((member.getChildren() == null || member.getChildren().isEmpty())	// 子节点
								&& (shareMembers == null || shareMembers.isEmpty())){	// 共享维度下的成员不加到固定成员中去
							axis.addFixedMember(member.getNumber());
			
						}else{
							aggPairs = parseExprMembers(dimension, member, shareMembers, shareMemberMap);
								
							if(aggPairs != null && !aggPairs.isEmpty()){
								axis.addExpressionItem(new AggExpressionItem(member.getNumber(), aggPairs));
							}
						}
					}
					
				}
				// An axis with only fixed members is dropped, so that dimension is then
				// constrained through the filter alone.
				if(!axis.getExpressionItems().isEmpty()){
					item.getAxes().add(axis);
				}
				
				// 过滤条件，统计叶子节点
				filterSet = new HashSet<String>(16);
				// Worked case: members {A} where A has leaves A1 and A2 give the filter set {A,
				// A1, A2}.
				filterSet.addAll(memberNums);
				for(String number : memberNums){
					filterSet.addAll(ModelCacheServiceHelper.getLeafOfNums(dimension.getMember(number)));
				}
				// 指标维度只保留聚合指标
				if(SysDimensionEnum.Metric.getNumber().equals(dimNumber)){
					filterSet.retainAll(MemberServiceHelper.getAggregateMember(this.getModel().getModelobj().getId()));
				}else if(getModel().getModelobj().isModelByEB()
    					&& SysDimensionEnum.Account.getNumber().equals(dimNumber)){
					// 将非聚合成员从科目集中筛除
					filterSet.removeAll(MemberServiceHelper.getNotAggregateMemberByAccount(this.getModel().getModelobj().getId()));
				}
				
				// For example, a metric selection with no aggregate members empties the set here
				// and triggers the wipe below.
				if(filterSet.isEmpty()){
					hasClear = true;
				}
				
				filter = new DimensionFilterItem(dimNumber, new ArrayList<>(filterSet));
				getFilters().put(dimNumber, filter);
				
				// When the axis carries expression items the dimension gets no slot in this entry,
				// because the axis itself names the members to compute.
				if(axis.getExpressionItems().isEmpty()){
					exprObj.getFilters().put(dimNumber, null); // 从filters中拿。
				}
				
			}else{
				// Entity members are used as given, without adding their leaves or using the
				// shared filter map.
				filterSet = new HashSet<String>(16);
				filterSet.addAll(memberNums);
				filter = new DimensionFilterItem(dimNumber, new ArrayList<>(filterSet));
				exprObj.getFilters().put(dimNumber, filter);
			}

			if(hasClear){
				item.getAxes().clear();
				this.getExprs().clear();
				this.getFilters().clear();
				break;
			}
		}
		
		// The other-dimensions entry is kept only when at least one axis with expression items was
		// built.
		if(!item.getAxes().isEmpty()){
			exprObj.getExpressItems().add(item);
			this.getExprs().add(exprObj);
		}

	}

	@Override
	protected void verify() {
		super.verify();
		if(this.getExpr() == null){
			throw new KDBizException(ResManager.loadKDString("聚合公式为空", "ScriptAggParse_3", "epm-eb-business"));
		}
		
			for(Map.Entry<String, Set<String>> entry : this.getExpr().getMembers().entrySet()){
				if(this.getModel().getDimension(entry.getKey()) == null){
					throw new KDBizException(ResManager.loadResFormat("当前的体系中不存在指定的维度，维度编码（%1）", "ScriptAggParse_4", "epm-eb-business", new Object[]{entry.getKey()})); // 不存在指定的维度
				}
				
				if(entry.getValue() == null || entry.getValue().isEmpty()){
					throw new KDBizException(ResManager.loadResFormat("维度（%1）成员为空", "ScriptAggParse_6", "epm-eb-business", new Object[]{entry.getKey()}));
				}
			}
		
	}
	
	@Override
	public List<CommandInfo> getCommands() {
		List<CommandInfo> commands = new ArrayList<CommandInfo>(16);
		if(this.getExprs().isEmpty()){
			return commands;
		}
		
		ComputingCommandInfo command = null;
		Map<String,DimensionFilterItem> filters = null;
		
		String dimNumber = null;		
		for(AggregateExprObj exprObj : this.getExprs()){
			command = new ComputingCommandInfo();		
			
			// Worked case: slots {Account: null, Entity: f} with shared filters {Account: g}
			// resolve to {Account: g, Entity: f}.
			filters = new HashMap<String,DimensionFilterItem>(16);
			for(Map.Entry<String, DimensionFilterItem> entry : exprObj.getFilters().entrySet()){
				dimNumber = entry.getKey();			
				
				if(entry.getValue() == null){// 取全局条件
					filters.put(dimNumber,this.getFilters().get(dimNumber));
					continue;
				}
				
				filters.put(dimNumber, entry.getValue());
			}
			
			// Throws, with the formula serialized to JSON in the message, when an entry resolves
			// to no filters at all.
			if(filters == null || filters.isEmpty()){
				throw new KDBizException(ResManager.loadResFormat("聚合公式没有过滤条件，请检查%1", "ScriptAggParse_5", "epm-eb-business", new Object[]{JSON.toJSONString(this.getExpr())}));
			}
			
			for(IExpressionItem expr : exprObj.getExpressItems()){
				if(expr == null){
					continue;
				}			
				
				if(expr instanceof MultiDimensionAggExpressionItem){
					MultiDimensionAggExpressionItem exprItem = (MultiDimensionAggExpressionItem)expr;
					// A dimension whose axis has expression items is dropped from the filter list,
					// since the axis already names the members to aggregate; in the case above an
					// Account axis with items would leave only {Entity: f}.
					for(AggAxis asix : exprItem.getAxes()){
						if(asix.getMainDimensionName() != null && !asix.getExpressionItems().isEmpty()){
							filters.remove(asix.getMainDimensionName());
						}
						
					}
				}
				
				command.addExpression(expr);
				
			}
			command.setFilter(new ArrayList<DimensionFilterItem>(filters.values()));
			
			command.setMainMeaName(this.getMeasure());
			
			commands.add(command);
			
			// 添加链路IDcode
			ShrekIdCodeUtils.setTraceInfo(command,ShrekIdCodeUtils.getDefaultIdCodes(null));
		}
		
		return commands;
	}
	
	
	/**
	 * 构建组织维度的聚合表达式，没有表达式项时返回null
	 */
	protected AggregateExprObj getEntityExpr(){
		// Every formula dimension except the entity one gets a null slot, so in getCommands they
		// take the shared filters built by parse; the entity dimension appears only as the axis
		// below.
		AggregateExprObj exprObj = new AggregateExprObj();
		MultiDimensionAggExpressionItem expr = new MultiDimensionAggExpressionItem();
		exprObj.getExpressItems().add(expr);
		for(String dimNumber : this.getExpr().getMembers().keySet()){
			exprObj.getFilters().put(dimNumber, null); // 从filters中拿。
		}
		exprObj.getFilters().remove(SysDimensionEnum.Entity.getNumber());
		
		Set<String> memberNums = this.getExpr().getMembers().get(SysDimensionEnum.Entity.getNumber());
		// A formula without entity members fails here rather than yielding an entry.
		if(memberNums == null){
			throw new KDBizException(ResManager.loadResFormat("体系中不存在编码为(%1)的维度", "ScriptAggParse_1", "epm-eb-business", SysDimensionEnum.Entity.getNumber()));
		}
		
		List<AggPair> aggPairs = null; 
		AggAxis axis = new AggAxis();
		axis.setMainDimensionName(SysDimensionEnum.Entity.getNumber());
		expr.getAxes().add(axis);
		
		Member member = null;
		Dimension dimension = getModel().getDimension(SysDimensionEnum.Entity.getNumber());
		
		// 共享维度
		Map<Long, List<Member>> shareMemberMap = getModel().getModelobj().getShareMembers().get(dimension.getId());
		List<Member> shareMembers;
		
		for(String memberNum : memberNums){
			member = dimension.getMember(memberNum);
			
			// 共享维度
			shareMembers = shareMemberMap != null && member != null?shareMemberMap.get(member.getId()) : null;
			
			// Unlike the other dimensions, entity leaves without shared members add nothing here;
			// only parents or members with shared members become expression items, and unknown
			// member numbers are skipped.
			if((member != null && member.getChildren() != null && !member.getChildren().isEmpty())
					|| (shareMembers != null && !shareMembers.isEmpty())){
				aggPairs = parseExprMembers(dimension, member,shareMembers, shareMemberMap);
				if(aggPairs != null && !aggPairs.isEmpty()){							
					axis.addExpressionItem(new AggExpressionItem(member.getNumber(), aggPairs));
				}
			}
		}	
		
		if(axis.getExpressionItems().isEmpty()){
			exprObj = null;// 为空清空了
		}
		return exprObj;
	}
	
	
	/**
	 * Pairs expression items with per-dimension filters; a null filter value means the dimension
	 * takes its filter from the parser's shared map when commands are built.
	 */
	static class AggregateExprObj{
		private List<IExpressionItem> items = new ArrayList<IExpressionItem>(16);
		public List<IExpressionItem> getExpressItems() {
			return items;
		}
		
		private Map<String,DimensionFilterItem> filters = new HashMap<String,DimensionFilterItem>(16);

		public Map<String, DimensionFilterItem> getFilters() {
			return filters;
		}
		
	}

}
