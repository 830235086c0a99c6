/*
 * Answers tree questions about dimension members (direct child, descendant, sibling, self) and
 * lists the members in each such relation, in two styles. The structural style reads the cached
 * id-to-node map from getAllNode and walks IDNumberTreeNode links. The custom style starts from a
 * property value in eb_definedpropertyvalue, reads the member field name stored in
 * propertyid.propertyn, and queries the member entity for rows whose field holds the chosen value
 * ids. ThreadCache keeps per-thread results for the entity tree ids, the member trees built by
 * getAllMember, and base-member lookups, so repeat calls on one thread skip the loads.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.SystemSeparatorChar;
import kd.epm.eb.common.ebcommon.common.cache.IDNumberTreeNode;
import kd.epm.eb.common.ebcommon.common.cache.MemberReader;
import kd.epm.eb.common.ebcommon.common.enums.DetailTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.ebBusiness.model.SimpleItem;

/**
 * Static-only helper; the only state shared between calls is what ThreadCache holds under the keys
 * built in getDimTypesEnumIdList, getAllMember and the base-member methods.
 */
public class TreeStructureServiceHelper {

	//树型结构长编码，分隔符
	public static final char LONGNUMBER_DELIMITER = SystemSeparatorChar.LONGNUMBER_SEPARAROT;

	//成员树模型
    public static final String TREE_MODEL="treemodel|";

    /**
     * Collects the ids of epm_entitymembertree rows whose number equals the ENTITY type number and
     * caches the set per thread under the DimTypesEnum class name. An empty result is cached as an
     * empty set, so it is not reloaded. Callers get the cached instance itself, so changing it
     * changes what later calls on the thread see.
     */
    public static Set<Long> getDimTypesEnumIdList() {
		Set<Long> dimTypesEnumCacheList = ThreadCache.get(DimTypesEnum.class.getName());
		if (dimTypesEnumCacheList == null) {
			dimTypesEnumCacheList = new HashSet<>(16);
			QFilter filter = new QFilter("number", "=", DimTypesEnum.ENTITY.getNumber());
			for (DynamicObject dyn : BusinessDataServiceHelper
					.loadFromCache("epm_entitymembertree", "id", filter.toArray()).values()) {
				dimTypesEnumCacheList.add((Long) dyn.getPkValue());
			}
			ThreadCache.put(DimTypesEnum.class.getName(), dimTypesEnumCacheList);
		}
		return dimTypesEnumCacheList;
	}
    
	/**
	 * Only the TEMPLATEDIS type can yield true, and for any other type the set is never loaded.
	 * The set holds Long values, so entityId must be a Long: an Integer 5 never equals a Long 5.
	 */
	public static boolean isRootEntityNodeId(Object entityId, DetailTypeEnum type) {
		return DetailTypeEnum.TEMPLATEDIS == type ? getDimTypesEnumIdList().contains(entityId) : false;
	}
	
