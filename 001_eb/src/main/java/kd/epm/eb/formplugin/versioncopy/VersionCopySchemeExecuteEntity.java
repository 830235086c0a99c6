/*
 * Holds the selection for one version copy run. Two parallel groups of version and audit trail
 * fields are marked _1 and _2, each with numbers, names and ids. The groups sit alongside the
 * model, business models, org view, data types, periods and a leaf flag. The type only stores and
 * returns values and performs no checks.
 */
package kd.epm.eb.formplugin.versioncopy;

import java.util.ArrayList;
import java.util.List;

/**
 * The scope of one version copy: model, business models, org view, source and target versions with
 * their audit trails, data types and periods.
 */
public class VersionCopySchemeExecuteEntity {

    /**
     * The parameterized constructor does not set this, so callers set it separately.
     */
    private Long modelId;
    /**
     * Collection fields start as empty lists. The getters return these live lists, so callers that
     * add to a returned list change this object.
     */
    private List<Long> businessModelId = new ArrayList<>(4);
    private Long orgView;
    private List<String> dataType = new ArrayList<>(8);
    private List<String> period = new ArrayList<>(16);
    /**
     * The _1 fields form one group of version number, name and id, and the _2 fields form the
     * other. The constructor sets only the numbers, so names and ids stay null until set.
     */
    private String version_1;
    private String versionName_1;
    private Long version_1_id;
    private String version_2;
    private String versionName_2;
    private Long version_2_id;
    /**
     * Each trial group holds three lists of numbers, names and ids. Nothing here keeps them the
     * same length or in matching order.
     */
    private List<String> trial_1 = new ArrayList<>(8);
    private List<String> trialName_1 = new ArrayList<>(8);
    private List<Long> trial_1_ids = new ArrayList<>(8);
    private List<String> trial_2 = new ArrayList<>(8);
    private List<String> trialName_2 = new ArrayList<>(8);
    private List<Long> trial_2_ids = new ArrayList<>(8);
    /**
     * Set only through the constructor or setLeaf. This type does not read it.
     */
    private boolean leaf;

    /**
     * Keeps the empty-list defaults and leaves every scalar field null or false.
     */
    public VersionCopySchemeExecuteEntity() {
    }

    /**
     * Stores the given lists by reference, so later changes by the caller show here. Passing null
     * replaces the empty default with null. The trial name and id lists keep their empty defaults.
     */
    public VersionCopySchemeExecuteEntity(List<String> dataType, List<String> period, String version_1, String version_2,
                                          List<String> trial_1, List<String> trial_2, boolean leaf,
                                          List<Long> businessModelId, Long orgView) {
        this.dataType = dataType;
        this.period = period;
        this.version_1 = version_1;
        this.version_2 = version_2;
        this.trial_1 = trial_1;
        this.trial_2 = trial_2;
        this.leaf = leaf;
        this.businessModelId = businessModelId;
        this.orgView = orgView;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<Long> getBusinessModelId() {
        return businessModelId;
    }

    public void setBusinessModelId(List<Long> businessModelId) {
        this.businessModelId = businessModelId;
    }

    public Long getOrgView() {
        return orgView;
    }

    public void setOrgView(Long orgView) {
        this.orgView = orgView;
    }

    public List<String> getDataType() {
        return dataType;
    }

    public void setDataType(List<String> dataType) {
        this.dataType = dataType;
    }

    public List<String> getPeriod() {
        return period;
    }

    public void setPeriod(List<String> period) {
        this.period = period;
    }

    public String getVersion_1() {
        return version_1;
    }

    public void setVersion_1(String version_1) {
        this.version_1 = version_1;
    }

    public String getVersionName_1() {
        return versionName_1;
    }

    public void setVersionName_1(String versionName_1) {
        this.versionName_1 = versionName_1;
    }

    public Long getVersion_1_id() {
        return version_1_id;
    }

    public void setVersion_1_id(Long version_1_id) {
        this.version_1_id = version_1_id;
    }

    public String getVersion_2() {
        return version_2;
    }

    public void setVersion_2(String version_2) {
        this.version_2 = version_2;
    }

    public String getVersionName_2() {
        return versionName_2;
    }

    public void setVersionName_2(String versionName_2) {
        this.versionName_2 = versionName_2;
    }

    public Long getVersion_2_id() {
        return version_2_id;
    }

    public void setVersion_2_id(Long version_2_id) {
        this.version_2_id = version_2_id;
    }

    public List<String> getTrial_1() {
        return trial_1;
    }

    public void setTrial_1(List<String> trial_1) {
        this.trial_1 = trial_1;
    }

    public List<String> getTrialName_1() {
        return trialName_1;
    }

    public void setTrialName_1(List<String> trialName_1) {
        this.trialName_1 = trialName_1;
    }

    public List<Long> getTrial_1_ids() {
        return trial_1_ids;
    }

    public void setTrial_1_ids(List<Long> trial_1_ids) {
        this.trial_1_ids = trial_1_ids;
    }

    public List<String> getTrial_2() {
        return trial_2;
    }

    public void setTrial_2(List<String> trial_2) {
        this.trial_2 = trial_2;
    }

    public List<String> getTrialName_2() {
        return trialName_2;
    }

    public void setTrialName_2(List<String> trialName_2) {
        this.trialName_2 = trialName_2;
    }

    public List<Long> getTrial_2_ids() {
        return trial_2_ids;
    }

    public void setTrial_2_ids(List<Long> trial_2_ids) {
        this.trial_2_ids = trial_2_ids;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /**
     * Leaves out orgView, names, ids and leaf. A null list prints as "null".
     */
    @Override
    public String toString() {
        return "VersionCopySchemeExecuteEntity{modelId=" + modelId + ", businessModelId=" + businessModelId
                + ", version_1=" + version_1 + ", version_2=" + version_2 + ", trial_1=" + trial_1
                + ", trial_2=" + trial_2 + ", dataType=" + dataType + ", period=" + period + "}";
    }
}
