package kd.epm.eb.formplugin.templateperm.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * The tree nodes a search found and a cursor stepping through them; before the first step the
 * cursor is at -1.
 */
public class SearchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<TreeNode> searchNodes;

    private int pos = -1;

    public SearchResult() {
        this.searchNodes = new ArrayList<>(0);
    }

    public SearchResult(List<TreeNode> searchNodes) {
        this.searchNodes = searchNodes == null ? new ArrayList<>(0) : searchNodes;
    }

    /**
     * Moves the cursor by the step (negative to go back) and gives the node there; a step that
     * would leave the list is undone and gives null.
     */
    public TreeNode next(int step) {
        this.pos += step;
        if (this.pos >= 0 && this.pos < this.searchNodes.size()) {
            return this.searchNodes.get(this.pos);
        }
        this.pos -= step;
        return null;
    }

    /**
     * The node the cursor was on before the last step of this size, without moving; null when
     * there was none.
     */
    public TreeNode pre(int step) {
        int prePos = this.pos - step;
        if (prePos >= 0 && prePos < this.searchNodes.size()) {
            return this.searchNodes.get(prePos);
        }
        return null;
    }
}
