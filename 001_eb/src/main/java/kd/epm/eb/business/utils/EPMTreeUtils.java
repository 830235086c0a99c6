/*
 * Thin facade over BCMTreeUtils. Each method forwards its arguments unchanged and, where it has
 * one, returns that method's result, so building, filtering and expanding the member tree for the
 * shared-member F7 behave as they do there, with no extra checks added.
 */
package kd.epm.eb.business.utils;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.ebcommon.common.util.BCMTreeUtils;

/**
 * 成员树工具（共享成员F7 用），树的组装、过滤与展开与 BCMTreeUtils 相同。
 */
public class EPMTreeUtils {

    /**
     * 把成员行挂到树上，父节点不在列表中的行（断点）挂在 headId 下
     */
    public static TreeNode setEntryNodeWithBreak(TreeNode membertree, List<Map<String, String>> menberList, String headId) {
        return BCMTreeUtils.setEntryNodeWithBreak(membertree, menberList, headId);
    }

    /**
     * 过滤树：不满足条件的叶子节点被去掉
     */
    public static TreeNode filterTree(TreeNode membertree, Predicate<? super TreeNode> predicate) {
        // The predicate is passed straight through; which nodes it removes is decided by
        // BCMTreeUtils.
        return BCMTreeUtils.filterTree(membertree, predicate);
    }

    /**
     * 展开全部节点
     */
    public static void spreadAllNode(TreeNode membertree) {
        BCMTreeUtils.spreadAllNode(membertree);
    }
}
