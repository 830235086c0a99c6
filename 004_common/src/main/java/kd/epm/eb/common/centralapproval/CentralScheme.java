/*
 * Holds one central approval scheme as a plain mutable bean: id, name, number, status, last
 * modifier and date, account and entity id sets, matching member lists, a central entity member,
 * central and collect entity ids, approver ids and a business range id. The full constructor fills
 * the scalar and id fields in one call, while the member objects and bizRangeId can only be filled
 * by setters afterwards. Nothing in the class links the id sets to the member lists, so callers
 * must keep them consistent themselves.
 */
package kd.epm.eb.common.centralapproval;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Member;

/**
 * 集合审批单信息
 */
public class CentralScheme {
    /**
     * Numeric fields default to 0L and status to false rather than null, so an empty-constructed
     * scheme reads as id 0 with no approvers instead of failing on unboxing.
     */
    private Long Id = 0L;
    private String name = null;
    private String number = null;
    private Boolean status = false;
    private Long modifier = 0L;
    private Date modifyDate = null;
    private Set<Long> accounts = new HashSet<Long>(16);
    private Set<Long> entities = new HashSet<Long>(16);
    private List<Member> accountMembers = new ArrayList<>();
    private List<Member> entityMembers = new ArrayList<>();
    private Member centralEntityMember = new Member();
    private Long centralEntity = 0L;
    private Long collectEntity = 0L;
    private Set<Long> approvers = new HashSet<Long>(16);
    private Long bizRangeId = 0L;

    /**
     * Stores the given sets by reference instead of copying them, so a null argument replaces the
     * empty default; accountMembers, entityMembers, centralEntityMember and bizRangeId keep their
     * defaults.
     */
    public CentralScheme(Long id, String name, String number, Boolean status, Long modifier, Date modifyDate,
                         Set<Long> accounts, Set<Long> entities,
                         Long centralEntity, Long collectEntity, Set<Long> approvers) {
        this.Id = id;
        this.name = name;
        this.number = number;
        this.status = status;
        this.modifier = modifier;
        this.modifyDate = modifyDate;
        this.accounts = accounts;
        this.entities = entities;
        this.centralEntity = centralEntity;
        this.collectEntity = collectEntity;
        this.approvers = approvers;

    }

    /**
     * 空的构造方法
     */
    public CentralScheme() {
    }


    public Long getId() {
        return Id;
    }

    public void setId(Long id) {
        Id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Set<Long> getAccounts() {
        return accounts;
    }

    public void setAccounts(Set<Long> accounts) {
        this.accounts = accounts;
    }

    public Set<Long> getEntities() {
        return entities;
    }

    public void setEntities(Set<Long> entities) {
        this.entities = entities;
    }

    public Long getCentralEntity() {
        return centralEntity;
    }

    public void setCentralEntity(Long centralEntity) {
        this.centralEntity = centralEntity;
    }

    public Long getCollectEntity() {
        return collectEntity;
    }

    public void setCollectEntity(Long collectEntity) {
        this.collectEntity = collectEntity;
    }

    public Set<Long> getApprovers() {
        return approvers;
    }

    public void setApprovers(Set<Long> approvers) {
        this.approvers = approvers;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }


    /**
     * Starts as an empty list and is not derived from getAccounts; it holds whatever
     * setAccountMembers last stored.
     */
    public List<Member> getAccountMembers() {
        return accountMembers;
    }

    public void setAccountMembers(List<Member> accountMembers) {
        this.accountMembers = accountMembers;
    }

    public List<Member> getEntityMembers() {
        return entityMembers;
    }

    public void setEntityMembers(List<Member> entityMembers) {
        this.entityMembers = entityMembers;
    }


    /**
     * Defaults to a freshly built Member rather than null, so callers get an object even before
     * setCentralEntityMember runs; it is kept apart from the centralEntity id.
     */
    public Member getCentralEntityMember() {
        return centralEntityMember;
    }

    public void setCentralEntityMember(Member centralEntityMember) {
        this.centralEntityMember = centralEntityMember;
    }

    public Long getBizRangeId() {
        return bizRangeId;
    }

    public void setBizRangeId(Long bizRangeId) {
        this.bizRangeId = bizRangeId;
    }
}
