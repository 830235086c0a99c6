/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.log.api;

/** One entry of the host's application log: what the setters were given. */
public class AppLogInfo {

    private Long userId;
    private String bizAppId;
    private String bizObjId;
    private Object orgId;
    private Object opTime;
    private Object clientType;
    private Object clientIp;
    private Object clientName;
    private Object opName;
    private String opDescription;

    public void setUserID(Long userId) {
        this.userId = userId;
    }

    public void setBizAppID(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public void setBizObjID(String bizEntityNumber) {
        this.bizObjId = bizEntityNumber;
    }

    public void setOrgID(Object orgId) {
        this.orgId = orgId;
    }

    public void setOpTime(Object opTime) {
        this.opTime = opTime;
    }

    public void setClientType(Object clientType) {
        this.clientType = clientType;
    }

    public void setClientIP(Object loginIP) {
        this.clientIp = loginIP;
    }

    public void setClientName(Object clientName) {
        this.clientName = clientName;
    }

    public void setOpName(Object opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public Object getClientType() {
        return clientType;
    }

    public String getOpName() {
        return opName == null ? null : opName.toString();
    }

    public Object getUserID() {
        return userId;
    }

    public Object getOpTime() {
        return opTime;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public String getBizObjID() {
        return bizObjId;
    }
}
