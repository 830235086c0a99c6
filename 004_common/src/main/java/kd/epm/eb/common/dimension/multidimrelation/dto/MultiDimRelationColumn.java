/*
 * Holds one relation column: a row id, the owning relation id, the column key it binds to, and the
 * dimension and member it refers to by number and by id. It has only getters and setters, so
 * nothing here keeps the number fields and id fields in step.
 */
package kd.epm.eb.common.dimension.multidimrelation.dto;

public class MultiDimRelationColumn {

     private Long id;
     private String dimensionNumber;
     private String dimensionMemberNumber;
     private Long dimensionMemberId;
     /**
      * Links this column to its parent relation record by id; nothing in this class checks that
      * the record exists.
      */
     private Long relationId;
     private String dimColumnKey;

    public Long getRelationId() {
        return relationId;
    }

    public void setRelationId(Long relationId) {
        this.relationId = relationId;
    }

    public String getDimColumnKey() {
        return dimColumnKey;
    }

    public void setDimColumnKey(String dimColumnKey) {
        this.dimColumnKey = dimColumnKey;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getDimensionMemberNumber() {
        return dimensionMemberNumber;
    }

    public void setDimensionMemberNumber(String dimensionMemberNumber) {
        this.dimensionMemberNumber = dimensionMemberNumber;
    }

    public Long getDimensionMemberId() {
        return dimensionMemberId;
    }

    public void setDimensionMemberId(Long dimensionMemberId) {
        this.dimensionMemberId = dimensionMemberId;
    }
}
