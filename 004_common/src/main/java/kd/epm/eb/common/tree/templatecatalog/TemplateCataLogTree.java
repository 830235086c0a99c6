/*
 * Catalog tree node that adds a number, a long number and a sibling order to the base node; it
 * extends the raw base type, so attached data and children are plain Objects.
 */
package kd.epm.eb.common.tree.templatecatalog;

import java.util.Set;

import kd.epm.eb.common.tree.AbstractTreeNode;

/**
 * 模板（报表）分类树节点；叶子节点为模板或报表，其数据（Map）中带有所属分类、模板类型等信息
 */
public class TemplateCataLogTree extends AbstractTreeNode {

    private static final long serialVersionUID = 1L;

    private String number;

    /**
     * 长编码，如 root.01；叶子节点为其编码
     */
    private String longnumber;

    /**
     * 同级顺序
     */
    private int seq;

    public TemplateCataLogTree() {
    }

    public TemplateCataLogTree(Long id, String name, String number) {
        super(id, name);
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * The children as a plain set, so callers may read them as catalog nodes.
     */
    @Override
    public Set getChildren() {
        // Returns the same live set the base class holds, so adding to it directly skips the
        // parent link that addChild sets.
        return super.getChildren();
    }
}
