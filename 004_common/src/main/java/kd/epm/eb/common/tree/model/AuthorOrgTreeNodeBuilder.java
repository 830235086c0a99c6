/*
 * Builds organization trees from org-structure rows and marks the nodes the current user holds
 * permission on. Rows come from getAuthorOrgDyna or getAuthorOrgDynaexcute, or from the caller.
 * transDynaToTreeNode groups them by parent id and attaches them depth-first under a
 * caller-supplied root, and the id set from getRightOrgMap sets each node's hasRight flag.
 * getAuthorOrgTreeNode then removes leaves without permission, along with any ancestors left as
 * unpermitted leaves. getMinDynamicObject separately reduces a row set to its topmost rows by
 * level and longnumber prefix.
 */
package kd.epm.eb.common.tree.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 树节点器
 */
public class AuthorOrgTreeNodeBuilder {
	
	/**
	 * Separator between longnumber segments; appending it to an org's longnumber makes the
	 * like-filter match only that org's descendants.
	 */
	private static final String systemSeparator = "!";


	/**
	 * Builds the tree from rows the caller already loaded and flags permitted nodes, but removes
	 * nothing; returns the first node attached under root, or null when none attach.
	 */
	public static AuthorOrgTreeNode getAuthorOrgTreeNodeexcutebrance(
			AuthorOrgTreeNode root, IFormView view, String entityNum,
			List<String> permItems, DynamicObjectCollection authorOrg) {
		Map<Long, Long> rightids = AuthorOrgTreeNodeBuilder.getRightOrgMap(view, entityNum,
				permItems);

		root = AuthorOrgTreeNodeBuilder.transDynaToTreeNode(authorOrg, root, rightids);
		if (root == null) {
			return null;
		}
		return root;
	}

	/**
	 * Loads orgid's subtree, or every enabled org when orgid is 0, and builds it under root. It
	 * then removes unpermitted leaves and each parent that becomes an unpermitted leaf, up the
	 * chain.
	 */
	public static AuthorOrgTreeNode getAuthorOrgTreeNode(AuthorOrgTreeNode root, Map<Long, Long> rightids, Long orgid){
		 
		DynamicObjectCollection authorOrg = getAuthorOrgDyna(orgid);
		
		root = AuthorOrgTreeNodeBuilder.transDynaToTreeNode(authorOrg, root, rightids);
		if(root == null){
			return null;
		}
		Set<AuthorOrgTreeNode> leafnodes = new HashSet<>();
		
		getLeafNodes(root, leafnodes);
		// Leaves are collected first and removed afterwards, so the tree is not changed while
		// getLeafNodes walks it.
		checkAuthorOrgWithRight(leafnodes);
		return root;
	}