	//是否是直接子节点，编码方式
    public static boolean isDirectChild(String entityNum, Object pId, Object id,Object modelId) {
    	// Only one level is checked: id must be among pNode's direct children, so a grandchild
    	// gives false. The map is keyed by Long, so pId must be a Long for the lookup to hit.
    	Map<Long, IDNumberTreeNode> nodes = getAllNode(entityNum,modelId);
        IDNumberTreeNode pNode = nodes.get(pId);
        // Returns false if pId has no node in the tree.
        return pNode != null && getIds(pNode.getChildren()).contains(id);
    }
    //是否是直接子节点，自定义方式
    public static boolean isDirectChildByCustom(String mEntityNum, Object mId,Object cusPropId) {
    	// The property-value tree is always read with model 0 here, whatever model the member
    	// belongs to.
    	Map<Long, IDNumberTreeNode> nodes = getAllNode("eb_definedpropertyvalue",0);
    	IDNumberTreeNode node = nodes.get(cusPropId);
    	if(node==null) {
    		return false;
    	}
    	List<IDNumberTreeNode> props = node.getChildren();
    	if(props.isEmpty()) {//属性下无节点，返回false
    		return false;
    	}
    	// The property value row names the member field that stores this property. Example: value
    	// 100 with direct children 101 and 102 and field name prop1 becomes exists(mEntityNum,
    	// prop1 in (101,102) and id in mId).
    	DynamicObject cusPropDyna =  QueryServiceHelper.queryOne("eb_definedpropertyvalue", "propertyid.propertyn", new QFilter[] {new QFilter("id","=",cusPropId)});
    	return cusPropDyna!=null && QueryServiceHelper.exists(mEntityNum, new QFilter[] {new QFilter(cusPropDyna.getString("propertyid.propertyn"),"in" ,getIds(props).toArray()),new QFilter("id" ,"in",mId)});
    }    
    //是否是分配子节点，编码方式
    public static boolean isChildByAssign(String entityNum, Object mId, Object pId, Object modelId,boolean isOnlyLeaf) {
    	Map<Long, IDNumberTreeNode> nodes = getAllNode(entityNum,modelId);
    	IDNumberTreeNode mNode = nodes.get(mId);
    	if(mNode != null){
    		// True needs both conditions: pId is reached through closest, and the member's leaf
    		// flag equals isOnlyLeaf. So with isOnlyLeaf false, a leaf member gives false.
    		IDNumberTreeNode node = mNode.closest(pId);
    		return node != null && mNode.isLeaf() == isOnlyLeaf;
    	}
    	return false;
        
    }
    //是否是分配子节点，自定义方式
    public static boolean isAssignChildByCustom(String mEntityNum, Object mId,Object cusPropId,boolean isOnlyLeaf) {
    	Map<Long, IDNumberTreeNode> nodes = getAllNode("eb_definedpropertyvalue",0);
    	IDNumberTreeNode node = nodes.get(cusPropId);
    	if(node==null) {
    		return false;
    	}
    	// Takes the value plus all of its descendants. The member must then match by exact id and
    	// have isleaf equal to isOnlyLeaf.
    	Set<Long> propIds = getIds(node.getAllChildren());
    	propIds.add(node.getId());

    	DynamicObject cusPropDyna =  QueryServiceHelper.queryOne("eb_definedpropertyvalue", "propertyid.propertyn", new QFilter[] {new QFilter("id","=",cusPropId)});
    	return cusPropDyna!=null && QueryServiceHelper.exists(mEntityNum, new QFilter[] {new QFilter(cusPropDyna.getString("propertyid.propertyn"),"in" ,propIds.toArray()),new QFilter("id" ,"=",mId),new QFilter("isleaf", "=", isOnlyLeaf)});
    }    
    //是否是兄弟节点，自定义方式
    public static boolean isBrotherByCustom(String mEntityNum, Object mId,Object cusPropId) {
    	Map<Long, IDNumberTreeNode> nodes = getAllNode("eb_definedpropertyvalue",0);
    	IDNumberTreeNode node = nodes.get(cusPropId);
    	if(node==null) {
    		return false;
    	}
    	// Uses the sibling values only, not the value itself, and returns false when the value has
    	// no siblings.
    	Set<Long> propIds = getIds(node.getBrother());
    	if(propIds.isEmpty()) {
    		return false;
    	}
    	DynamicObject cusPropDyna =  QueryServiceHelper.queryOne("eb_definedpropertyvalue", "parentid,propertyid.propertyn", new QFilter[] {new QFilter("id","=",cusPropId)});
    	return cusPropDyna!=null  && QueryServiceHelper.exists(mEntityNum, new QFilter[] {new QFilter(cusPropDyna.getString("propertyid.propertyn"),"in" ,propIds.toArray()),new QFilter("id" ,"in",mId)});
    
    }
    
