/*
 * Describes one dimension member inside a relation item: its dimension by id and number, the bill
 * column it occupies, the member by id and number, and whether that member is a leaf.
 * BillAllMultiRelationDomain matches members to columns only through the column key.
 */
package kd.epm.eb.common.dimension.multidimrelation.dto;

import java.io.Serializable;

public class MultiDimRelationMember implements Serializable {
    private Long dimId;
    private String dimNumber;
    private String dimColumnKey;
    private Long dimMemberId;
    private String dimMemberNumber;
    /**
     * Primitive, so it is false until set; the accessors follow the isLeaf and setLeaf bean
     * pattern.
     */
    private boolean isLeaf;

    public String getDimMemberNumber() {
        return dimMemberNumber;
    }

    public void setDimMemberNumber(String dimMemberNumber) {
        this.dimMemberNumber = dimMemberNumber;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimColumnKey() {
        return dimColumnKey;
    }

    public void setDimColumnKey(String dimColumnKey) {
        this.dimColumnKey = dimColumnKey;
    }

    public Long getDimMemberId() {
        return dimMemberId;
    }

    public void setDimMemberId(Long dimMemberId) {
        this.dimMemberId = dimMemberId;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

}
