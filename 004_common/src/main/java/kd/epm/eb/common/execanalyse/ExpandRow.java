/*
 * Describes one expanded row as a node holding a row index, the member expanded, an expanded-row
 * count, a parent link and child row indexes; serializing a node also serializes its parent chain.
 * Equality and hashing use the row, the member and the parent's hash code, which itself includes
 * the grandparent's. A node's identity therefore depends on its whole ancestor chain.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ExpandRow implements Serializable {

	private static final long serialVersionUID = 19970646439943773L;
	/**
     * 展开的行
     */
    private int row;
    /**
     * 实际展开的成员
     */
    private String member;
    /**
     * 父行的ExpandRow
     */
    private ExpandRow parent;
    /**
     * 展开的行数
     */
    private int sum;

    /**
     * 子行
     */
    private List<Integer> children;

    public ExpandRow(int row, String member, int sum) {
        this.row = row;
        this.member = member;
        this.sum = sum;
    }

    public ExpandRow(int row, ExpandRow parent, String member, int sum) {
        this.row = row;
        this.parent = parent;
        this.member = member;
        this.sum = sum;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public ExpandRow getParent() {
        return parent;
    }

    public void setParent(ExpandRow parent) {
        this.parent = parent;
    }

    /**
     * Returns 0 for a root node. Because row, member and parent feed hashCode, changing them
     * through the setters while the node sits in a HashSet or HashMap leaves it stored under the
     * old hash.
     */
    public int getParentHash() {
        return this.parent == null ? 0 : this.parent.hashCode();
    }

    public int getSum() {
        return sum;
    }

    public void setSum(int sum) {
        this.sum = sum;
    }

    /**
     * Creates the list on the first call, so toString prints null for children until this method
     * or setChildren runs.
     */
    public List<Integer> getChildren() {
        if (this.children == null) {
            this.children = new ArrayList<>(16);
        }
        return children;
    }

    public void setChildren(List<Integer> children) {
        this.children = children;
    }

    @Override
    public String toString() {
        return "ExpandRow{" +
                "row=" + row +
                ", member='" + member + '\'' +
                ", parent=" + (parent == null ? "" : parent.getMember()) +
                ", parentHash=" + this.getParentHash() +
                ", sum=" + sum +
                ", children=" + children +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ExpandRow expandRow = (ExpandRow) o;
        // member must be non-null on this node. Parents count as equal when their hash codes
        // match, without calling equals on them.
        return row == expandRow.getRow()
                && member.equals(expandRow.getMember())
                && this.getParentHash() == expandRow.getParentHash();
    }

    @Override
    public int hashCode() {
        // For example, row 3 with member M and no parent hashes as 31*(31*(31+3)+M.hashCode())+0.
        return Objects.hash(row, member, this.getParentHash());
    }
}
