/*
 * Builds catalog trees of TemplateCataLogTree nodes for the templates, data sets and reports of
 * one model, then hangs leaf entries under them. Each get*CataTree method queries the catalog
 * rows. getCommomTree groups those rows by parent id and links them recursively, starting from a
 * parent id of 0; when nothing links, a root is created and saved. The add* methods take a built
 * tree, collect its node ids, query the entries whose catalog is among those ids, group them by
 * catalog id and attach one leaf per entry under the matching node. The report tree also keeps a
 * child numbered "share" under its root, which receives the reports shared to the user.
 */
package kd.epm.eb.common.tree.templatecatalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.tree.AbstractTreeNode;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Every member is static and the class keeps no fields, so calls share only the records they save
 * and read.
 */
public class TemplateCataLogTreeBuilder {

	/**
	 * Loads the model's template catalog rows ordered by sequence, so siblings keep that order in
	 * the tree. If no row links to parent 0, a fresh root is saved and returned alone, so the
	 * caller gets a non-null tree either way.
	 */
	public static TemplateCataLogTree getTemplateCataTree(Long modelid ,String algokey) {
		String selectFields = "id,name,number,parent,sequence,longnumber";
		QFilter fmodelid = new QFilter("model","=",modelid);
		QFilter[ ] filters = {fmodelid};
		String orderBys = "sequence" ;
		DynamicObjectCollection dys = QueryServiceHelper.query("eb_templatecatalog" , selectFields, filters, orderBys);
		TemplateCataLogTree tree = getCommomTree(dys);
		if(tree == null) {
			tree = createRootTemplateCataLogTree(modelid);
		}

		return tree;
	}
	
	/**
	 * Same flow for data set catalogs. Neither sequence nor longnumber is selected, so
	 * getCommomTree leaves those node fields unset. A missing root is created through
	 * createRootApplyTemplateLogTree on the eb_datasetcatalog entity.
	 */
	public static TemplateCataLogTree getDimSetCataTree(Long modelid ,String algokey) {
		String selectFields = "id,name,number,parent,longname";
		QFilter modleFilter = new QFilter("model","=",modelid);
		QFilter[] filters = {modleFilter};
		String orderBys = "" ;
		DynamicObjectCollection dys = QueryServiceHelper.query("eb_datasetcatalog" , selectFields, filters, orderBys);
		TemplateCataLogTree tree = getCommomTree(dys);
		if(tree == null) {
			tree = createRootApplyTemplateLogTree(modelid, "eb_datasetcatalog");
		}
		return tree;
	}
	
	
	
