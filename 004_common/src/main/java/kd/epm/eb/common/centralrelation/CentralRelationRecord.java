/*
 * Extends CentralRelation with an enable flag, enable and disable dates, and the last modifier and
 * modify time, all as plain get/set properties.
 */
package kd.epm.eb.common.centralrelation;

import java.util.Date;

/**
 * 集中关联关系记录（eb_centralrelation 的一行）：关联关系本身，加上启用状态、生效与失效日期和修改信息。
 */
public class CentralRelationRecord extends CentralRelation {

    private static final long serialVersionUID = 1L;

    /**
     * 是否启用
     */
    private boolean status;
    /**
     * 生效日期
     */
    private Date enableDate;
    /**
     * 失效日期
     */
    private Date disableDate;
    private Long modifier;
    private Date modifyDate;

    /**
     * Primitive boolean, so a record built without calling setStatus reads as not enabled.
     */
    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public Date getEnableDate() {
        return enableDate;
    }

    public void setEnableDate(Date enableDate) {
        this.enableDate = enableDate;
    }

    /**
     * No check here ties this to enableDate; callers decide how the two dates bound the relation.
     */
    public Date getDisableDate() {
        return disableDate;
    }

    public void setDisableDate(Date disableDate) {
        this.disableDate = disableDate;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
