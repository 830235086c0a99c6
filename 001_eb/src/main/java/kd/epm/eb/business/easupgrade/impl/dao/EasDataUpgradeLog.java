package kd.epm.eb.business.easupgrade.impl.dao;

import java.util.Date;

public class EasDataUpgradeLog {

    public void setCreater(Long userId) {
        // GAP: body to write
    }

    public void setCreatedate(Date createdate) {
        // GAP: body to write
    }

    public void setModelId(Long modelId) {
        // GAP: body to write
    }

    public Long getUpgradeModelId() {
        // GAP: body to write
        return null;
    }

    public Object getModelId() {
        // GAP: body to write
        return null;
    }

    public Object getCreater() {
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

    public int getSuccessCount() {
        // GAP: body to write
        return 0;
    }

    public int getFailCount() {
        // GAP: body to write
        return 0;
    }

    public int getTotalCount() {
        // GAP: body to write
        return 0;
    }

    public Object getWaitCount() {
        // GAP: body to write
        return null;
    }

    public Object getPercent() {
        // GAP: body to write
        return null;
    }

    public void setStatus(Object val) {
        // GAP: body to write
    }

    public void setUpgradeModelId(Long upgradeModelId) {
        // GAP: body to write
    }

    public void setInfo(String info) {
        // GAP: body to write
    }

    public void setTotalCount(long total) {
        // GAP: body to write
    }

    public void setWaitCount(Object waitCount) {
        // GAP: body to write
    }

    public void setSuccessCount(long successCount) {
        // GAP: body to write
    }

    public void setFailCount(long failCount) {
        // GAP: body to write
    }
}
