/*
 * Filled by OlapDataAuditLogSearchOP.search, one per data log hit. The event fields stay null when
 * the hit's event is not among those found, and the new value is kept as the text stored in the
 * log.
 */
package kd.epm.eb.business.olapdataaudit;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一条多维数据审计日志：业务事件（操作人、IP、事务、时间）加上被修改单元格的维度成员与新值.
 */
public class AuditLogBill implements Serializable {

    private static final long serialVersionUID = 1L;

    private String eventId;

    /**
     * The loaded user record, or null when the event has no user id or the user cannot be loaded.
     */
    private DynamicObject userDy;

    private String ip;

    private String operateType;

    private Date operateTime;

    private String newValue;

    /**
     * 日志分录的维度字段 -> 维度成员.
     */
    private Map<String, DynamicObject> dimMemberToDojMap = new HashMap<>(16);

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public DynamicObject getUserDy() {
        return userDy;
    }

    public void setUserDy(DynamicObject userDy) {
        this.userDy = userDy;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    /**
     * Returns the live map, which callers fill directly; there is no setter to replace it.
     */
    public Map<String, DynamicObject> getDimMemberToDojMap() {
        return dimMemberToDojMap;
    }
}
