package kd.epm.eb.common.tree.templatecatalog;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.tree.AbstractTreeNode;

public class TemplateCataLogTree extends AbstractTreeNode {

    public TemplateCataLogTree() {
        // GAP: body to write
    }

    public TemplateCataLogTree(Object value, Object value2, Object value3) {
        // GAP: body to write
    }

    public TemplateCataLogTree(long value, Object value2, Object value3) {
        // GAP: body to write
    }

    public TemplateCataLogTree(Long id, String name, String number) {
        // GAP: body to write
    }

    public TemplateCataLogTree(Object value, String rootName, String value2) {
        // GAP: body to write
    }

    public Set<AbstractTreeNode> getChildren() {
        // GAP: body to write
        return null;
    }

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public void setLongnumber(Object longnumber) {
        // GAP: body to write
    }

    public void setSeq(Object seq) {
        // GAP: body to write
    }

    public Long getId() {
        // GAP: body to write
        return null;
    }

    public void setParent(AbstractTreeNode curNode) {
        // GAP: body to write
    }

    public void setData(Map data) {
        // GAP: body to write
    }

    public void SetIsOpened(boolean value) {
        // GAP: body to write
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }

    public void addChild(TemplateCataLogTree share) {
        // GAP: body to write
    }

    public Object getParent() {
        // GAP: body to write
        return null;
    }

    public Object getSeq() {
        // GAP: body to write
        return null;
    }
}
