/*
 * Holds a list of matched tree nodes and a cursor that starts before the first node.
 */
package kd.epm.eb.budget.formplugin.template;

import java.io.Serializable;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

class SearchResult implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private List<TreeNode> searchNodes;
    private int pos;
    
    public SearchResult(List<TreeNode> searchNodes) {
        this.searchNodes = searchNodes;
        this.pos = -1;
    }
    
    /**
     * Moves the cursor by step. If the new position would leave the list, the move is undone and
     * null is returned, so a failed move leaves pos where it was.
     */
    public TreeNode next(int step) {
        this.pos += step;
        if (this.pos >= 0 && this.pos < this.searchNodes.size()) {
            return this.searchNodes.get(this.pos);
        }
        this.pos -= step;
        return null;
    }
    
    public TreeNode get() {
        if (this.pos >= 0 && this.pos < this.searchNodes.size())
            return this.searchNodes.get(this.pos);
        else
            return null;
    }
}
