/*
 * Holds one approver setting as a serializable bean: approver type and range, an organization key,
 * a workflow role, a relation range, a reference property, the relation as an enum, and a person.
 * Getters and setters only store and return values.
 */
package kd.epm.eb.common.centralapproval.entity;

import java.io.Serializable;

import kd.epm.eb.common.centralapproval.ApproverRelationEnum;

public class ApproverDto implements Serializable {
    //审批人类型
    private String auditortype;
    //审批人范围
    private String auditorrange;
    //组织Id key
    private String billorgkey;
    //审批的工作流角色
    private Long wfrole;
    //审批关系范围
    private String relationtype;
    //引用属性
    private String referenceperson;
    //审批关系
    private ApproverRelationEnum relation;
    /**
     * person and wfrole are boxed Longs that stay null until set, so unboxing a getter's result
     * into a long before the setter has run throws a NullPointerException.
     */
    private Long person;

    public String getAuditortype() {
        return auditortype;
    }

    public void setAuditortype(String auditortype) {
        this.auditortype = auditortype;
    }

    public String getAuditorrange() {
        return auditorrange;
    }

    public void setAuditorrange(String auditorrange) {
        this.auditorrange = auditorrange;
    }

    public String getBillorgkey() {
        return billorgkey;
    }

    public void setBillorgkey(String billorgkey) {
        this.billorgkey = billorgkey;
    }

    public String getRelationtype() {
        return relationtype;
    }

    public void setRelationtype(String relationtype) {
        this.relationtype = relationtype;
    }

    public String getReferenceperson() {
        return referenceperson;
    }

    public void setReferenceperson(String referenceperson) {
        this.referenceperson = referenceperson;
    }

    public ApproverRelationEnum getRelation() {
        return relation;
    }

    /**
     * The relation is typed by the enum here, while relationtype stays a String; nothing links the
     * two, so the caller keeps them consistent.
     */
    public void setRelation(ApproverRelationEnum relation) {
        this.relation = relation;
    }

    public Long getWfrole() {
        return wfrole;
    }

    public void setWfrole(Long wfrole) {
        this.wfrole = wfrole;
    }

    public Long getPerson() {
        return person;
    }

    public void setPerson(Long person) {
        this.person = person;
    }
}