    /**
     * Reads the cached tree and returns an id/number pair for each direct child. It returns an
     * empty list when pId is not in the tree.
     */
    public static List<SimpleItem> getDirectChild(String entityNum, Object pId,Object modelId) {
    	Map<Long, IDNumberTreeNode> nodes = getAllNode(entityNum,modelId);
    	List<SimpleItem> s = new ArrayList<>();
    	if (nodes.get(pId) == null) {
			return s;
		}
    	nodes.get(pId).getChildren().forEach(e -> s.add(SimpleItem.newOne(e.getId(), e.getNumber())));
    	return s;
    }
    /**
     * This overload is chosen when the third argument is a String. It queries the database rather
     * than the cached tree. For the entity tree, it keeps only rows with isexchangerate = 0.
     */
    public static DynamicObjectCollection getDirectChild(String entityNum, Object pId,String select) {
    	QFBuilder qf = new QFBuilder();
    	qf.add("parent", "=", pId);
    	if("epm_entitymembertree".equals(entityNum)){
    		qf.add("isexchangerate", "=", 0);
    	}
    	DynamicObjectCollection result  = QueryServiceHelper.query(entityNum, select, qf.toArray());
    	return result;
    }
    
    public static DynamicObject getSelfById(String entityNum, Long id,String select) {
    	return BusinessDataServiceHelper.loadSingleFromCache(id, entityNum,select);
    }
    
    /**
     * Direct child values come from a parentid query, not from the cached tree. The value itself
     * is added only when isIncludeSelf is set. If the value row is missing, the list is empty even
     * when child values exist.
     */
    public static List<SimpleItem> getDirectChildByCustom(String mEntityNum, Object cusPropId, boolean isIncludeSelf) {
    	List<SimpleItem> s = new ArrayList<>();
    	DynamicObject cusPropDyna =  QueryServiceHelper.queryOne( "eb_definedpropertyvalue", "propertyid.propertyn", new QFilter[] {new QFilter("id","=",cusPropId)});
   		DynamicObjectCollection children = QueryServiceHelper.query("eb_definedpropertyvalue", "id", new QFilter[] {new QFilter("parentid","=",cusPropId)});
   		List<Object> propIds = new ArrayList<>();
   		children.forEach(e -> propIds.add(e.get("id")));
   		if (isIncludeSelf) {
   			propIds.add(cusPropId);
		}
		if (!propIds.isEmpty() && cusPropDyna != null) {
	   		DynamicObjectCollection result  = QueryServiceHelper.query(mEntityNum, "id,number", new QFilter[] {new QFilter(cusPropDyna.getString("propertyid.propertyn"),"in",propIds.toArray())});
	   		result.forEach(e -> s.add(SimpleItem.newOne(e.get("id"),e.getString("number"))));
		}
   		return s;
    }
    //是否为节点的子（孙子也算），编码方式
    public static boolean isChild(String entityNum, Object pid,Object id,Object modelId) {
    	Map<Long, IDNumberTreeNode> nodes = getAllNode(entityNum,modelId);
    	IDNumberTreeNode node = nodes.get(id);
        return node != null && isChild(nodes,pid,node);
    }
    
    private static boolean isChild(Map<Long, IDNumberTreeNode> nodes, Object pid, IDNumberTreeNode checkNode) {
        IDNumberTreeNode parent = nodes.get(pid);
        // Nodes are compared by number, not by id, and the search recurses into each child.
        // Example: tree A > B > C checking C: B's number differs from C's, so it recurses into B,
        // where child C matches.
        return parent != null && parent.getChildren().stream().anyMatch(c -> c.getNumber().equals(checkNode.getNumber()) || isChild(nodes, c.getId(), checkNode ));
    }
    
    /**
     * Returns all descendants from getAllChildren(), as id/number pairs.
     */
    public static List<SimpleItem> getChild(String entityNum, Long pId,Object modelId) {
    	Map<Long, IDNumberTreeNode> nodes = getAllNode(entityNum,modelId);
    	IDNumberTreeNode node = nodes.get(pId);
    	List<SimpleItem> s = new ArrayList<>();
    	if(node != null){
    		node.getAllChildren().forEach(e -> s.add(SimpleItem.newOne(e.getId(), e.getNumber())));
    	}
    	return s;
		
    }
    