	/**
	 * Report catalogs are kept per user: only rows whose creator is the given user are read, so
	 * each user builds and extends their own tree.
	 */
	public static TemplateCataLogTree getReportCataTree(Long modelid ,Long userId,String algokey) {
		String selectFields = "id,name,number,parent,sequence,longnumber";
		QFilter modleFilter = new QFilter("model","=",modelid);
		QFilter userFilter = new QFilter("creator","=",userId);
		QFilter[ ] filters = {modleFilter,userFilter};
		String orderBys = "sequence" ;
		DynamicObjectCollection dys = QueryServiceHelper.query("eb_reportcatalog" , selectFields, filters, orderBys);
		TemplateCataLogTree tree = getCommomTree(dys);
		// An existing tree is checked only among the root's direct children for a number equal to
		// "share", ignoring case. If none matches, a share catalog is saved and added, so later
		// calls find it and do not create another.
		if(tree != null) {
			Set<AbstractTreeNode> childs = tree.getChildren();
			Boolean isExistsShare = false;
			for(AbstractTreeNode node:childs) {
				String number = ((TemplateCataLogTree)node).getNumber();
				if(number.equalsIgnoreCase("share")) {
					isExistsShare = true;
					break;
				}
			}
			if(!isExistsShare) {
				setShareNode(tree, modelid, userId);
			}
			return tree;
		}else {
			// With no catalog rows for this user and model, a root with its share and default
			// children is created and saved.
			tree = createRootReportCataLogTree(modelid,userId);
		}
		return tree;
	}
	
	
	/**
	 * Rows are bucketed by parent id, and each LinkedHashSet keeps its bucket in the row order of
	 * the input. A null or empty list gives null, which callers treat as "no tree yet".
	 */
	public static TemplateCataLogTree getCommomTree(List<DynamicObject> dys) {
		if(dys == null || dys.size() == 0) {
			return null;
		}
		Map<Long, Set<AbstractTreeNode>> allnodes = new HashMap<>(16);
		for(DynamicObject dy:dys) {
			Long parentid = dy.getLong("parent");
			Set<AbstractTreeNode> childs = allnodes.get(parentid);
			if(childs == null) {
				childs = new LinkedHashSet<AbstractTreeNode>();
				allnodes.put(parentid, childs);
			}
			TemplateCataLogTree child = new TemplateCataLogTree(dy.getLong("id"), dy.getString("name"), dy.getString("number"));

			// The optional fields are read only if the row's type carries them, because callers
			// select different columns; a row without them keeps the node defaults.
			DataEntityPropertyCollection dyPropertys = dy.getDynamicObjectType().getProperties();
			if (dyPropertys.containsKey("longnumber")) {
				child.setLongnumber(dy.getString("longnumber"));
			}
			if (dyPropertys.containsKey("sequence")) {
				child.setSeq(dy.getInt("sequence"));
			}			
			childs.add(child );
		}
		
		
		TemplateCataLogTree result = getTemplateCataLogTree(allnodes);
		return result;
	}
	
	/**
	 * A placeholder node with id 0 acts as parent of all rows whose parent is 0. Only the first of
	 * those is returned, so other top-level rows and everything under them are left out. For rows
	 * A(id 5, parent 0) and B(id 6, parent 5), the map is {0:[A], 5:[B]}; A gets B as child and A
	 * is returned. If no row has parent 0, null is returned.
	 */
	private static TemplateCataLogTree getTemplateCataLogTree(Map<Long, Set<AbstractTreeNode>> allnodes) {
		TemplateCataLogTree root_root = new TemplateCataLogTree(0l,null,null);
		crcyleTransDynaToTreeNode(root_root,allnodes);
		if (root_root.getChildren() == null || root_root.getChildren().size() == 0) {
			return null;
		} else {
			return (TemplateCataLogTree) (root_root.getChildren().iterator().next());
		}
	}
	/**
	 * Depth-first linking: each node in the bucket for the parent's id gets its parent set, is
	 * added, and is then expanded in turn. A parent that gains children is marked opened. Rows not
	 * reachable from id 0 stay unlinked.
	 */
	private static void crcyleTransDynaToTreeNode(AbstractTreeNode parent, Map<Long, Set<AbstractTreeNode>> allnodes) {
		Long id = parent.getId();
		Set<AbstractTreeNode> childs = allnodes.get(id);
		if(childs == null || childs.size() <=0) {
			return;
		}
		for(AbstractTreeNode child:childs) {
			child.setParent(parent);
			parent.addChild(child);
			parent.SetIsOpened(true);
			crcyleTransDynaToTreeNode(child, allnodes);
		}
	}
	
