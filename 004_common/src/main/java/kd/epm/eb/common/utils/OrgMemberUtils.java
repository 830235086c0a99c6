/*
 * Expands a list of selected organization members, each paired with a range code, into a map from
 * member id to member row in the Entity dimension member tree of a budget model. getSelectOrgUnits
 * first loads every selected member in one query. For each selection it then picks a helper by
 * range code: the member alone, its direct children, all its descendants, its same-level siblings,
 * or descendants filtered by the isleaf flag. It merges the helpers' results into one map. The
 * descendant helpers treat longnumber as a '!'-joined path and match by prefix, and all helpers
 * after the first load are restricted to the given model.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class OrgMemberUtils {

	/**
	 * 取组织单元数据
	 * @param modelId
	 * @param selOrgs
	 * @return
	 */
	public static Map<Long, DynamicObject> getSelectOrgUnits(Long modelId, List<Object[]> selOrgs){
		Map<Long, DynamicObject> orgUnitMap = new HashMap<Long, DynamicObject>();
		// A null or zero model id, or no selections, yields an empty modifiable map rather than
		// null, and no query runs.
		if(modelId == null || modelId == 0L || selOrgs == null || selOrgs.isEmpty()){
			return orgUnitMap;
		}
		/** 根据选中组织id获取组织Do */
		Set<Long> _orgUnitIds = new HashSet<>(selOrgs.size());
		Map<Long, DynamicObject> tmpMap = new HashMap<>();
		DynamicObject orgUnit = null;
		for(Object[] selOrg : selOrgs){
			// Element 0 of each selection must be a Long member id and element 1 a String holding
			// a numeric range code, otherwise the casts or Integer.parseInt throw; the set
			// collapses repeated ids into one query value.
			_orgUnitIds.add((Long)selOrg[0]);
		}
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("id", QCP.in, _orgUnitIds));
		// Loads longnumber, level and parent along with the display fields because the range
		// helpers build their filters from them.
		DynamicObjectCollection _orgUnits = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id, name, number, longnumber, level, parent, executor, owner", builder.toArrays());
		if(_orgUnits != null && !_orgUnits.isEmpty()){
			for(DynamicObject _org : _orgUnits){
				tmpMap.put(_org.getLong("id"), _org);
			}
		}
		int rangeValue = 0;
		for(Object[] selOrg : selOrgs){
			// An id the query did not find leaves orgUnit null, and every helper returns an empty
			// map for null, so such a selection adds nothing; a range code matching no branch
			// below also adds nothing.
			orgUnit = tmpMap.get((Long)selOrg[0]);
			// putAll overwrites, so when selections overlap the later one's row wins: ONLY on X
			// stores X's full row, but a later DIRECTSUB on X's parent replaces it with a child
			// row holding only id, number, name, executor and owner.
			rangeValue = Integer.parseInt((String)selOrg[1]);
			if(RangeEnum.ONLY.getIndex() == rangeValue){
				orgUnitMap.putAll(getOnly(orgUnit));
			}else if(RangeEnum.DIRECTSUB_EXCLUDE.getIndex() == rangeValue){
				orgUnitMap.putAll(getDirectSub(modelId, orgUnit, false));
			}else if(RangeEnum.DIRECTSUB.getIndex() == rangeValue){
				orgUnitMap.putAll(getDirectSub(modelId, orgUnit, true));
			}else if(RangeEnum.ALL_EXCLUDE.getIndex() == rangeValue){
				orgUnitMap.putAll(getAllChild(modelId, orgUnit, false));
			}else if(RangeEnum.ALL.getIndex() == rangeValue){
				orgUnitMap.putAll(getAllChild(modelId, orgUnit, true));
			}else if(RangeEnum.PEERS_EXCLUDE.getIndex() == rangeValue){
				orgUnitMap.putAll(getPeers(modelId, orgUnit, false));
			}else if(RangeEnum.PEERS.getIndex() == rangeValue){
				orgUnitMap.putAll(getPeers(modelId, orgUnit, true));
			}
			else if(RangeEnum.ALL_DETAIL.getIndex() == rangeValue){
				orgUnitMap.putAll(getAllChildByDetail(modelId, orgUnit));
			}
			else if(RangeEnum.ALL_NOTDETAIL.getIndex() == rangeValue){
				orgUnitMap.putAll(getAllChildByNotDetail(modelId, orgUnit));
			}


		}
		return orgUnitMap;
	}

	/**
	 * 单个组织单元
	 * @param orgUnit
	 * @return
	 */
	private static Map<Long, DynamicObject> getOnly(DynamicObject orgUnit){
		Map<Long, DynamicObject> orgUnitMap = new HashMap<Long, DynamicObject>();
		// A missing member gives an empty map, matching the other range helpers.
		if(orgUnit == null){
			return orgUnitMap;
		}
		orgUnitMap.put(orgUnit.getLong("id"), orgUnit);
		return orgUnitMap;
	}

	/**
	 * 直属下级
	 * @param modelId
	 * @param orgUnit
	 * @param hasSelf
	 * @return
	 */
	public static  Map<Long, DynamicObject> getDirectSub(Long modelId, DynamicObject orgUnit, boolean hasSelf){
		Map<Long, DynamicObject> orgUnitMap = new HashMap<Long, DynamicObject>();
		if(orgUnit == null){
			return orgUnitMap;
		}
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", QCP.equals, modelId));
		// For a member with longnumber A!B this matches A!B!C and A!B!C!D but not a sibling A!BC,
		// because of the '!' before the wildcard; the level filter below then keeps only rows one
		// level deeper, the direct children.
		builder.add(new QFilter("longnumber", QCP.like, orgUnit.get("longnumber") + "!" + "%"));
		builder.add(new QFilter("level", QCP.equals, orgUnit.getInt("level") + 1));
		DynamicObjectCollection childs = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id, number, name, executor, owner", builder.toArrays());
		if(childs != null){
			for(DynamicObject child : childs){
				orgUnitMap.put(child.getLong("id"), child);
			}
		}
		// Child rows carry only the five queried fields, while the member itself is stored with
		// the caller's fuller row; the remove keeps the member out even if the query had returned
		// it.
		if(hasSelf){
			orgUnitMap.put(orgUnit.getLong("id"), orgUnit);
		}else{
			orgUnitMap.remove(orgUnit.getLong("id"));
		}
		return orgUnitMap;
	}

	/**
	 * 所有下级
	 * @param modelId
	 * @param orgUnit
	 * @param hasSelf
	 * @return
	 */
	public static Map<Long, DynamicObject> getAllChild(Long modelId, DynamicObject orgUnit, boolean hasSelf){
		Map<Long, DynamicObject> orgUnitMap = new HashMap<Long, DynamicObject>();
		if(orgUnit == null){
			return orgUnitMap;
		}
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", QCP.equals, modelId));
		// Without a level filter the prefix match returns descendants at every depth under the
		// member.
		builder.add(new QFilter("longnumber", QCP.like, orgUnit.get("longnumber") + "!" + "%"));
		DynamicObjectCollection childs = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id, number, name, executor, owner", builder.toArrays());
		if(childs != null){
			for(DynamicObject child : childs){
				orgUnitMap.put(child.getLong("id"), child);
			}
		}
		if(hasSelf){
			orgUnitMap.put(orgUnit.getLong("id"), orgUnit);
		}else{
			orgUnitMap.remove(orgUnit.getLong("id"));
		}
		return orgUnitMap;
	}



	/**
	 * 同级
	 * @param modelId
	 * @param orgUnit
	 * @param hasSelf
	 * @return
	 */
	public static Map<Long, DynamicObject> getPeers(Long modelId, DynamicObject orgUnit, boolean hasSelf){
		Map<Long, DynamicObject> orgUnitMap = new HashMap<Long, DynamicObject>();
		if(orgUnit == null){
			return orgUnitMap;
		}
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", QCP.equals, modelId));
		// Siblings are members of the same model with the same parent and the same level; the
		// member itself is skipped in the loop so its row only returns through hasSelf below.
		builder.add(new QFilter("parent", QCP.equals, orgUnit.getLong("parent")));
		builder.add(new QFilter("level", QCP.equals, orgUnit.getInt("level")));
		DynamicObjectCollection childs = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id, number, name, executor, owner", builder.toArrays());
		if(childs != null){
			for(DynamicObject child : childs){
				if(child.getLong("id") != orgUnit.getLong("id"))
				{
					orgUnitMap.put(child.getLong("id"), child);
				}

			}
		}
		if(hasSelf){
			orgUnitMap.put(orgUnit.getLong("id"), orgUnit);
		}else{
			orgUnitMap.remove(orgUnit.getLong("id"));
		}
		return orgUnitMap;
	}

	/**
	 * 所有叶子
	 * @param modelId
	 * @param orgUnit
	 * @return
	 */
	private static Map<Long, DynamicObject> getAllChildByDetail(Long modelId, DynamicObject orgUnit){
		Map<Long, DynamicObject> orgUnitMap = new HashMap<Long, DynamicObject>();
		if(orgUnit == null){
			return orgUnitMap;
		}
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", QCP.equals, modelId));
		builder.add(new QFilter("longnumber", QCP.like, orgUnit.get("longnumber") + "!" + "%"));
		// isleaf = 1 keeps only descendants without children; the member itself is never included
		// because the prefix needs at least one more segment, and there is no hasSelf option.
		builder.add(new QFilter("isleaf", QCP.equals, 1));
		DynamicObjectCollection childs = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id, number, name, executor, owner", builder.toArrays());
		if(childs != null){
			for(DynamicObject child : childs){
				orgUnitMap.put(child.getLong("id"), child);
			}
		}
		return orgUnitMap;
	}


	/**
	 * 所有非叶子
	 * @param modelId
	 * @param orgUnit
	 * @return
	 */
	private static Map<Long, DynamicObject> getAllChildByNotDetail(Long modelId, DynamicObject orgUnit){
		Map<Long, DynamicObject> orgUnitMap = new HashMap<Long, DynamicObject>();
		if(orgUnit == null){
			return orgUnitMap;
		}
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", QCP.equals, modelId));
		builder.add(new QFilter("longnumber", QCP.like, orgUnit.get("longnumber") + "!" + "%"));
		// isleaf = 0 keeps only descendants that have children of their own, again excluding the
		// member itself.
		builder.add(new QFilter("isleaf", QCP.equals, 0));
		DynamicObjectCollection childs = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id, number, name, executor, owner", builder.toArrays());
		if(childs != null){
			for(DynamicObject child : childs){
				orgUnitMap.put(child.getLong("id"), child);
			}
		}
		return orgUnitMap;
	}



}