    /**
     * Passes 2 to getAllChildren, the same argument getChildByAssign uses when isOnlyLeaf is true.
     */
    public static List<SimpleItem> getLeafChildren(String entityNum, Long pId,Object modelId) {
    	Map<Long, IDNumberTreeNode> nodes = getAllNode(entityNum,modelId);
    	IDNumberTreeNode node = nodes.get(pId);
    	List<SimpleItem> s = new ArrayList<>();
    	if(node != null){
    		node.getAllChildren(2).forEach(e -> s.add(SimpleItem.newOne(e.getId(), e.getNumber())));
    	}
    	return s;	
    }
    
    /**
     * Unlike isAssignChildByCustom, the value itself is not added. A value with no descendants
     * gives false before any query runs.
     */
    public static boolean isChildByCustom(String mEntityNum, Object mId, Object cusPropId, Object modelId) {
    	Map<Long, IDNumberTreeNode> nodes = getAllNode("eb_definedpropertyvalue",0);
    	IDNumberTreeNode node = nodes.get(cusPropId);
    	if(node==null) {
    		return false;
    	}
    	Set<Long> propIds = getIds(node.getAllChildren());
    	if(propIds.isEmpty()) {
    		return false;
    	}
    	DynamicObject cusPropDyna =  QueryServiceHelper.queryOne( "eb_definedpropertyvalue", "propertyid.propertyn", new QFilter[] {new QFilter("id","=",cusPropId)});
    	return cusPropDyna!=null && QueryServiceHelper.exists(mEntityNum, new QFilter[] {new QFilter(cusPropDyna.getString("propertyid.propertyn"),"in" ,propIds.toArray()),new QFilter("id" ,"in",mId)});
    }
    

    //按范围取值，自定义方式
    public static List<SimpleItem> getChildByCustom(String mEntityNum, Object cusPropId, String cusPropLongNum, boolean isIncludeSelf) {
    	// The value itself is added first and only when isIncludeSelf is set. Descendants are
    	// found by long number rather than through the cached tree.
    	List<SimpleItem> s = new ArrayList<>();
    	List<Object> propIds = new ArrayList<>();
    	if(isIncludeSelf) {
    		propIds.add(cusPropId);
    	}
    	
    	DynamicObject cusPropDyna =  QueryServiceHelper.queryOne( "eb_definedpropertyvalue", "propertyid.propertyn,dimension", new QFilter[] {new QFilter("id","=",cusPropId)});
    	if(cusPropDyna==null) {
    		return s;
    	}
    	String dimId = cusPropDyna.getString("dimension");
    	// The prefix cusPropLongNum plus '!' matches deeper levels only. Example: "A!B" gives
    	// "A!B!%", which matches "A!B!C" and "A!B!C!D" but not "A!B" or "A!BX". The caller must
    	// pass the long number that belongs to cusPropId, because nothing here derives it. The
    	// dimension filter keeps values of other dimensions that share the prefix out of the
    	// result.
    	DynamicObjectCollection children = QueryServiceHelper.query("eb_definedpropertyvalue", "id", new QFilter[] {new QFilter("longnumber","like",cusPropLongNum + '!' + "%"),new QFilter("dimension", "=", dimId)});
   		children.forEach(e -> propIds.add(e.get("id")));
		if (!propIds.isEmpty()) {
	   		    DynamicObjectCollection result  = QueryServiceHelper.query(mEntityNum, "id,number", new QFilter[] {new QFilter(cusPropDyna.getString("propertyid.propertyn"),"in",propIds.toArray())});
	   		    result.forEach(e -> s.add(SimpleItem.newOne(e.get("id"),e.getString("number"))));
		}
   		return s;
    }
        
    //是否是兄弟节点，编码方式
    public static boolean isBrother(String entityNum, Object id, Object pId,Object modelId) {
    	Map<Long, IDNumberTreeNode> nodes = getAllNode(entityNum,modelId);
    	IDNumberTreeNode node = nodes.get(id);
    	if(node!=null) {
    		return getIds(node.getBrother()).contains(pId);
    	}else {
    		return false;
    	}
    	
    }
    
