/*
 * Plain holder for one upgrade detail row, linked to its upgrade by upgradeModelId; values are set
 * one at a time without checks.
 */
package kd.epm.eb.business.easupgrade.impl.dao;

import java.util.Date;

/**
 * One detail row of a data upgrade, usually a cell that failed, with its data as JSON.
 */
public class EasDataUpgradeDetail {

    /**
     * Id of the upgrade this detail belongs to.
     */
    private Long upgradeModelId;
    private Date createdate;
    private String info;
    /**
     * Status is free text; no values are fixed here.
     */
    private String status;
    /**
     * The row's data, kept as one JSON string that this class does not parse.
     */
    private String dataJson;

    public Long getUpgradeModelId() {
        return upgradeModelId;
    }

    public void setUpgradeModelId(Long upgradeModelId) {
        this.upgradeModelId = upgradeModelId;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDataJson() {
        return dataJson;
    }

    public void setDataJson(String dataJson) {
        this.dataJson = dataJson;
    }
}
