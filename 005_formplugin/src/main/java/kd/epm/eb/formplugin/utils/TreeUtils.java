package kd.epm.eb.formplugin.utils;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public class TreeUtils {

    public static void expandRoot(TreeView leftTree, TreeNode root) {
        // GAP: body to write
    }
}
