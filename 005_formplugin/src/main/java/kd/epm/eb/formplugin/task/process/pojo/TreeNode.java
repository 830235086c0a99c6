package kd.epm.eb.formplugin.task.process.pojo;

public class TreeNode {

    public void addChildNode(TreeNode childNode) {
        // GAP: body to write
    }

    public boolean hasChild() {
        // GAP: body to write
        return false;
    }
}
