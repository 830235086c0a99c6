/*
 * Walks kd.bos TreeNode hierarchies to collect the ids below a node, the ids of a node's
 * ancestors, and the distinct values that one key holds in the Map data of every node. Each public
 * entry returns early on null input and hands off to a recursive helper. The helper appends into a
 * collection that either the caller or the method creates, so results keep visit order.
 */
package kd.epm.eb.common.utils.tree;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.utils.StringUtils;

public class TreeNodeUtils {


    /**
     * 获取节点所有的子节点ID
     * @param rootNode 根节点
     * @param ids 子节点ID
     */
    public static void getChildrenNodeIds(TreeNode rootNode, Collection<String> ids){
        if(rootNode == null || ids == null){
            return;
        }

        // The starting node's own id is added before its descendants, so the output is a pre-order
        // listing that includes rootNode itself; when ids is a Set, a repeated id appears once.
        ids.add(rootNode.getId());
        if(rootNode.getChildren() != null){
            for (TreeNode child : rootNode.getChildren()) {
                getChildrenNodeIds(child,ids);
            }
        }

    }

    /**
     * 获取树节点的所有父节点路径ID
     * @param nodeId 当前节点ID
     * @param root 根节点
     */
    public static Set<String> getParentIds(String nodeId,TreeNode root){
        if(nodeId == null || root == null){
            return Collections.emptySet();
        }

        // Insertion order is kept, so ids come nearest parent first: for root R > A > B, asking
        // for B yields [A, R].
        LinkedHashSet<String> outParentIds = Sets.newLinkedHashSet();
        TreeNode treeNode = root.getTreeNode(nodeId);
        getParentIds(treeNode,root,outParentIds);
        return outParentIds;
    }

    /**
     * Does the same ancestor walk as above but appends into the caller's collection; a null nodeId
     * or root adds nothing.
     */
    public static void getParentIds(String nodeId,TreeNode root,Collection<String> outParentIds){
        if(nodeId == null || root == null ){
            return;
        }
        TreeNode treeNode = root.getTreeNode(nodeId);
        getParentIds(treeNode,root,outParentIds);
    }

    private static void getParentIds(TreeNode treeNode,TreeNode root, Collection<String> outParentIds){
        if(treeNode == null || root == null){
            return;
        }
        // Each step looks up the parent by its id from the root, and the recursion ends once that
        // lookup yields null; the node itself is never added.
        TreeNode parentNode = root.getTreeNode(treeNode.getParentid());
        if(parentNode != null){
            outParentIds.add(parentNode.getId());
            getParentIds(parentNode,root,outParentIds);
        }
    }



    public static Set<Object> getNodeProperty(TreeNode root, String proper) {

        if (root == null || StringUtils.isEmpty(proper)) {
            return Collections.emptySet();
        }
        LinkedHashSet<Object> outDtos = Sets.newLinkedHashSet();
        getNodeProperty(root, proper, outDtos);
        return outDtos;
    }


    /**
     * 获取树节点的所有参数属性
     *
     * @param root 根节点
     * @param proper 属性
     * @param properties 参数属性
     */
    private static void getNodeProperty(TreeNode root, String proper, Set<Object> properties) {
        // Only nodes whose data is a Map contribute, null values are skipped, and equal values are
        // kept once, in pre-order.
        if (root.getData() instanceof Map) {
            Map<String, Object> propertyMap = (Map<String, Object>) root.getData();//获取属性
            Object value = propertyMap.get(proper);
            if (value != null) {
                properties.add(value);
            }
        }
        if (root.getChildren() != null) {
            for (TreeNode child : root.getChildren()) {
                getNodeProperty(child, proper,properties);
            }
        }
    }
}
