package kd.epm.eb.business.ebupgrades.pojo;

import java.util.Date;
import kd.epm.eb.business.ebupgrades.constants.UpgradeStatus;

public class MainRecord {

    public UpgradeStatus getStatus() {
        // GAP: body to write
        return null;
    }

    public Object getBeginTime() {
        // GAP: body to write
        return null;
    }

    public void setOpUserId(Long userId) {
        // GAP: body to write
    }

    public void setEndTime(Date endTime) {
        // GAP: body to write
    }

    public Object getId() {
        // GAP: body to write
        return null;
    }

    public Object getEndTime() {
        // GAP: body to write
        return null;
    }

    public Object getOpUserId() {
        // GAP: body to write
        return null;
    }

    public void setId(Long id) {
        // GAP: body to write
    }

    public void setBeginTime(Date beginTime) {
        // GAP: body to write
    }

    public Object getRefModelIds() {
        // GAP: body to write
        return null;
    }

    public Object getDetailRecords() {
        // GAP: body to write
        return null;
    }

    public void setStatus(Object status) {
        // GAP: body to write
    }
}
