package kd.epm.eb.business.easupgrade.impl.dao;

import java.util.Date;

public class EasDataUpgradeDetail {

    public Object getUpgradeModelId() {
        // GAP: body to write
        return null;
    }

    public Object getCreatedate() {
        // GAP: body to write
        return null;
    }

    public Object getInfo() {
        // GAP: body to write
        return null;
    }

    public Object getStatus() {
        // GAP: body to write
        return null;
    }

    public Object getDataJson() {
        // GAP: body to write
        return null;
    }

    public void setDataJson(String data) {
        // GAP: body to write
    }

    public void setUpgradeModelId(Long upgradeModelId) {
        // GAP: body to write
    }

    public void setInfo(String msg) {
        // GAP: body to write
    }

    public void setStatus(String val) {
        // GAP: body to write
    }

    public void setCreatedate(Date createdate) {
        // GAP: body to write
    }
}