	/**
	 * Unites the org ids the current user may access in this app and entity, across every
	 * permission item. The map serves as a set, with each key mapped to itself, so duplicates
	 * across items collapse; an empty permItems gives an empty map.
	 */
	public static Map<Long, Long> getRightOrgMap(IFormView view,
			String entityNum, List<String> permItems) {
		
		String appId = AppMetadataCache.getAppInfo(view.getFormShowParameter().getAppId()).getId();
		
		Map<Long, Long> rightids = new HashMap<>();
		for (String permItemId : permItems) {
			List<Long> ids = PermissionServiceHelper.getAllPermissionOrgs(
			        UserUtils.getUserId(), appId, entityNum, permItemId);
			for(Long idd : ids){
				rightids.put(idd, idd);
			}
			
		}
		
		return rightids;
	}
	private static DynamicObjectCollection getAuthorOrgDyna(Long orgid) {
		String selectFields = "org.id as id,org.number as number,org.name as name,parent,longnumber,isleaf";
		
		 // The login org's own row is read first; if it is absent, a business error is raised
		 // instead of building a tree.
		 if(orgid != 0){
			 QFilter orgidqfilter = new QFilter("org.id", "=", orgid);
			 DynamicObject orgdyn = QueryServiceHelper.queryOne("bos_org_structure", selectFields,  new QFilter[] { orgidqfilter } );
			 if(orgdyn == null){
				 throw new KDBizException(ResManager.loadKDString("用户登录组织已经不存在。", "AuthorOrgTreeNodeBuilder_0", "epm-eb-business",
								new Object[0]));
			 }
			 // The pattern "<longnumber>!%" matches only descendants: with longnumber 01 it
			 // matches 01!02 but neither 01 itself nor 012.
			 QFilter longnumberqfilter = new QFilter("longnumber", "like", orgdyn.getString("longnumber") + systemSeparator + "%");
			 QFilter viewqfilter = new QFilter("view", "=", Integer.valueOf("1"));
			 
			 DynamicObjectCollection dynamicObject = QueryServiceHelper.query("bos_org_structure", selectFields, new QFilter[]{ longnumberqfilter, viewqfilter} );
			 // The org's own row is added after its descendants because the prefix filter excludes
			 // it.
			 dynamicObject.add(orgdyn);
			 
			 return dynamicObject;
		 }else{
			 // With orgid 0, every enabled org in view 1 is loaded ("01" parses to 1).
			 QFilter viewqfilter = new QFilter("view", "=", Integer.valueOf("01")).and("org.enable", "=", Integer.valueOf("1"));
			 DynamicObjectCollection dynamicObject = QueryServiceHelper.query("bos_org_structure", selectFields, new QFilter[]{ viewqfilter} );
			 return dynamicObject;
		 }
	}
	public static DynamicObjectCollection getAuthorOrgDynaexcute() {
		String selectFields = "org.id as id,org.number as number,org.name as name,parent,longnumber,isleaf";
		// Limited to enabled, unfrozen orgs in the administrative view, and sorted by longnumber
		// so a parent's number sorts before those of its descendants.
		QFilter viewqfilter = new QFilter("view", "=", Long.parseLong(OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType())).and("org.enable", "=", "1").and("isfreeze", "!=", "1");
		DynamicObjectCollection dynamicObject = QueryServiceHelper.query("bos_org_structure", selectFields, new QFilter[]{
				viewqfilter}, "longnumber");	
		return dynamicObject;
	}
	
	/**
	 * Returns the first child attached under parent, not parent itself, or null when no row names
	 * parent's id as its parent.
	 */
	private static AuthorOrgTreeNode transDynaToTreeNode(DynamicObjectCollection authorOrg,
			final AuthorOrgTreeNode parent, Map<Long, Long> rightOrgids) {
		// 按父id归集子节点
		final Map<Long, Set<AuthorOrgTreeNode>> allnodes = new HashMap<>();
		/***
		 * 根据父id对全部的树结点进行处理
		 */
		for (final DynamicObject obj : authorOrg) {
			final Long parentid = obj.getLong("parent");
			// LinkedHashSet keeps the query order among siblings, so the source row order carries
			// into the tree.
			final Set<AuthorOrgTreeNode> childs = allnodes.computeIfAbsent(parentid, k -> new LinkedHashSet<>());
			final AuthorOrgTreeNode child = new AuthorOrgTreeNode(obj.getLong("id"), obj.getString("name"),
					obj.getString("number"));
			child.setLongNumber(obj.getString("longnumber"));
			child.setIsleaf(obj.getBoolean("isleaf"));
			// A row whose parent id is its own id is skipped; as its own child it would make the
			// recursion never end.
			if (child.getId().equals(parentid)) {
				continue;
			}
			childs.add(child);
		}
		// 树形结构化路径
		crcyleTransDynaToTreeNode(parent, rightOrgids, allnodes);
		
		if(parent.getChildren() == null || parent.getChildren().size() == 0){
			return null;
		}
		return (AuthorOrgTreeNode)parent.getChildren().get(0);
	}