	/**
	 * The tree is changed in place and the same root is returned; a null tree is returned
	 * unchanged without any query.
	 */
	public static TemplateCataLogTree addTemplateNodes(TemplateCataLogTree templateCataLogTree ,List<String> templateType){
		TemplateCataLogTree result = templateCataLogTree;
		if(templateCataLogTree == null) {
			return result;
		}
		
		// The root id goes in first because getNodeIds collects only descendants, and templates
		// filed directly under the root must be found too.
		List<Long> allnodes = new ArrayList<>();
		allnodes.add(templateCataLogTree.getId());
		getNodeIds(templateCataLogTree, allnodes);
		
		// templatecatalog is aliased as catalog so the grouping key and the data map use the same
		// field name as the other add methods.
		String selectFields = "number,name,id,templatetype,templatecatalog catalog,sequence,model,dataset";
		List<QFilter> filters = new ArrayList<QFilter>();
	    filters.add(new QFilter("templatecatalog","in",allnodes)) ;
	    // A null or empty type list means no restriction on template type.
	    if(templateType!=null && templateType.size()>0){
	    	filters.add(new QFilter("templatetype","in",templateType)) ;
		}
		String  templateEntityName = "eb_templateentity";

		DynamicObjectCollection templates = QueryServiceHelper.query(templateEntityName, selectFields, filters.toArray(new QFilter[filters.size()]));

		// Groups templates by catalog id. A catalog with no templates gets no map entry and so no
		// leaves.
		Map<Long,List<DynamicObject>> templatesMap = templates.stream().collect(Collectors.groupingBy(dy-> dy.getLong("catalog")));
		
		// Each listed field is copied as a string into the leaf's data map; fields not listed,
		// such as sequence, stay out of it.
		List<String> dataField = Arrays.asList("catalog","templatetype","model","number","dataset");
		setTemplateNodes(templateCataLogTree,templatesMap,dataField);
		return result;
	}
	
	
	/**
	 * Adds the report queries under every catalog node, then the shared reports under the share
	 * node.
	 */
	public static TemplateCataLogTree addRptNodes(TemplateCataLogTree templateCataLogTree ,Long userId,Long modelid){
		TemplateCataLogTree result = templateCataLogTree;
		if(templateCataLogTree == null) {
			return result;
		}
		
		List<Long> allnodes = new ArrayList<>();
		allnodes.add(templateCataLogTree.getId());
		getNodeIds(templateCataLogTree, allnodes);
		
		String selectFields = "number,name,id,templatetype,reportcatalog catalog,sequence,model,template,dataset";
		QFilter filter = new QFilter("reportcatalog","in",allnodes);
		DynamicObjectCollection templates = QueryServiceHelper.query("eb_reportquery", selectFields, new QFilter[] { filter });
		Map<Long,List<DynamicObject>> templatesMap = templates.stream().collect(Collectors.groupingBy(dy-> dy.getLong("catalog")));	
		List<String> dataField = Arrays.asList("catalog","templatetype","model","template","number","dataset");
		setTemplateNodes(templateCataLogTree,templatesMap,dataField);
		
		// The share step changes the same tree object, so returning the root passed in already
		// includes the shared reports.
		templateCataLogTree = addRptShartNodes( templateCataLogTree,userId,modelid);
		return result;
	}
	
	/**
	 * Only a direct child of the root numbered "share" (any case) is used. Without one, no shared
	 * reports are added and the tree is returned as it is.
	 */
	private static TemplateCataLogTree addRptShartNodes(TemplateCataLogTree templateCataLogTree ,Long userId, Long modelid) {
		TemplateCataLogTree result = templateCataLogTree;
		if(templateCataLogTree == null) {
			return result;
		}
		Set<TemplateCataLogTree> childs = templateCataLogTree.getChildren();
		if(childs == null || childs.size() == 0) {
			return result;
		}
		
		TemplateCataLogTree shareNode = null;
		for(TemplateCataLogTree child:childs) {
			if(child.getNumber().equalsIgnoreCase("share")) {
				shareNode = child;
				break;
			}
		}
		if(shareNode == null) {
			return result;
		}
		
		
		// The name column is built in the query as the name followed by the number in parentheses,
		// so a share named Budget with number R01 shows as Budget(R01). The templatetype column is
		// the constant '1' for every row.
		String selectFields = "number,name||'('||number||')' as name,id,sharers,receiver,messageid,reportcatalog,'1' as templatetype,formid,dataset";
		QFilter qFilter1 = new QFilter("receiver","=",userId);
		// Shares are limited to those received by this user in status A for this model, leaving
		// out template types M and E.
		QFilter qFilter2 = new QFilter("sharestatus","=","A");
		QFilter qFilter3 = new QFilter("modelid","=",modelid);
		QFilter qFilter4 = new QFilter("templatetype","not in",new String[]{"M","E"});
		DynamicObjectCollection shareDys = QueryServiceHelper.query("eb_reportshare", selectFields, new QFilter[] {qFilter1,qFilter2,qFilter3,qFilter4});

		
		List<String> dataField = Arrays.asList("sharers","receiver","reportcatalog","messageid","templatetype","formid",  "number","dataset");
		
		// All shares are keyed by the share node's id, so setTemplateNodes attaches every one of
		// them directly under that node whatever their reportcatalog is.
		Map<Long,List<DynamicObject>> templatesMap = new HashMap<Long,List<DynamicObject>>(16);
		templatesMap.put(shareNode.getId(), shareDys);
		setTemplateNodes(shareNode,templatesMap,dataField);
		return result;
	}
	
	
	
