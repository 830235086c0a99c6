/*
 * Builds display trees for budget forms from query rows. Organization rows are grouped by parent
 * id, a root row is picked, and createNode recurses through that grouping to link OrgTreeNode
 * objects and add child counts to their names. Template trees load template rows from cache,
 * filter them, and hang them under catalog nodes, while a recursive scan of the catalog list
 * attaches a sub-catalog only when its node is not a leaf. Other helpers close every node under a
 * root, format names by a show-type code, and fill a platform TreeNode with one page of rows plus
 * a load-more entry.
 */
package kd.epm.eb.budget.formplugin.tree.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.report.ReportListPlugin;
import kd.epm.eb.budget.formplugin.tree.AbstractTreeNode;
import kd.epm.eb.budget.formplugin.tree.ITreeNode;
import kd.epm.eb.budget.formplugin.util.TemplateUtil;

public class TreeBuilder {

    /**
     * Suffix added to a parent id to form the load-more node's id; TreeModel gives any node whose
     * id contains it the same blue color.
     */
    public static String LOADMORE= "_loadmore";

    /**
     * Passes isCsl false, so leaf rows are kept in the organization tree.
     */
    public static OrgTreeNode getOrgTree(DynamicObjectCollection rootNodeList, OrgTreeNode root, String showType) {
        return getOrgTreeRoot( rootNodeList,showType,false);
    }

    public static OrgTreeNode getOrgCslTree(DynamicObjectCollection rootNodeList, String showType, boolean isCsl) {
        return getOrgTreeRoot(rootNodeList, showType,isCsl);
    }

    /**
     * Rows are grouped by "parent.id" so each node finds its children in one map lookup. The root
     * is the first row whose parent id is "0", or else the first row with a null parent id, which
     * HashMap accepts as a key; with neither, null is returned. Example: rows A(parent 0) and
     * B(parent A) give {"0":[A], "A":[B]}, so A becomes the root with child B.
     */
    private static OrgTreeNode getOrgTreeRoot(DynamicObjectCollection rootNodeList, String showType, boolean isCsl) {
        Map<String, List<DynamicObject>> nodeMap = new HashMap<>();
        for (int i = 0; i < rootNodeList.size(); i++) {
            DynamicObject node = rootNodeList.get(i);
            String parentId = node.getString("parent.id");

            List<DynamicObject> list = nodeMap.get(parentId);
            if (list == null) {
                list = new ArrayList<DynamicObject>();
                nodeMap.put(parentId, list);
            }
            list.add(node);
        }

        DynamicObject rootNode = null;
        if (nodeMap.get("0") != null) {
            rootNode = nodeMap.get("0").get(0);
        }
        if (rootNode == null && nodeMap.get(null) != null) {
            rootNode = nodeMap.get(null).get(0);
        }
        if (rootNode == null) {
            return null;
        } else {
            return createNode(rootNode, null, nodeMap, showType, isCsl);
        }
    }

    /**
     * Every node is opened and linked both ways to its parent before its children are built. With
     * isCsl, rows flagged isLeaf are skipped. When the row has a child list, the name becomes
     * finalname plus getChildSize read after the loop, e.g. "S01 Sales(3)". Skipped rows are
     * therefore not counted, and a list that was fully skipped still yields "(0)".
     */
    private static OrgTreeNode createNode(DynamicObject map, OrgTreeNode parentNode,
                                          Map<String, List<DynamicObject>> nodeMap, String showType, boolean isCsl) {
        String id = map.getString("id");
        String name = map.getString("name");
        String number = map.getString("number");
        String storageType = map.getString("storagetype");
        String orgcode = map.getString("orgcode");

        String formatName = formatDisplayName(showType, name, number, orgcode);

        OrgTreeNode curNode = new OrgTreeNode(id, formatName, number, storageType, formatName);
        List<DynamicObject> list = nodeMap.get(id);
        curNode.SetIsOpened(true);
        if (parentNode != null) {
            curNode.setParent(parentNode);
            parentNode.addChild(curNode);
        }
        if (list != null) {
            for (DynamicObject dnm : list) {
                if (isCsl && dnm.getBoolean("isLeaf")) {
                    // 剔除明细成员
                    continue;
                }
                createNode(dnm, curNode, nodeMap, showType, isCsl);
            }
            curNode.setName(curNode.getFinalname() + "(" + curNode.getChildSize() + ")");
        }
        return curNode;
    }

