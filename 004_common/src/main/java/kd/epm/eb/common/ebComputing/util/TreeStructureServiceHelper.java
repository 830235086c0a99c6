/*
 * Reads members of tree-shaped dimensions: direct children either through a cached entity query by
 * parent or from an in-memory node cache, and a single member by number within a model. The
 * cached-node methods look the parent up by its numeric id and hand back its child list. The
 * number lookup throws a script analysis exception when nothing matches, so callers get an error
 * instead of null.
 */
package kd.epm.eb.common.ebComputing.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.ebComputing.ScriptAnalyzeException;
import kd.epm.eb.common.ebcommon.common.cache.IDNumberTreeNode;
import kd.epm.eb.common.ebcommon.common.cache.MemberReader;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.StorageTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.DataEntityUtils;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;

/**
 * 树形结构的帮助服务类
 */
public class TreeStructureServiceHelper {

	/**
	 * 获取父节点pId的子成员集合
	 * @param pId 父结点对应的ID
	 * @param select 查询的字段
	 */
	public static Map<Object, DynamicObject> getDirectChild(String entityNumber, Object pId, String select) {
		QFBuilder qf =  new QFBuilder();
		qf.add("parent", "=", pId);  //直接取子节点数据
		// For the entity dimension, rows flagged isexchangerate are kept out of the children.
		if(entityNumber.equals(DimEntityNumEnum.ENTITY.getEntityNum())){
			qf.add( new QFilter("isexchangerate", "!=", true) );
		}
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entityNumber, select, qf.toArray());
		return map;
	}

	/**
	 * 获取父节点pId的直接子节点集合，从缓存中直接获取
	 */
	public static List<IDNumberTreeNode> getDirectChild(String entityNumber, Object pId, String select, String modelNum) {
		Map<Long, IDNumberTreeNode> allNodeCache = MemberReader.getAllNodeFromCache(entityNumber, modelNum);
		// pId is converted through its string form, so both 123L and "123" find node 123; a
		// non-numeric value throws NumberFormatException.
		IDNumberTreeNode selfNode = allNodeCache.get(Long.valueOf(pId.toString()));
		List<IDNumberTreeNode> children = selfNode.getChildren();
		// A node with no children gives a new empty list rather than null.
		return children==null ? new ArrayList<IDNumberTreeNode>(0) : children;
	}

	/**
	 * 获取科目父节点pId的直接子节点集合，从缓存中直接获取
	 */
	public static List<IDNumberTreeNode> getAccountDirectChild(Object pId, String modelNum, String fy, String period) {
		Map<Long, IDNumberTreeNode> allNodeCache = MemberReader.getAccountAllNodeFromCache(modelNum, fy, period);
		// Same string-to-Long conversion as above, but the node comes from the account tree cached
		// for the given model, fiscal year and period.
		IDNumberTreeNode selfNode = allNodeCache.get(Long.valueOf(pId.toString()));
		List<IDNumberTreeNode> children = selfNode.getChildren();
		return children==null ? new ArrayList<IDNumberTreeNode>(0) : children;
	}

	/**
	 * 根据成员的number获取该成员的对象
	 */
	public static DynamicObject getSelfByNumber(String entityNum, String memberNumber, String modelNumber, String select) {
		QFilter fibase = new QFilter("number", "=", memberNumber);
		fibase.and(new QFilter("model.number", "=", modelNumber));

		// Shared-storage copies are excluded so the number resolves to the base member.
		if (DataEntityUtils.isIncludeShareField(entityNum)) {
			fibase.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
		}

		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entityNum, select, fibase.toArray());
		if (map.isEmpty()) {
			throw new ScriptAnalyzeException(ResManager.loadResFormat("%1中找不到成员: %2，请确认该维度或维度成员是否存在。", "TreeStructureServiceHelper_0", "epm-eb-common", new Object[]{entityNum,memberNumber}));
		}
		// If several rows match, the first one the map's iterator yields is returned.
		return map.values().iterator().next();
	}
}