	/**
	 * Attaches the data sets of each catalog node as leaves, keyed by their catalog field.
	 */
	public static TemplateCataLogTree addDimSetNodes(TemplateCataLogTree templateCataLogTree  ){
		TemplateCataLogTree result = templateCataLogTree;
		if(templateCataLogTree == null) {
			return result;
		}
		
		List<Long> allnodes = new ArrayList<>();
		allnodes.add(templateCataLogTree.getId());
		getNodeIds(templateCataLogTree, allnodes);
		
		String selectFields = "id,number,name,catalog,model";
		QFilter filter = new QFilter("catalog","in",allnodes);
		DynamicObjectCollection templates = QueryServiceHelper.query("eb_dataset", selectFields, new QFilter[] { filter });

		Map<Long,List<DynamicObject>> templatesMap = templates.stream().collect(Collectors.groupingBy(dy-> dy.getLong("catalog")));	
		List<String> dataField = Arrays.asList("catalog","model","number");
		setTemplateNodes(templateCataLogTree,templatesMap,dataField);
		return result;
	}
	
	/**
	 * Works like addDimSetNodes but keeps only the data sets whose id appears in dataSetNumber, so
	 * that list is compared against ids, not numbers.
	 */
	public static TemplateCataLogTree addExistDimSetNodes(TemplateCataLogTree templateCataLogTree, List<Long> dataSetNumber) {
		TemplateCataLogTree result = templateCataLogTree;
		if (templateCataLogTree == null) {
			return result;
		}

		List<Long> allnodes = new ArrayList<>();
		allnodes.add(templateCataLogTree.getId());
		getNodeIds(templateCataLogTree, allnodes);

		String selectFields = "id,number,name,catalog,model";
		QFilter filter = new QFilter("catalog", "in", allnodes);
		DynamicObjectCollection templates = QueryServiceHelper.query("eb_dataset", selectFields,
				new QFilter[] { filter });
		
		// The filtering happens in memory after the query, so every data set in the catalog scope
		// is read first.
		templates.removeIf(e -> !dataSetNumber.contains(e.getLong("id")));
		
		Map<Long, List<DynamicObject>> templatesMap = templates.stream()
				.collect(Collectors.groupingBy(dy -> dy.getLong("catalog")));
		List<String> dataField = Arrays.asList("catalog", "model", "number");
		setTemplateNodes(templateCataLogTree, templatesMap, dataField);
		return result;
	}
	
	
	/**
	 * Entries come as maps from the caller, not from a query. Catalog is parsed from its string
	 * form to a long so it matches the node ids. Each map needs id, name, number, catalog and
	 * every listed data field to be non-null, since each is converted with toString.
	 */
	public static TemplateCataLogTree addMyReportNodes(TemplateCataLogTree templateCataLogTree ,List<Map<String, Object>> reportNodes) {
		TemplateCataLogTree result = templateCataLogTree;
		if(templateCataLogTree == null) {
			return result;
		}
		Map<Long,List<Map<String, Object>>> catalogMap = reportNodes.stream().collect(Collectors.groupingBy(map -> Long.parseLong(map.get("catalog").toString())));	
		List<String> dataField = Arrays.asList("catalog", "modelid", "number","templatetype","dataset","customdimfielter");
		setNodesByMap(templateCataLogTree,catalogMap,dataField);
		return result;
	}

