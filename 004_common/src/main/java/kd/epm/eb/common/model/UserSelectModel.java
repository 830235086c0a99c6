/*
 * Bean holding a user's current selection: model, organization, period, currency, version,
 * business model, budget period, modifier, application type and form id. It has no logic, only
 * getters and setters. Id fields are held as Long and start null, isOnlyModel starts false, and
 * modelType starts as an empty string.
 */
package kd.epm.eb.common.model;

import java.util.Date;

import kd.epm.eb.common.enums.ApplicationTypeEnum;

public class UserSelectModel {
    private Long id;
    private Long model;
    private Long org;
    private Long period;
    private Long currency;
    private Long modifier;
    private Long version;
    private ApplicationTypeEnum application;
    private boolean isOnlyModel;
    private String formid;
    /**
     * The Date is stored and returned by reference, so changes the caller makes to it afterwards
     * are seen here.
     */
    private Date date;
    /**
     * Starts as "", so getModelType returns null only if null is set explicitly.
     */
    private String modelType = "";
    private Long bizModelId; //业务模型
    private Long budgetPeriodId; //预算期间

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public ApplicationTypeEnum getApplication() {
        return application;
    }

    public void setApplication(ApplicationTypeEnum application) {
        this.application = application;
    }

    public boolean isOnlyModel() {
        return isOnlyModel;
    }

    public void setOnlyModel(boolean onlyModel) {
        isOnlyModel = onlyModel;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public String getFormid() {
        return formid;
    }

    public void setFormid(String formid) {
        this.formid = formid;
    }


    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getBudgetPeriodId() {
        return budgetPeriodId;
    }

    public void setBudgetPeriodId(Long budgetPeriodId) {
        this.budgetPeriodId = budgetPeriodId;
    }
}
