/*
 * Carries the member ids a user last chose for model, org, scene, year, period, currency and
 * version, each a nullable Long. Values are set either through the plain setters or through
 * putByPropertyName, which maps a form field key to the matching setter and accepts aliases, so
 * "entity" fills org and "scenario" fills scene.
 */
package kd.epm.eb.business.userselect;

import java.io.Serializable;

/**
 * 用户最后一次选择的整体维度信息：模型、组织、场景、年度、期间、币别、版本。
 * 以 JSON 形式保存在用户记忆中（见 UserSelectUtils）。
 */
public class WholeUserSelect implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long model;

    private Long org;

    private Long scene;

    private Long year;

    private Long period;

    private Long currency;

    private Long version;

    /**
     * Leaves every dimension null until it is set.
     */
    public WholeUserSelect() {
    }

    /**
     * Only the model is set; the other dimensions stay null.
     */
    public WholeUserSelect(Long modelId) {
        this.model = modelId;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getScene() {
        return scene;
    }

    public void setScene(Long scene) {
        this.scene = scene;
    }

    public Long getYear() {
        return year;
    }

    public void setYear(Long year) {
        this.year = year;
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

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    /**
     * 按界面字段标识设置对应维度的值；未知的标识忽略
     *
     * @param dimKey 字段标识：model、org/entity、scenario/scene、year、period、currency、version
     * @param value  成员id
     */
    public void putByPropertyName(String dimKey, Long value) {
        // A switch on a null String throws NullPointerException, so a null key returns first.
        if (dimKey == null) {
            return;
        }
        // Keys are case-sensitive, so putByPropertyName("Entity", 5L) falls to default, while
        // "entity" sets org to 5. A null value clears the matched dimension.
        switch (dimKey) {
            case "model":
                setModel(value);
                break;
            case "org":
            case "entity":
                setOrg(value);
                break;
            case "scenario":
            case "scene":
                setScene(value);
                break;
            case "year":
                setYear(value);
                break;
            case "period":
                setPeriod(value);
                break;
            case "currency":
                setCurrency(value);
                break;
            case "version":
                setVersion(value);
                break;
            // An unknown key drops the value without error.
            default:
                break;
        }
    }
}