	/**
	 * Pre-order walk that appends the id of each descendant; the starting node itself is not
	 * added.
	 */
	private static void getNodeIds(AbstractTreeNode parent, List<Long> allnodes) {
		Set<AbstractTreeNode> childs = parent.getChildren();
		if(childs == null || childs.size() <=0) {
			return ;
		}
		for(AbstractTreeNode child:childs) {
			allnodes.add(child.getId());
			getNodeIds(child, allnodes);
		}
	}

	/**
	 * Walks the tree from curNode and, at any node whose id is a key in the map, attaches that
	 * key's records as children.
	 */
	private static void setTemplateNodes(AbstractTreeNode curNode, Map<Long, List<DynamicObject>> templatesMap, List<String> dataField) {
		Long noteId = curNode.getId();
		if(templatesMap.containsKey(noteId)) {
			setTemplateNode(curNode,templatesMap.get(noteId),dataField);
		}
		Set<AbstractTreeNode> childs = curNode.getChildren();
		if(childs == null || childs.size() <=0) {
			return ;
		}
		for(AbstractTreeNode child:childs) {
			setTemplateNodes(child, templatesMap,dataField);
		}
	}
	
	/**
	 * Creates one leaf per record. Its longnumber is just the record number, and its sequence is
	 * set only when the query selected that column. Values in the data map are read through
	 * getString, so they are strings or null.
	 */
	private static void setTemplateNode(AbstractTreeNode curNode, List<DynamicObject> templates, List<String> dataFields) {
		Long noteId = curNode.getId();
		for(DynamicObject template:templates) {
			TemplateCataLogTree child = new TemplateCataLogTree(template.getLong("id"),template.getString("name"),template.getString("number"));
			child.setLongnumber(template.getString("number"));		
			Boolean hasProperty = template.getDynamicObjectType().getProperties().containsKey("sequence");
			if (hasProperty) {
				child.setSeq(template.getInt("sequence"));
			}
			child.setParent(curNode);
			
			Map<String, Object> data = new HashMap<String, Object>(16);
			for(String field:dataFields) {
				data.put(field, template.getString(field));
			}
			
			child.setData(data);
			
			curNode.addChild(child);
			curNode.SetIsOpened(true);
		}
	}
	
	/**
	 * Map-based twin of setTemplateNodes, walking the tree the same way and matching node ids
	 * against the map keys.
	 */
	private static void setNodesByMap(AbstractTreeNode curNode, Map<Long, List<Map<String, Object>>> templatesMap, List<String> dataField) {
		Long noteId = curNode.getId();
		if(templatesMap.containsKey(noteId)) {
			setNodeByMap(curNode,templatesMap.get(noteId),dataField);
		}
		Set<AbstractTreeNode> childs = curNode.getChildren();
		if(childs == null || childs.size() <=0) {
			return ;
		}
		for(AbstractTreeNode child:childs) {
			setNodesByMap(child, templatesMap,dataField);
		}
	}

