/*
 * Describes one step on an execution-analysis drill path: the control it sits in, the dimension
 * and member drilled into, the members of the clicked row, and whether it is a main path or a
 * branch. A branch links to its main path through parentPath. Equality and hash code use only the
 * dimension key and the member. Two items that differ in key, name or control but share dimension
 * and member therefore count as one item in sets and maps.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * 执行分析钻取路径上的一项。
 */
public class PathItem implements Serializable {

    /**
     * Explicit serial version for serialized path items.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 路径标识，形如 编码_序号_path
     */
    private String key;
    /**
     * 显示名称
     */
    private String name;
    /**
     * 所在控件
     */
    private String controlKey;
    /**
     * 维度编码
     */
    private String dimKey;
    /**
     * 成员编码
     */
    private String member;
    /**
     * 点击行的各维成员编码
     */
    private List<String> memberList;
    /**
     * 是否主路径
     */
    private boolean mainPath;
    /**
     * 分支路径所属的主路径
     */
    private PathItem parentPath;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getControlKey() {
        return controlKey;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }

    public String getDimKey() {
        return dimKey;
    }

    public void setDimKey(String dimKey) {
        this.dimKey = dimKey;
    }

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public List<String> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<String> memberList) {
        this.memberList = memberList;
    }

    public boolean isMainPath() {
        return mainPath;
    }

    public void setMainPath(boolean mainPath) {
        this.mainPath = mainPath;
    }

    public PathItem getParentPath() {
        return parentPath;
    }

    public void setParentPath(PathItem parentPath) {
        // parentPath holds another PathItem, so serializing a branch item also serializes its main
        // path.
        this.parentPath = parentPath;
    }

    /**
     * Two items are equal when they stand for the same member of the same dimension.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PathItem)) {
            return false;
        }
        PathItem that = (PathItem) o;
        // Example: items with dimKey "Entity" and member "E01" are equal even when their keys are
        // "A" and "B". Objects.equals also makes two null dimKeys match each other.
        return Objects.equals(dimKey, that.dimKey) && Objects.equals(member, that.member);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps the equals and hashCode
        // contract. Changing dimKey or member on an item already in a HashSet leaves it in the
        // wrong bucket.
        return Objects.hash(dimKey, member);
    }
}