    //获取兄弟节点，编码方式
    public static List<SimpleItem> getBrother(String entityNum, Long pId,Object modelId) {
    	Map<Long, IDNumberTreeNode> nodes = getAllNode(entityNum,modelId);
    	List<SimpleItem> s = new ArrayList<>();
    	IDNumberTreeNode node = nodes.get(pId);
    	if(node!=null) {
    		node.getBrother().forEach(e -> s.add(SimpleItem.newOne(e.getId(), e.getNumber())));
    	}
	
    	return s;
    }
    
    //按范围取值，编码方式
    public static List<SimpleItem> getChildByAssign(String entityNum, Long pId,Object modelId,boolean isOnlyLeaf) {
    	Map<Long, IDNumberTreeNode> nodes = getAllNode(entityNum,modelId);
    	List<SimpleItem> s = new ArrayList<>();
    	IDNumberTreeNode node = nodes.get(pId);
    	if(node != null) {
        	node.getAllChildren(isOnlyLeaf ? 2 : 1).forEach(e -> s.add(SimpleItem.newOne(e.getId(), e.getNumber())));
    	}
    	return s;
		
    }
    
    //按范围取值，自定义方式
    public static List<SimpleItem> getAssignChildByCustom(String mEntityNum, Object cusPropId, String cusPropLongNum, boolean isOnlyLeaf) {
    	List<SimpleItem> s = new ArrayList<>();
    	List<Object> propIds = new ArrayList<>();
    	  	
    	DynamicObject cusPropDyna =  QueryServiceHelper.queryOne( "eb_definedpropertyvalue", "propertyid.propertyn,dimension", new QFilter[] {new QFilter("id","=",cusPropId)});
    	if(cusPropDyna==null) {
    		return s;
    	}
    	String dimId = cusPropDyna.getString("dimension");
   		// The or-clause adds the value's own long number, so the value itself is always included.
   		// Matching members must also have isleaf equal to isOnlyLeaf.
   		DynamicObjectCollection children = QueryServiceHelper.query("eb_definedpropertyvalue", "id", new QFilter[] {new QFilter("longnumber","like",cusPropLongNum + '!' + "%").or(new QFilter("longnumber","=",cusPropLongNum)),new QFilter("dimension", "=", dimId)});
   		children.forEach(e -> propIds.add(e.get("id")));
		if (!propIds.isEmpty()) {
	   		    DynamicObjectCollection result  = QueryServiceHelper.query(mEntityNum, "id,number", new QFilter[] {new QFilter(cusPropDyna.getString("propertyid.propertyn"),"in",propIds.toArray()),new QFilter("isleaf", "=", isOnlyLeaf) });
	   		    result.forEach(e -> s.add(SimpleItem.newOne(e.get("id"),e.getString("number"))));
		}
   		return s;
    }
    
    //按范围取值，自定义方式
    public static List<SimpleItem> getBrotherByCustom(String mEntityNum, Object cusPropId, boolean isIncludeSelf) {
    	List<SimpleItem> s = new ArrayList<>();  	
     	// Siblings are all values that share this value's parentid, so the value itself is among
     	// them until it is removed below.
     	DynamicObject cusPropDyna =  QueryServiceHelper.queryOne( "eb_definedpropertyvalue", "parentid,propertyid.propertyn", new QFilter[] {new QFilter("id","=",cusPropId)});
    	if(cusPropDyna==null) {
    		return s;
    	}
   		DynamicObjectCollection brothers = QueryServiceHelper.query("eb_definedpropertyvalue", "id", new QFilter[] {new QFilter("parentid","=",cusPropDyna.get("parentid"))});
   		List<Object> propIds = new ArrayList<>();
   		brothers.forEach(e -> propIds.add(e.get("id")));
   		if(!isIncludeSelf) {
   			// List.remove(Object) matches by equals, so cusPropId must be the same boxed type as
   			// the queried ids to be dropped.
   			propIds.remove(cusPropId);
   		}
		if (!propIds.isEmpty()) {
	   		    DynamicObjectCollection result  = QueryServiceHelper.query(mEntityNum, "id,number", new QFilter[] {new QFilter(cusPropDyna.getString("propertyid.propertyn"),"in",propIds.toArray())});
	   		    result.forEach(e -> s.add(SimpleItem.newOne(e.get("id"),e.getString("number"))));
		}
   		return s;
    }    
    
