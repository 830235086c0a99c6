/*
 * Holds one row of auditor relation data as a serializable bean of three Integers and a String,
 * with plain getters and setters.
 */
package kd.epm.eb.common.centralapproval.entity;

import java.io.Serializable;

public class AuditorRelationEntity implements Serializable {
    /**
     * All numeric fields are boxed Integers that are null until set, so auto-unboxing an unset
     * value throws a NullPointerException.
     */
    private Integer row;
    private Integer relationtype;
    private String referenceperson;
    private Integer relation;

    public Integer getRow() {
        return row;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public Integer getRelationtype() {
        return relationtype;
    }

    public void setRelationtype(Integer relationtype) {
        this.relationtype = relationtype;
    }

    public String getReferenceperson() {
        return referenceperson;
    }

    public void setReferenceperson(String referenceperson) {
        this.referenceperson = referenceperson;
    }

    public Integer getRelation() {
        return relation;
    }

    public void setRelation(Integer relation) {
        this.relation = relation;
    }
}
