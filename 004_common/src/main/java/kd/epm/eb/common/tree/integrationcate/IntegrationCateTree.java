package kd.epm.eb.common.tree.integrationcate;

import kd.epm.eb.common.tree.AbstractTreeNode;

public class IntegrationCateTree extends AbstractTreeNode {

    public IntegrationCateTree() {
        // GAP: body to write
    }

    public IntegrationCateTree(Object value, Object value2, Object value3) {
        // GAP: body to write
    }

    public IntegrationCateTree(Object value, String rootName, String value2) {
        // GAP: body to write
    }

    public IntegrationCateTree(long value, Object value2, Object value3) {
        // GAP: body to write
    }

    public void setSeq(Object seq) {
        // GAP: body to write
    }

    public void SetIsOpened(boolean value) {
        // GAP: body to write
    }

    public Object getChildren() {
        // GAP: body to write
        return null;
    }
}