    //按范围取值，自定义方式
    public static boolean isSelfByCustom(String mEntityNum, Object mId, Object cusPropId) {
     	// Matches only members whose property field equals cusPropId exactly; descendants of the
     	// value do not count.
     	DynamicObject cusPropDyna =  QueryServiceHelper.queryOne( "eb_definedpropertyvalue", "propertyid.propertyn", new QFilter[] {new QFilter("id","=",cusPropId)});
    	return cusPropDyna!=null && QueryServiceHelper.exists(mEntityNum, new QFilter[] {new QFilter(cusPropDyna.getString("propertyid.propertyn"),"=" ,cusPropId),new QFilter("id" ,"=",mId)});
    }
    
    //按范围取值，自定义方式
    public static List<SimpleItem> getSelfByCustom(String mEntityNum, Object cusPropId) {
    	List<SimpleItem> s = new ArrayList<>();  	
     	// The query is capped at one row and runs in try-with-resources so the DataSet is closed.
     	// When no value row exists, the list stays empty.
     	try(DataSet ds = QueryServiceHelper.queryDataSet("getSelfByCustom", "eb_definedpropertyvalue", "propertyid.propertyn", new QFilter[] {new QFilter("id","=",cusPropId)}, null,1)){
     		if (ds.hasNext()) {
     			Row row = ds.next();
     			DynamicObjectCollection result  = QueryServiceHelper.query(mEntityNum, "id,number", new QFilter[] {new QFilter(row.getString("propertyid.propertyn"),"=",cusPropId)});
    	   		result.forEach(e -> s.add(SimpleItem.newOne(e.get("id"),e.getString("number"))));
			}
		}
    	return s;
    }    
    
    public static String getLongNumber(String entityNum, String number,Object modelId) {
    	// Looks up by number within the given model and throws KDBizException, naming the
    	// dimension and the number, when no member matches.
    	DynamicObject baseMember = MemberServiceHelper.getBaseMember(entityNum, "longnumber", new QFilter("number","=",number).and(new QFilter("model","=", modelId)) );
    	if(baseMember == null) {
    		throw new KDBizException(ResManager.loadResFormat("维度%1中不存在编码为%2的成员", "TreeStructureServiceHelper_0", "epm-eb-spread", DimEntityNumEnum.getNumberByEntieyNum(entityNum),number));
    	}
    	return baseMember.getString("longnumber");
    }
    
    public static String getLongNumber(String entityNum, Long id) {
    	// Reads from the member cache by id and uses the same message key on a miss, with the id
    	// put where the number would go.
    	DynamicObject baseMember = MemberServiceHelper.queryMemberFromCache(entityNum, "longnumber", id);
    	if(baseMember == null) {
    		throw new KDBizException(ResManager.loadResFormat("维度%1中不存在编码为%2的成员", "TreeStructureServiceHelper_0", "epm-eb-spread", DimEntityNumEnum.getNumberByEntieyNum(entityNum),id));
    	}
    	return baseMember.getString("longnumber");
    }
    
