/*
 * Carries one user's remembered selection as a mutable bean. It holds the chosen model,
 * organization, year, period, scenario, currency and version ids as strings, the owning user, the
 * application, an optional form id and two flags. One flag, isSPConfig, decides whether an empty
 * period is still written.
 */
package kd.epm.eb.ebBusiness.model;

import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;

/**
 * A user's last selection (epm_userselect) with the ids kept as strings: model, organization,
 * year, period, scenario, currency and version, per application and optionally per form.
 */
public class UserSelectModel {
    /**
     * Ids are strings, so an unset one is null rather than 0.
     */
    private String id;
    private String model;
    private String org;
    private String year;
    private String period;
    private String scene;
    private String currency;
    private String version;
    /**
     * A boxed Long, so an owner that was never set stays null inside while the getter reports 0.
     */
    private Long modifier;
    private ApplicationTypeEnum application;
    /**
     * Read through isOnlyModel and set through setOnlyModel; only the field name keeps the is
     * prefix.
     */
    private boolean isOnlyModel;
    private boolean isSPConfig;
    private String formid;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The owning user; 0 when not set, which saveUserSelect treats as no owner.
     */
    public long getModifier() {
        // Checks for null before unboxing, since returning a null Long as a long would throw
        // NullPointerException.
        return modifier == null ? 0L : modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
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
        this.isOnlyModel = onlyModel;
    }

    /**
     * Whether the period is written even when empty (scenario with a period configuration).
     */
    public boolean isSPConfig() {
        return isSPConfig;
    }

    public void setSPConfig(boolean isSPConfig) {
        this.isSPConfig = isSPConfig;
    }

    public String getFormid() {
        return formid;
    }

    public void setFormid(String formid) {
        this.formid = formid;
    }
}
