/*
 * Organisation tree node carrying a number, a storage type, a base display name and a running
 * child count. TreeBuilder creates these, and TreeModel copies the storage type into the type of
 * the page tree node.
 */
package kd.epm.eb.budget.formplugin.tree.report;

import kd.epm.eb.budget.formplugin.tree.AbstractTreeNode;
import kd.epm.eb.budget.formplugin.tree.ITreeNode;

public class OrgTreeNode extends AbstractTreeNode<Object> {
    private static final long serialVersionUID = 1L;

    private String number;
    private String storagetype;
    /**
     * Base name kept unchanged so that the count suffix can be built from it.
     */
    private String finalname;

    /**
     * Kept in step by the overridden addChild, removeChild and removeAll. TreeBuilder appends it
     * to the name, so a finalname of "S01 Sales" with three children becomes "S01 Sales(3)".
     */
    private int childsize = 0;

    private String parentId;

    /**
     * Boxed so that null can mean no explicit leaf state; see isLeaf.
     */
    private Boolean isLeaf;

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public Boolean getLeaf() {
        return isLeaf;
    }

    public void setLeaf(Boolean leaf) {
        isLeaf = leaf;
    }

    public OrgTreeNode(String id, String name) {
        super(id, name);
    }
    
    public OrgTreeNode(String id, String name, String number, String storagetype, String finalname) {
        super(id, name);
        this.number = number;
        this.storagetype = storagetype;
        this.finalname = finalname;
    }
    public OrgTreeNode(String id, String name, String number, String storagetype, String finalname,String newParentId,boolean isLeaf) {
        super(id, name);
        this.number = number;
        this.storagetype = storagetype;
        this.finalname = finalname;
        this.parentId = newParentId;
        this.isLeaf = isLeaf;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStoragetype() {
        return storagetype;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    public String getFinalname() {
        return finalname;
    }

    public void setFinalname(String finalname) {
        this.finalname = finalname;
    }

    public int getChildSize() {
        return childsize;
    }

    @Override
    public void addChild(ITreeNode<Object> child) {
        super.addChild(child);
        childsize++;
    }

    @Override
    public boolean removeChild(ITreeNode<Object> child) {
        boolean isremove = super.removeChild(child);
        if (isremove) {
            childsize--;
        }
        return isremove;
    }

    @Override
    public boolean removeAll() {
        this.childsize = 0;
        return super.removeAll();
    }

    @Override
    public boolean isLeaf() {
        // An explicit flag wins over the children, so a node with no loaded children still reports
        // itself as expandable when the flag is false.
        if (isLeaf!=null){
            return isLeaf;
        }
        return getChildren() == null || getChildren().size() == 0;
    }
}
