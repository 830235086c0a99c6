/*
 * Tree node for integration categories that adds a number code and a sibling order to the base
 * node; it extends the raw base type, so its attached data and its children are untyped.
 */
package kd.epm.eb.common.tree.integrationcate;

import kd.epm.eb.common.tree.AbstractTreeNode;

/**
 * 方案分类树节点（eb_rpa_integration_cate）
 */
public class IntegrationCateTree extends AbstractTreeNode {

    private static final long serialVersionUID = 1L;

    private String number;

    /**
     * 同级顺序
     */
    private int seq;

    public IntegrationCateTree() {
    }

    public IntegrationCateTree(Long id, String name, String number) {
        super(id, name);
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
