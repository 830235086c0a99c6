package kd.epm.eb.formplugin.utils;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public class TreeUtils {

    /**
     * Shows the root of a tree opened, so its first level is visible.
     */
    public static void expandRoot(TreeView leftTree, TreeNode root) {
        if (leftTree == null || root == null) {
            return;
        }
        root.setIsOpened(true);
        leftTree.expand(root.getId());
    }
}
