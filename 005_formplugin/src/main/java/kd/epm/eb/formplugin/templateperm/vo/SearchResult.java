package kd.epm.eb.formplugin.templateperm.vo;

import java.util.List;
import kd.bos.entity.tree.TreeNode;

public class SearchResult {

    public SearchResult() {
        // GAP: body to write
    }

    public SearchResult(List hitNode) {
        // GAP: body to write
    }

    public TreeNode next(int value) {
        // GAP: body to write
        return null;
    }

    public TreeNode pre(int i) {
        // GAP: body to write
        return null;
    }
}