    public static Map<Long, IDNumberTreeNode> getAllNode(String entityname,Object modelid) {
    	// Every structural-style method above reaches the tree through this call. The returned map
    	// is keyed by Long member id.
    	return MemberReader.getAllNodeFromCache(entityname, modelid);
    }
    
    
    /**
     * 获取成员缓存树，仅适用于数据量少的维度，如果是个性化的，可以自定义属性
     * @param entityname 维度标识
     * @param modelid 模型ID，自定义属性值不按模型过滤
     * @param function 选择的属性，仅针对个性化属性
     */
    public static Map<Long, MemberTreeNode> getAllMember(String entityname,Object modelid,Pair<Supplier<String>,Function<DynamicObject,Map<String,Object>>> function) {
    	// The key includes the extra select string from p1, so each field selection is cached
    	// separately. p1 is called again below and must return the same string both times. Its
    	// text is put directly before "id, ...", so a non-empty value needs its own trailing
    	// separator. Example: "color, " gives "color, id, number, name, copyfrom.id, parent".
    	String key = "membertree|"+entityname+"|"+modelid+"|"+function.p1.get();
    	Map<Long, MemberTreeNode> nodes = ThreadCache.get(key);
    	if(nodes!=null){
    	    return nodes;
        }
        //自定义读取
        QFilter qf = null;
        // Property values are not filtered by model; every other entity is filtered on model.id.
        boolean isCust = "eb_definedpropertyvalue".equals(entityname);
        if(!isCust){
            qf = new QFilter("model.id", "=", modelid);
        }
        //汇率，版本，过滤汇率
        if("epm_entitymembertree".equals(entityname)){
            QFilter rfilter = new QFilter("isexchangerate", "=", 0);
            qf = qf == null ? rfilter : qf.and(rfilter);
        }else if("epm_versionmembertree".equals(entityname)){
            QFilter rfilter = new QFilter("isactual", "!=", "1");
            qf = qf == null ? rfilter : qf.and(rfilter);
        }
        // The parent column name differs by entity, and it is read back below as parent + "_id":
        // "parent_id" or "parentid_id".
        String parent = isCust?"parentid":"parent";
        Map<Object,DynamicObject> dcs = BusinessDataServiceHelper.loadFromCache(entityname, function.p1.get()+"id, number, name, copyfrom.id, "+parent,qf==null?null:qf.toArray(),null);

        nodes = new HashMap<>(16);
        // Every node is created first, so the linking pass can find any parent no matter what
        // order the map iterates in.
        for (Map.Entry<Object,DynamicObject> entry : dcs.entrySet()) {
            MemberTreeNode node = new MemberTreeNode(entry.getValue().getLong("id"),
                    entry.getValue().getString("number"),
                    entry.getValue().getString("name"),entry.getValue().getLong("copyfrom.id"));
            node.setData(function.p2.apply(entry.getValue()));
            nodes.put((Long)entry.getKey(),node);
        }
        //父子关系
        for (DynamicObject obj : dcs.values()){
            MemberTreeNode node = nodes.get(obj.getLong("id"));
            MemberTreeNode pNode = nodes.get(obj.getLong(parent+"_id"));
            // A row whose parent was not loaded, such as a root or a filtered-out parent, stays
            // unlinked and acts as a root.
            if(pNode !=null){
                node.setParent(pNode);
                pNode.addChild(node);
            }
        }
        // The cached map and its nodes are shared with every later caller on this thread that uses
        // the same key.
        ThreadCache.put(key, nodes);
        return nodes;
    }
    
	/**
	 * A null list gives an empty set. Duplicate ids collapse into one.
	 */
	public static Set<Long> getIds(List<IDNumberTreeNode> nodes) {
		Set<Long> ids = new HashSet<>();
		if (nodes != null) {
			for (IDNumberTreeNode node : nodes) {
				ids.add(node.getId());
			}
		}
		return ids;
	}
	
	public static Set<String> getNumbers(List<IDNumberTreeNode> nodes) {
		Set<String> numbers = new HashSet<>();
		if(nodes != null){
			for(IDNumberTreeNode node : nodes){
				numbers.add(node.getNumber());
			}
		}
		return numbers;
	}

	/**
	 * Uses the copy-source id when copyfromId is non-zero, else the node's own id. Example: node 5
	 * copied from 3 gives 3, and node 7 with copyfromId 0 gives 7.
	 */
	public static Set<Long> getStorageIds(List<IDNumberTreeNode> nodes) {
		Set<Long> ids = new HashSet<>();
		if (nodes != null) {
			for (IDNumberTreeNode node : nodes) {
				if(node.getCopyfromId() != 0){
					ids.add(node.getCopyfromId());
				}else{
					ids.add(node.getId());
				}
			}
		}
		return ids;
	}
	