	/**
	 * Values are parsed from their string forms: id as a long and the optional sequence as an int,
	 * so a non-numeric value throws.
	 */
	private static void setNodeByMap(AbstractTreeNode curNode, List<Map<String, Object>> templates, List<String> dataFields) {
		for(Map<String, Object> template:templates) {
			Long id = Long.parseLong(template.get("id").toString());
			String number = template.get("number").toString();
			String name = template.get("name").toString();
			TemplateCataLogTree child = new TemplateCataLogTree(id,name,number);
			child.setLongnumber(number);		
			Boolean hasProperty = template.containsKey("sequence");
			if (hasProperty) {
				child.setSeq(Integer.parseInt(template.get("sequence").toString()));
			}
			child.setParent(curNode);
			
			Map<String, Object> data = new HashMap<String, Object>(16);
			for(String field:dataFields) {
				data.put(field, template.get(field).toString());
			}
			
			child.setData(data);
			
			curNode.addChild(child);
			curNode.SetIsOpened(true);
		}
	}
	
	
	/**
	 * Saves a template catalog root for the model with parent 0, number and longnumber root, level
	 * 1, owned by the current user. It returns a single opened node with no children, whose id is
	 * taken from the saved object.
	 */
	public static TemplateCataLogTree createRootTemplateCataLogTree(Long modelid)  {
		
		String rootName = ResManager.loadKDString("全部模板分类", "TemplateCataLogTreeBuilder_0","epm-eb-common",new Object[0]);	
		Date nowDate = TimeServiceHelper.now();
		DynamicObject rootDy = BusinessDataServiceHelper.newDynamicObject("eb_templatecatalog");
		rootDy.set("model", modelid);
		rootDy.set("parent", "0");
		rootDy.set("sequence", "0");
		rootDy.set("status", "C");
		rootDy.set("enable", "1");
		rootDy.set("creator", UserUtils.getUserId());
		rootDy.set("createtime", nowDate);
		rootDy.set("number", "root");
		rootDy.set("longnumber", "root");
		rootDy.set("name", rootName);
		rootDy.set("fullname", rootName);
		rootDy.set("level", "1");
		rootDy.set("isleaf", "0");
		
		DynamicObject[] rootDys = new DynamicObject[] {rootDy};
		SaveServiceHelper.save(rootDys);
		
		TemplateCataLogTree root = new TemplateCataLogTree(rootDy.getLong("id"),rootName,"root");
		root.SetIsOpened(true);
		
		return root;
	}
	
	// 在已有的报表目录树根节点下补建分享节点
	private static void setShareNode(TemplateCataLogTree tree ,Long modelid,Long userId) {
		// The share catalog is saved as a level 2 leaf under the existing root, with longnumber
		// root.share and a full name prefixed by the root name. It is owned by the given user, so
		// the creator filter in getReportCataTree finds it on the next call.
		Date nowDate = TimeServiceHelper.now();
		
		String shareName = ResManager.loadKDString("我的分享", "TemplateCataLogTreeBuilder_1","epm-eb-common",new Object[0]);	
		
		DynamicObject shareDy =	BusinessDataServiceHelper.newDynamicObject("eb_reportcatalog");
		shareDy.set("model", modelid);
		shareDy.set("parent", tree.getId());
		shareDy.set("sequence", "0");
		shareDy.set("status", "C");
		shareDy.set("enable", "1");
		shareDy.set("creator", userId);
		shareDy.set("createtime", nowDate);
		shareDy.set("number", "share");
		shareDy.set("longnumber", "root.share");
		shareDy.set("name", shareName);
		shareDy.set("fullname", tree.getName()+"." + shareName);
		shareDy.set("level", "2");
		shareDy.set("isleaf", "1");
		
		DynamicObject[] shareDys = new DynamicObject[] {shareDy};
		SaveServiceHelper.save(shareDys);
		
		
		// The node built from the saved id is added to the in-memory root, so the tree returned by
		// getReportCataTree already shows it.
		TemplateCataLogTree share = new TemplateCataLogTree(shareDy.getLong("id"),shareName,"share");
		tree.addChild(share);
	}
	