    /**
     * An empty showType falls back to "3". Code "2" appends currencyName to the name, "3" puts the
     * number first, and "4" gives number, name and currencyName. With "4" and an empty
     * currencyName, only the bare name is returned, without the number. Any other code, "1"
     * included, returns the name. Example: "4", "Sales", "S01", "" gives "Sales".
     */
    public static String formatDisplayName(String showType, String name, String number, String currencyName) {
        String formatName = name;
        showType = StringUtils.isEmpty(showType) ? "3" : showType;
        switch (showType) {
            case "2":
                formatName = StringUtils.isNotEmpty(currencyName) ? name + " " + currencyName : name;
                break;
            case "3":
                formatName = number + " " + name;
                break;
            case "4":
                formatName = StringUtils.isNotEmpty(currencyName) ? number + " " + name + " " + currencyName : name;
                break;
        }
        return formatName;
    }

    /**
     * The collection's type is taken from any loaded row so addAll can take the cached rows. With
     * no rows, an untyped empty collection is used. Version filtering runs before the caller's
     * filter. If no catalog row has parent "0", the given root is returned as it is.
     */
    public static TemplateTreeNode getTemplateTreeNew(DynamicObjectCollection templatecatalogList,
                                                      TemplateTreeNode root, ITemplateQuery query, String showType, ITemplateCollectionFilter tmplFilter) {
        DynamicObjectCollection templateColls = null;

        Collection<DynamicObject> result = BusinessDataServiceHelper
                .loadFromCache("eb_templateentity_bg", query.getSelector(), query.getFilter(), query.getOrder())
                .values();
        DynamicObject any = null;
        if (!result.isEmpty()) {
            Optional<DynamicObject> optional = result.stream().findAny();
            if (optional.isPresent()) {
                any = optional.get();
            }
        }

        if (any != null) {
            templateColls = new DynamicObjectCollection(any.getDynamicObjectType(), any);
        }else {
            templateColls = new DynamicObjectCollection();
        }

        templateColls.addAll(result);

        TemplateUtil.filterVersionTemplateTree(templateColls);
        if (tmplFilter != null) {
            tmplFilter.filter(templateColls);
        }
        return getTemplateCatalogTreeRoot(false, templatecatalogList, root, templateColls, showType);
    }

    /**
     * With ishaveroot false, each catalog whose parent is "0" becomes a new opened root, gets its
     * templates, and is expanded. When several rows have parent "0", the last one is returned.
     * With ishaveroot true, a child catalog is filled with templates and sub-catalogs before it is
     * checked, so an empty catalog branch is dropped. Each level rescans the whole list.
     */
    private static TemplateTreeNode getTemplateCatalogTreeRoot(boolean ishaveroot,
                                                               DynamicObjectCollection templatecatalogList, TemplateTreeNode parent,
                                                               DynamicObjectCollection templateColls, String showType) {
        Iterator<DynamicObject> iter = templatecatalogList.iterator();
        while (iter.hasNext()) {
            DynamicObject map = iter.next();
            if (!ishaveroot) {
                if (map.getString("parent").equals("0")) {
                    parent = new TemplateTreeNode(map.getString("id"), map.getString("name"), map.getString("number"),
                            false);
                    parent.SetIsOpened(true);
                    getTemplateTree(parent, templateColls, showType); // 放入模板加入模板树中
                    getTemplateCatalogTreeRoot(true, templatecatalogList, parent, templateColls, showType);
                }
            } else {
                if (map.getString("parent").equals(parent.getId())) {
                    TemplateTreeNode child = new TemplateTreeNode(map.getString("id"), map.getString("name"),
                            map.getString("number"), false);
                    getTemplateTree(child, templateColls, showType); // 放入模板加入模板树中
                    getTemplateCatalogTreeRoot(true, templatecatalogList, child, templateColls, showType);
                    if (!child.isLeaf()) {
                        child.setParent(parent);
                        parent.SetIsOpened(true);
                        parent.addChild(child);
                    }
                }
            }
        }
        return parent;
    }

