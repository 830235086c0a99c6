package kd.epm.eb.business.utils;

import java.util.List;
import kd.bos.entity.tree.TreeNode;

public class EPMTreeUtils {

    public static void setEntryNodeWithBreak(TreeNode membertree, List menberList, String headId) {
        // GAP: body to write
    }

    public static TreeNode filterTree(TreeNode membertree, Object value) {
        // GAP: body to write
        return null;
    }

    public static void spreadAllNode(TreeNode membertree) {
        // GAP: body to write
    }
}
