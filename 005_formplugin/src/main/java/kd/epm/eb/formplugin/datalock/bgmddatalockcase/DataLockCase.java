/*
 * Mutable carrier of a case between the page and the case service; the save operation fills it
 * from the page fields. The four range lists start empty, and their setters turn null into an
 * empty list, so the getters never return null.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据锁定方案（bgmd_datalockcase）：体系、业务模型、组织视图及锁定范围（期间、版本、数据类型、审计轨迹）.
 */
public class DataLockCase implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Left null by the save operation when the new-case button was used or no case is current.
     */
    private Long id;

    private String name;

    private Long modelId;

    private Long bizModelId;

    private Long entityViewId;

    /**
     * Each list holds the base data ids of the selected members. Getters return the live list, and
     * setters keep the given list without copying, so later changes by the caller show through.
     */
    private List<Long> periods = new ArrayList<>(16);

    private List<Long> versions = new ArrayList<>(16);

    private List<Long> datatypes = new ArrayList<>(16);

    private List<Long> audittrails = new ArrayList<>(16);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public List<Long> getPeriods() {
        return periods;
    }

    public void setPeriods(List<Long> periods) {
        this.periods = periods == null ? new ArrayList<>(0) : periods;
    }

    public List<Long> getVersions() {
        return versions;
    }

    public void setVersions(List<Long> versions) {
        this.versions = versions == null ? new ArrayList<>(0) : versions;
    }

    public List<Long> getDatatypes() {
        return datatypes;
    }

    public void setDatatypes(List<Long> datatypes) {
        this.datatypes = datatypes == null ? new ArrayList<>(0) : datatypes;
    }

    public List<Long> getAudittrails() {
        return audittrails;
    }

    public void setAudittrails(List<Long> audittrails) {
        this.audittrails = audittrails == null ? new ArrayList<>(0) : audittrails;
    }
}
