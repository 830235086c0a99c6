/*
 * Prunes a TreeNode tree in place. Each node's children list is replaced by a new list without
 * children whose id is in the set, and the remaining children are then processed the same way
 * recursively.
 */
package kd.epm.eb.common.utils.base;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 
 * <p>类描述：树节点工具类
 *
 */

public class TreeNodeUtils {

    
    
    /**
    * <p> 方法描述:(递归移除id在filterIdStringSet中的子节点)
    * 
    * @param treeNode 树节点
    * @param filterIdStringSet 待移除的节点id
    */
    public static void filter(final TreeNode treeNode, final Set<String> filterIdStringSet) {
        List<TreeNode> childrenTreeNodeList = treeNode.getChildren();
        if (CollectionUtils.isEmpty(childrenTreeNodeList)) {
            return;
        }
        
        childrenTreeNodeList = childrenTreeNodeList.stream()
            .filter(item -> !filterIdStringSet.contains(item.getId()))
            .collect(Collectors.toList());
        
        treeNode.setChildren(childrenTreeNodeList);
        
        for (final TreeNode childrenTreeNode : childrenTreeNodeList) {
            // A removed child drops its whole subtree, because recursion only visits children that
            // were kept; the node passed in is never checked against the set.
            filter(childrenTreeNode, filterIdStringSet);
        }
            
    }

    
    
}
