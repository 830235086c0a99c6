/*
 * Builds the three left-hand trees of the report scheme edit page. The organization tree comes
 * from Entity dimension members in the model cache, the organization property tree from the member
 * property cache, and the template tree from database queries on template catalogs, budget
 * templates and apply templates. Each public method returns without doing anything when the model
 * id is empty. Each one then passes its finished root to show. The template tree also stores a map
 * from template id to template type under a second cache key.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;

/**
 * 填报方案编辑界面左侧的树：组织树、组织属性树、模板树。树建好后加到树控件上，并以 json 存入页面缓存（供树搜索使用）。
 */
public class ReportSchemeEditHelper {

    /** 模板类型：预算模板 */
    public static final String TEMPLATE_TYPE_BUDGET = "0";
    /** 模板类型：申报模板 */
    public static final String TEMPLATE_TYPE_APPLY = "1";

    /**
     * Id of the synthetic root. The property and template trees use it, and so does the
     * organization tree when no root member is found. Property nodes and the apply template group
     * take it as their parentid.
     */
    private static final String ROOT = "root";

    private ReportSchemeEditHelper() {
    }

    /**
     * NUMBER gives only the number and NAME gives only the name. Any other value, null included,
     * joins both with one space: number "A01" and name "Sales" give "A01 Sales".
     */
    private static String getText(ShowTypeEnum showType, String number, String name) {
        if (showType == ShowTypeEnum.NUMBER) {
            return number;
        }
        if (showType == ShowTypeEnum.NAME) {
            return name;
        }
        return number + " " + name;
    }

    /**
     * Only parentid, id and text are set. A node is placed in the tree by addChild; parentid alone
     * does not attach it anywhere.
     */
    private static TreeNode newNode(String parentId, String id, String text) {
        TreeNode node = new TreeNode();
        node.setParentid(parentId);
        node.setId(id);
        node.setText(text);
        return node;
    }

    /**
     * The root is opened so its first level is visible. The cached JSON is the whole subtree, so
     * this must run after every addChild call. The tree view and the cache are each written only
     * when their arguments are non-null.
     */
    private static void show(TreeView treeView, IPageCache pageCache, String cacheKey, TreeNode root) {
        root.setIsOpened(true);
        if (treeView != null) {
            treeView.addNode(root);
        }
        if (pageCache != null && cacheKey != null) {
            pageCache.put(cacheKey, SerializationUtils.toJsonString(root));
        }
    }

    /**
     * 组织树：组织视图中的全部组织，根为组织维度的根成员（parentid 为空）
     */
    public static void refreshOrgTree(ShowTypeEnum showTypeByValue, Long modelId, TreeView treeView, IPageCache pageCache, String cacheKey, Long orgView) {
        // With no model there is no tree, and the tree view and cache are left as they were.
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String entityNumber = SysDimensionEnum.Entity.getNumber();
        // Entity members of the given organization view, fetched with the dimension number as both
        // dimension and start member and with the ALL range.
        List<Member> members = modelCache.getMember(entityNumber, orgView, entityNumber, RangeEnum.ALL.getIndex());
        // Keyed by member id and kept in member order, so the second pass can look up parent
        // nodes.
        Map<Long, TreeNode> nodeMap = new LinkedHashMap<>(members.size());
        TreeNode root = null;
        for (Member member : members) {
            // Members whose number ends with "offsetentry" get no node. Their children then find
            // no parent in the map and hang directly under the root.
            if (member.getNumber().endsWith("offsetentry")) {
                continue;
            }
            TreeNode node = newNode(String.valueOf(member.getParentId()), String.valueOf(member.getId()),
                    getText(showTypeByValue, member.getNumber(), member.getName()));
            nodeMap.put(member.getId(), node);
            // The member whose number equals the dimension number becomes the root, and its
            // parentid is cleared so it sits at the top level.
            if (entityNumber.equals(member.getNumber())) {
                root = node;
                root.setParentid("");
            }
        }
        // Fallback root labeled with the dimension name, or with the dimension number if the
        // dimension is not in the cache.
        if (root == null) {
            Dimension dimension = modelCache.getDimension(entityNumber);
            root = newNode("", ROOT, dimension == null ? entityNumber : dimension.getName());
        }
        // Linking runs only after every node exists, so a member listed before its parent still
        // finds it. A node whose parent is not in the map goes under the root, but its parentid
        // keeps the original parent id.
        for (Member member : members) {
            TreeNode node = nodeMap.get(member.getId());
            // Skipping the root stops it from being added as its own child.
            if (node == null || node == root) {
                continue;
            }
            TreeNode parent = nodeMap.get(member.getParentId());
            (parent == null ? root : parent).addChild(node);
        }
        show(treeView, pageCache, cacheKey, root);
    }

    /**
     * 组织属性树：根（id 为 root）下是组织维度的自定义属性，属性下是属性值（节点 id 为属性值 id）
     */
    public static void refreshOrgPropTree(ShowTypeEnum showTypeByValue, Long modelId, TreeView treeView, IPageCache pageCache, String cacheKey, Long orgView) {
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        TreeNode root = newNode("", ROOT, ResManager.loadKDString("组织属性", "ReportSchemeEditHelper_0", "epm-eb-formplugin"));
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        List<CustomProperty> properties = memberPropCache.getPropertiesByDim(SysDimensionEnum.Entity.getNumber());
        if (properties != null) {
            for (CustomProperty property : properties) {
                // Property ids get the "prop_" prefix, but value ids stay raw. Property 100
                // becomes "prop_100", and its value 200 becomes "200" with parentid "prop_100". A
                // property is shown even when it has no values.
                TreeNode propNode = newNode(ROOT, "prop_" + property.getId(), getText(showTypeByValue, property.getNumber(), property.getName()));
                root.addChild(propNode);
                List<CustomPropertyValue> values = memberPropCache.getPropertyValuesByProp(property.getId());
                if (values != null) {
                    for (CustomPropertyValue value : values) {
                        propNode.addChild(newNode(propNode.getId(), String.valueOf(value.getId()),
                                getText(showTypeByValue, value.getNumber(), value.getName())));
                    }
                }
            }
        }
        show(treeView, pageCache, cacheKey, root);
    }