	// 新建报表目录树：根节点、分享节点和默认分类
	public static TemplateCataLogTree createRootReportCataLogTree(Long modelid,Long userId) {
		String rootName = ResManager.loadKDString("全部报表分类", "TemplateCataLogTreeBuilder_2","epm-eb-common",new Object[0]);
		String defName = ResManager.loadKDString("默认分类", "TemplateCataLogTreeBuilder_3","epm-eb-common",new Object[0]);	
		String shareName = ResManager.loadKDString("分享给我的", "TemplateCataLogTreeBuilder_1","epm-eb-common",new Object[0]);	
		Date nowDate = TimeServiceHelper.now();
		
		// The root is saved before its children because both children take its id as their parent.
		DynamicObject rootDy = BusinessDataServiceHelper.newDynamicObject("eb_reportcatalog");
		rootDy.set("model", modelid);
		rootDy.set("parent", "0");
		rootDy.set("sequence", "0");
		rootDy.set("status", "C");
		rootDy.set("enable", "1");
		rootDy.set("creator", userId);
		rootDy.set("createtime", nowDate);
		rootDy.set("number", "root");
		rootDy.set("longnumber", "root");
		rootDy.set("name", rootName);
		rootDy.set("fullname", rootName);
		rootDy.set("level", "1");
		rootDy.set("isleaf", "0");
		
		DynamicObject[] rootDys = new DynamicObject[] {rootDy};
		SaveServiceHelper.save(rootDys);
		
		// The share catalog comes first with sequence 0 and the number share, which
		// getReportCataTree and addRptShartNodes look for.
		DynamicObject shareDy =	BusinessDataServiceHelper.newDynamicObject("eb_reportcatalog");
		shareDy.set("model", modelid);
		shareDy.set("parent", rootDy.getLong("id"));
		shareDy.set("sequence", "0");
		shareDy.set("status", "C");
		shareDy.set("enable", "1");
		shareDy.set("creator", userId);
		shareDy.set("createtime", nowDate);
		shareDy.set("number", "share");
		shareDy.set("longnumber", "root.share");
		shareDy.set("name", shareName);
		shareDy.set("fullname", rootName+"." + shareName);
		shareDy.set("level", "2");
		shareDy.set("isleaf", "1");
		
		DynamicObject[] shareDys = new DynamicObject[] {shareDy};
		SaveServiceHelper.save(shareDys);
		
		// The default catalog follows with sequence 1 and number 01, giving the user a place to
		// file reports.
		DynamicObject defDy =	BusinessDataServiceHelper.newDynamicObject("eb_reportcatalog");
		defDy.set("model", modelid);
		defDy.set("parent", rootDy.getLong("id"));
		defDy.set("sequence", "1");
		defDy.set("status", "C");
		defDy.set("enable", "1");
		defDy.set("creator", userId);
		defDy.set("createtime", nowDate);
		defDy.set("number", "01");
		defDy.set("longnumber", "root.01");
		defDy.set("name", defName);
		defDy.set("fullname", rootName+"." + defName);
		defDy.set("level", "2");
		defDy.set("isleaf", "1");
		
		DynamicObject[] defDys = new DynamicObject[] {defDy};
		SaveServiceHelper.save(defDys);

		// The root is returned with both children already attached, so no further query is needed.
		TemplateCataLogTree root = new TemplateCataLogTree(rootDy.getLong("id"),rootName,"root");
		TemplateCataLogTree share = new TemplateCataLogTree(shareDy.getLong("id"),shareName,"share");
		TemplateCataLogTree def = new TemplateCataLogTree(defDy.getLong("id"),defName,"01");
		root.SetIsOpened(true);
		root.addChild(share);
		root.addChild(def);
		return root;
	}

	/**
	 * General form of createRootTemplateCataLogTree for any catalog entity with the same fields.
	 * getDimSetCataTree uses it for data set catalogs.
	 */
	public static TemplateCataLogTree createRootApplyTemplateLogTree(Long modelid,String entity) {
		
		String rootName =ResManager.loadKDString("全部模板分类", "TemplateCataLogTreeBuilder_0","epm-eb-common",new Object[0]);	
		Date nowDate = TimeServiceHelper.now();
		
		DynamicObject rootDy = BusinessDataServiceHelper.newDynamicObject(entity);
		rootDy.set("model", modelid);
		rootDy.set("parent", "0");
		rootDy.set("sequence", "0");
		rootDy.set("status", "C");
		rootDy.set("enable", "1");
		rootDy.set("creator", UserUtils.getUserId());
		rootDy.set("createtime", nowDate);
		rootDy.set("number", "root");
		rootDy.set("longnumber", "root");
		rootDy.set("name", rootName);
		rootDy.set("fullname", rootName);
		rootDy.set("level", "1");
		rootDy.set("isleaf", "0");
		
		DynamicObject[] rootDys = new DynamicObject[] {rootDy};
		SaveServiceHelper.save(rootDys);
		
		TemplateCataLogTree root = new TemplateCataLogTree(rootDy.getLong("id"),rootName,"root");
		root.SetIsOpened(true);
		
		return root;
	}
}