	//按范围取值，自定义方式
    public static QFilter getFilterByCustomScope(RangeEnum range, Object cusPropId, Object modelId)
    {
		// Unlike the other custom-style methods, this one reads the property-value tree with the
		// caller's modelId rather than 0.
		Map<Long, IDNumberTreeNode> nodes = getAllNode("eb_definedpropertyvalue",modelId);
		DynamicObject cusPropDyna =  QueryServiceHelper.queryOne("eb_definedpropertyvalue", "parentid,propertyid.propertyn", new QFilter[] {new QFilter("id","=",cusPropId)});
		Set<Object> ids = new HashSet<>();
		IDNumberTreeNode node = nodes.get(cusPropId);
		QFilter qf;
		// Each case builds the value-id set for one range. Cases that add cusPropId add it even
		// when the node is missing, so a filter on the value itself still results. VALUE_40,
		// VALUE_50, VALUE_90 and VALUE_110 pass 0, 0, 2 and 1 to getAllChildren. Any other range
		// throws.
		switch(range)
		{
			case VALUE_10:
				ids.add(cusPropId);
				break;
			case VALUE_20:
				if(node != null){
					ids.addAll(node.getChildrenIds());
				}
				break;
			case VALUE_30:
				if (node != null) {
					ids.addAll(node.getChildrenIds());
				}
				ids.add(cusPropId);
				break;
			case VALUE_40:
				if (node != null) {
					ids.addAll(Lists.transform(node.getAllChildren(0), IDNumberTreeNode::getId));
				}
				break;
			case VALUE_50:
				if (node != null) {
					ids.addAll(Lists.transform(node.getAllChildren(0), IDNumberTreeNode::getId));
				}
				ids.add(cusPropId);
				break;
			case VALUE_60:
				if(node != null){
					ids.addAll(Lists.transform(node.getBrother(), IDNumberTreeNode::getId));
				}
				break;
			case VALUE_70:
				if(node != null){
					ids.addAll(Lists.transform(node.getBrother(), IDNumberTreeNode::getId));
				}
				ids.add(cusPropId);
				break;
			case VALUE_90:
				if(node != null){
					ids.addAll(Lists.transform(node.getAllChildren(2), IDNumberTreeNode::getId));
				}
				break;
			case VALUE_110:
				if(node != null){
					ids.addAll(Lists.transform(node.getAllChildren(1), IDNumberTreeNode::getId));
				}
				break;
			default:
				throw new KDBizException(ResManager.loadResFormat("不支持的范围枚举{%1}", "TreeStructureServiceHelper_1", "epm-eb-spread", range));
		}
		// With no ids or no value row, the filter becomes the condition 1 = 2, which cannot hold.
		// It then matches no members instead of leaving the query unfiltered.
		if (!ids.isEmpty() &&  cusPropDyna != null) {
			qf = new QFilter(cusPropDyna.getString("propertyid.propertyn"), "in", ids.toArray());
		}else{
			qf= new QFilter("1","=",2);
		}
		return qf;
	}
	
    @SuppressWarnings("unchecked")
    public static long getEntityBaseMemberId(long id){
        // Maps a shared-member id to the memberid of its eb_dimsharemember row, or returns the id
        // itself when there is no such row. The result is cached per thread under "base_" + id.
        return ThreadCache.get("base_" + id, ()->{
            DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache(id, "eb_dimsharemember","id,memberid");
            if(dyna == null) {
                return id;
            }
            return dyna.getLong("memberid");
        });
    }
  
    @SuppressWarnings("unchecked")
    public static Map<Long, Long> getEntityBaseMemberIds(Collection<Long> ids){
        // The key uses the collection's string form, such as "base_[1, 2]". The same ids in
        // another order make a new cache entry, and the key never clashes with a single-id key
        // like "base_5". Each requested id maps to its memberid, or to itself when no share row is
        // found.
        return ThreadCache.get("base_" + ids, ()->{
            Map<Long, Long> map = new HashMap<>();
            Map<Object,DynamicObject> shareMemb = BusinessDataServiceHelper.loadFromCache(ids.toArray(),"eb_dimsharemember");
            for(Long id : ids){
            	DynamicObject m = shareMemb.get(id);
                if(m != null){
                    map.put(id, m.getLong("memberid"));
                }else{
                    map.put(id,id);
                }
            }
            return map;
        });
    }
}