    /**
     * 模板树：根下为模板分类（含业务模型下的预算模板）和“申报模板”分组（体系的申报模板）；
     * 模板节点放入 selectTreeNodeList，模板类型（0 预算模板、1 申报模板）按模板 id 存入页面缓存 typeCacheKey
     */
    public static void getAllNode(ShowTypeEnum showTypeByValue, List<TreeNode> selectTreeNodeList, IPageCache pageCache, String cacheKey,
                                  long bizRangeId, Long modelId, TreeView treeView, String typeCacheKey) {
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        TreeNode root = newNode("", ROOT, ResManager.loadKDString("全部模板", "ReportSchemeEditHelper_1", "epm-eb-formplugin"));
        // If an id comes back from both the budget and the apply queries, the apply loop runs
        // later and its "1" overwrites "0".
        Map<String, String> templateTypeMap = new HashMap<>(16);
        QFilter modelFilter = new QFilter("model", "=", modelId);

        Map<String, TreeNode> catalogMap = new LinkedHashMap<>(16);
        // Catalogs are sorted by level and then sequence, so the map holds shallower catalogs
        // first. Each catalog's parentid is its parent catalog's id.
        for (DynamicObject catalog : QueryServiceHelper.query("eb_templatecatalog", "id,name,number,parent",
                new QFilter[]{modelFilter}, "level,sequence")) {
            catalogMap.put(catalog.getString("id"), newNode(catalog.getString("parent"), catalog.getString("id"),
                    getText(showTypeByValue, catalog.getString("number"), catalog.getString("name"))));
        }
        QFilter templateFilter = new QFilter("model", "=", modelId);
        // A bizRangeId of 0 means no business model restriction. Otherwise only templates whose
        // dataset belongs to that business model are loaded.
        if (bizRangeId != 0L) {
            templateFilter.and(new QFilter("dataset.businessmodel", "=", bizRangeId));
        }
        for (DynamicObject template : QueryServiceHelper.query("eb_templateentity", "id,name,number,templatecatalog",
                new QFilter[]{templateFilter}, "number")) {
            TreeNode node = newNode(template.getString("templatecatalog"), template.getString("id"),
                    getText(showTypeByValue, template.getString("number"), template.getString("name")));
            // A template whose catalog is not among the model's catalogs goes directly under the
            // root.
            TreeNode catalog = catalogMap.get(template.getString("templatecatalog"));
            (catalog == null ? root : catalog).addChild(node);
            templateTypeMap.put(node.getId(), TEMPLATE_TYPE_BUDGET);
            if (selectTreeNodeList != null) {
                selectTreeNodeList.add(node);
            }
        }
        // 从最深的分类开始挂到上级，没有模板的分类不显示
        List<TreeNode> catalogs = new java.util.ArrayList<>(catalogMap.values());
        // Reversing puts the deepest catalogs first. A child catalog therefore joins its parent
        // before the parent's own emptiness check, so a catalog holding only a non-empty
        // sub-catalog is still shown.
        java.util.Collections.reverse(catalogs);
        for (TreeNode catalog : catalogs) {
            TreeNode parent = catalogMap.get(catalog.getParentid());
            // Example: A (level 1) contains B (level 2), which holds template T. B is checked
            // first, has T, and is added to A. A now has B as a child and is added to the root.
            if (catalog.getChildren() == null || catalog.getChildren().isEmpty()) {
                continue;
            }
            (parent == null ? root : parent).addChild(catalog);
        }

        // The group is built detached and is attached below only if it received templates. Being
        // attached last puts it after the catalogs.
        TreeNode applyGroup = newNode(ROOT, "applytemplate", ResManager.loadKDString("申报模板", "ReportSchemeEditHelper_2", "epm-eb-formplugin"));
        // Apply templates are filtered by model only; bizRangeId does not apply to them.
        for (DynamicObject template : QueryServiceHelper.query("eb_applytemplate", "id,name,number",
                new QFilter[]{new QFilter("model", "=", modelId)}, "number")) {
            TreeNode node = newNode(applyGroup.getId(), template.getString("id"),
                    getText(showTypeByValue, template.getString("number"), template.getString("name")));
            applyGroup.addChild(node);
            templateTypeMap.put(node.getId(), TEMPLATE_TYPE_APPLY);
            if (selectTreeNodeList != null) {
                selectTreeNodeList.add(node);
            }
        }
        if (applyGroup.getChildren() != null && !applyGroup.getChildren().isEmpty()) {
            root.addChild(applyGroup);
        }
        show(treeView, pageCache, cacheKey, root);
        // The type map is byte-serialized rather than stored as JSON. It is written only when both
        // pageCache and typeCacheKey are non-null.
        if (pageCache != null && typeCacheKey != null) {
            pageCache.put(typeCacheKey, ObjectSerialUtil.toByteSerialized(templateTypeMap));
        }
    }
}
