/*
 * A serializable bean describing one operation on multidimensional data, written as a document to
 * an Elasticsearch index. It only carries values, with no checks, defaults or logic, so each field
 * stays null until its setter is called.
 */
package kd.epm.eb.common.elasticsearch;

import java.io.Serializable;
import java.util.Date;

/**
 * 多维数据的一次业务操作（审计日志），写入 ES 的文档。
 */
public class OlapDataBusinessEvent implements Serializable {

    /**
     * Kept at 1 so that serialized copies stay readable after compatible field changes; changing
     * it makes copies serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 写入的 ES 索引
     */
    private String esIndex;
    /**
     * 立方体编码
     */
    private String cubeNumber;
    /**
     * Stored as given; nothing here creates or checks it.
     */
    private String traceId;
    /**
     * 事件id，关联保存命令与业务事件
     */
    private String eventId;
    /**
     * 客户端 ip
     */
    private String ip;
    /**
     * 操作类型，见 OlapDataAuditEventEnum 的 index
     */
    private String operateType;
    /**
     * java.util.Date is mutable, and the getter and setter pass the same object, so a caller's
     * later changes to the date show up in this event.
     */
    private Date operateTime;
    /**
     * The user id and user name are set separately, and nothing here keeps them consistent.
     */
    private String userId;
    private String userName;
    private String appId;
    private String formId;
    /**
     * Plain strings stored as passed in, like the app and form ids above.
     */
    private String opMethod;
    private String opKey;

    public String getEsIndex() {
        return esIndex;
    }

    public void setEsIndex(String esIndex) {
        this.esIndex = esIndex;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getOpMethod() {
        return opMethod;
    }

    public void setOpMethod(String opMethod) {
        this.opMethod = opMethod;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }
}