	/**
	 * Works depth-first: each child is linked and flagged, then gets its own children before the
	 * next sibling. Rows whose parent id is never reached from the start node stay out of the
	 * tree.
	 */
	private static void crcyleTransDynaToTreeNode(final AuthorOrgTreeNode parent, Map<Long, Long> rightOrgids,
			final Map<Long, Set<AuthorOrgTreeNode>> allnodes) {
		
		final Long id = parent.getId();

		final Set<AuthorOrgTreeNode> childs = allnodes.get(id);
		if (childs == null || childs.size() <= 0) {
			return;
		}
		for (final AuthorOrgTreeNode child : childs) {
			child.setParent(parent);
			if(rightOrgids.get(child.getId()) != null) {
				
				child.setHasRight(true);
			}
			// The start node is flagged here too, but only when it has at least one child.
			if(rightOrgids.get(parent.getId()) != null) {
				parent.setHasRight(true);
			}
			parent.addChild(child);

			crcyleTransDynaToTreeNode(child, rightOrgids, allnodes);
		}
	}

	
	public static List<DynamicObject> getMinDynamicObject(DynamicObjectCollection dynamicObjects,List<DynamicObject> list1){
		List<DynamicObject> list = new ArrayList<>();
		for(DynamicObject dcs : dynamicObjects) {
			// The first row seeds the list of lowest-level rows.
			if(list.size() == 0) {
				list.add(dcs);
				continue ;
			}
			// Every entry in list shares one level, so the first comparison decides: a lower level
			// replaces the list, an equal level joins it, and a higher level is dropped.
			for(int i = 0; i < list.size(); i++) {
				
				if(list.get(i).getInt("level") > dcs.getInt("level")) {
					list.clear();
					list.add(dcs);
					break;
				}else if(list.get(i).getInt("level") == dcs.getInt("level")){
					list.add(dcs);
					break;
				}
			}
		}
		 
		for (DynamicObject dcs : list) {
				
				String longnumber = dcs.getString("longnumber");
				list1.add(dcs);
				// Drops the picked row and every row whose longnumber starts with its longnumber,
				// so the caller's collection shrinks with each pass.
				dynamicObjects.removeIf(t->t.getString("longnumber").startsWith(longnumber));
		      
	     }			
		// Repeats on what remains. For A (level 2), A!B and C (level 3), the first pass picks A
		// and drops A and A!B; the second pass picks C, giving [A, C].
		if(dynamicObjects.size() != 0) {
			getMinDynamicObject(dynamicObjects,list1);
		}
	        
		return list1;
	}
    
	/**
	 * 根据权限过滤结果，获取不具有权限的叶子结点
	 * @param root
	 * @param leafnodes
	 */
	private static void getLeafNodes(AuthorOrgTreeNode root, Set<AuthorOrgTreeNode> leafnodes) {
		// Only leaves without permission are collected; every other node, including a permitted
		// leaf, has its children walked.
		if(root.isLeaf() && !root.getHasRight()) {
			leafnodes.add(root);
		}else {
			for(Object node : root.getChildren()) {
				getLeafNodes((AuthorOrgTreeNode)node, leafnodes);
			}
		}
	}
    
	/**
	 * 迭代检查节点权限，并剪枝
	 * @param leafnodes
	 */
	private static void checkAuthorOrgWithRight(Set<AuthorOrgTreeNode> leafnodes) {
		for(AuthorOrgTreeNode node : leafnodes) {
			// Removing the leaf first lets checkParentRight see whether its parent is now a leaf.
			node.getParent().removeChild(node);
			checkParentRight(node.getParent());
		}
	}

	private static void checkParentRight(AuthorOrgTreeNode parent) {
		
		if(parent == null) {
			return ;
		}
		// Climbs only while each node lacks permission and is a leaf after the removal; the first
		// permitted or non-leaf ancestor stops it.
		if(!parent.getHasRight() && parent.isLeaf()) {
			AuthorOrgTreeNode parent_parent = parent.getParent();
			if(parent_parent != null) {
				parent_parent.removeChild(parent);
			}
			
			checkParentRight(parent_parent);
		}
		
	}
	
}
