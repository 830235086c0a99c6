/*
 * A plain serializable holder for one scheme assignment. It records the scheme and its year, data
 * type and version, the assigner, model and business range ids, plus an order number, timestamps
 * and descriptive text. Three constructors fill different subsets of the fields. Everything else
 * is unvalidated getters and setters.
 */
package kd.epm.eb.business.reportscheme.entity;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class TebSchemeAssign implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after compatible changes to the class;
     * altering it makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 7903769822319147532L;

    private Long id;

    private Long schemeId;

    private Long year;

    private Long dataType;

    private Long version;

    private Long assignerId;

    private Long modelId;

    private Long bizrangeId;

    /**
     * A primitive int, so it reads 0 rather than null when never set.
     */
    private int seq;

    private Date assignTime;

    private String applyscope;

    /**
     * No constructor sets this; it is only filled through its setter.
     */
    private Date createdate;

    private OrmLocaleValue description;

    private String name;

    /**
     * Leaves every reference field null and the sequence number at 0, so the setters must supply
     * values.
     */
    public TebSchemeAssign() {
    }

    /**
     * Fills the core assignment fields but leaves id, applyscope, createdate, description and name
     * null.
     */
    public TebSchemeAssign(Long schemeId, Long year, Long dataType, Long version, Long assignerId, Long modelId, Long bizrangeId, int seq, Date assignTime) {
        this.schemeId = schemeId;
        this.year = year;
        this.dataType = dataType;
        this.version = version;
        this.assignerId = assignerId;
        this.modelId = modelId;
        this.bizrangeId = bizrangeId;
        this.seq = seq;
        this.assignTime = assignTime;
    }

    /**
     * The only constructor that sets description, which has no setter. Id and createdate stay
     * null.
     */
    public TebSchemeAssign(Long schemeId, Long year, Long dataType, Long version, Long assignerId, Long modelId, Long bizrangeId, int seq, Date assignTime, String applyscope, OrmLocaleValue description, String name) {
        this.schemeId = schemeId;
        this.year = year;
        this.dataType = dataType;
        this.version = version;
        this.assignerId = assignerId;
        this.modelId = modelId;
        this.bizrangeId = bizrangeId;
        this.seq = seq;
        this.assignTime = assignTime;
        this.applyscope = applyscope;
        this.description = description;
        this.name = name;
    }

    /**
     * Same as the nine-argument form but also sets id, for example for a record that already has
     * one.
     */
    public TebSchemeAssign(Long id, Long schemeId, Long year, Long dataType, Long version, Long assignerId, Long modelId, Long bizrangeId, int seq, Date assignTime) {
        this.id = id;
        this.schemeId = schemeId;
        this.year = year;
        this.dataType = dataType;
        this.version = version;
        this.assignerId = assignerId;
        this.modelId = modelId;
        this.bizrangeId = bizrangeId;
        this.seq = seq;
        this.assignTime = assignTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getYear() {
        return year;
    }

    public void setYear(Long year) {
        this.year = year;
    }

    public Long getDataType() {
        return dataType;
    }

    public void setDataType(Long dataType) {
        this.dataType = dataType;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getAssignerId() {
        return assignerId;
    }

    public void setAssignerId(Long assignerId) {
        this.assignerId = assignerId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizrangeId() {
        return bizrangeId;
    }

    public void setBizrangeId(Long bizrangeId) {
        this.bizrangeId = bizrangeId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Date getAssignTime() {
        return assignTime;
    }

    public void setAssignTime(Date assignTime) {
        this.assignTime = assignTime;
    }

    public String getApplyscope() {
        return applyscope;
    }

    public void setApplyscope(String applyscope) {
        this.applyscope = applyscope;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }

    /**
     * There is no matching setter, so description can only be set through the twelve-argument
     * constructor.
     */
    public OrmLocaleValue getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