    /**
     * Adds one leaf node per template whose catalog id matches, and opens the catalog when it gets
     * one. The templatecatalog field may be a loaded object or a plain id, so the id is read by
     * the matching path. Only showType "2" puts the number before the name.
     */
    private static void getTemplateTree(TemplateTreeNode templatecatalog, DynamicObjectCollection templateColls,
                                        String showType) {
        Iterator<DynamicObject> iter = templateColls.iterator();
        while (iter.hasNext()) {
            DynamicObject dot = iter.next();
            boolean isDyna = dot.get("templatecatalog") instanceof DynamicObject;
            if (templatecatalog.getId()
                    .equals(isDyna ? dot.getString("templatecatalog.id") : dot.getString("templatecatalog"))) {
                TemplateTreeNode template = null;
                String id = dot.getString("id");
                String name = dot.getString("name");
                String number = dot.getString("number");
                if ("1".equals(showType)) {
                    template = new TemplateTreeNode(id, name, number, true);
                } else if ("2".equals(showType)) {
                    template = new TemplateTreeNode(id, number + " " + name, number, true);
                } else {
                    template = new TemplateTreeNode(id, name, number, true);
                }
                template.setParent(templatecatalog);
                template.setUsage(dot.getString("usage"));
                templatecatalog.addChild(template);
                templatecatalog.SetIsOpened(true);
            }
        }
    }

    /**
     * Supplies the query for getTemplateTreeNew; only getFilter has no default.
     */
    public interface ITemplateQuery {

        /**
         * Query clause, field
         * 
         * @return
         */
        default String getSelector() {

            return "id,number,name,templatecatalog.id,usage,versionnumber,group";
        }

        /**
         * Query conditions
         * 
         * @return
         */
        QFilter[] getFilter();

        /**
         * Sorted fields, default is number
         * 
         * @return
         */
        default String getOrder() {
            return "number";
        }
    }

    /**
     * Runs after version filtering and changes the collection in place, before the catalog tree is
     * built.
     */
    public interface ITemplateCollectionFilter {

        void filter(DynamicObjectCollection templateColls);
    }

    /**
     * Breadth-first pass that closes every descendant, while the root keeps its own opened state.
     * Null child lists are skipped. Each node is cast to AbstractTreeNode, so every descendant
     * must be one.
     */
    public static ITreeNode<Object> setOpen(ITreeNode<Object> root) {

        Queue<ITreeNode<Object>> queue = new LinkedList<>();
        if (root.getChildren() != null) {
            queue.addAll(root.getChildren());
        }
        while (!queue.isEmpty()) {
            AbstractTreeNode<Object> node = (AbstractTreeNode<Object>)queue.poll();
            node.SetIsOpened(false);
            List<ITreeNode<Object>> children = node.getChildren();
            if (children != null) {
                queue.addAll(children);
            }
        }

        return root;
    }

    /**
     * Each row becomes an opened child, expandable when isleaf is false, with orgcode passed as
     * the currency part of the name. When a row arrives after TREE_LOAD_SIZE rows have been added,
     * a blue load-more node with id parent id plus LOADMORE is added in its place, and parent is
     * returned at once. Example: with a size of 2, three rows give two children and a load-more
     * node, while exactly two rows give no load-more node. A null addNodes leaves parent
     * unchanged.
     */
    public static TreeNode getAddPageOrgCslTree(DynamicObjectCollection addNodes, TreeNode parent, String showType) {
        if (addNodes != null) {
            int i = 0;
            TreeNode child = null;
            for (DynamicObject object : addNodes) {
                child = null;
                if (i == ReportListPlugin.TREE_LOAD_SIZE.intValue()) {
                    child = new TreeNode(parent.getId(), parent.getId() + LOADMORE,
                            ResManager.loadKDString("...加载更多...", "TreeBuilder_0", "epm-eb-budget"));
                    child.setColor("#2E2EFE");
                    parent.addChild(child);
                    return parent;
                }
                String id = object.getString("id");
                String name = object.getString("name");
                String number = object.getString("number");
                String orgcode = object.getString("orgcode");
                boolean isleaf = object.getBoolean("isleaf");
                String parentId = object.getString("parent");
                String formatName = TreeBuilder.formatDisplayName(showType, name, number, orgcode);
                child = new TreeNode(parentId, id, formatName, !isleaf);
                child.setIsOpened(true);
                parent.addChild(child);
                i++;
            }
            return parent;
        }
        return parent;
    }
}
