/*
 * Value object for one upgrade record and its detail rows. The scalar fields are set one at a
 * time. The model list and the detail map start empty and have no setters, so callers fill them
 * through the getters.
 */
package kd.epm.eb.business.ebupgrades.pojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.ebupgrades.constants.UpgradeStatus;

/**
 * 升级记录（eb_upgradesrecord）
 */
public class MainRecord {

    private Long id;

    /**
     * Has no default, unlike DetailRecord's status; it reads null until set.
     */
    private UpgradeStatus status;

    private Date beginTime;

    private Date endTime;

    private Long opUserId;

    /**
     * 升级的模型
     */
    private List<Long> refModelIds = new ArrayList<>(4);

    /**
     * 任务标识 -> 明细记录
     */
    private Map<String, DetailRecord> detailRecords = new LinkedHashMap<>(16);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public UpgradeStatus getStatus() {
        return status;
    }

    public void setStatus(UpgradeStatus status) {
        this.status = status;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Long getOpUserId() {
        return opUserId;
    }

    public void setOpUserId(Long opUserId) {
        this.opUserId = opUserId;
    }

    public List<Long> getRefModelIds() {
        return refModelIds;
    }

    public Map<String, DetailRecord> getDetailRecords() {
        return detailRecords;
    }
}
