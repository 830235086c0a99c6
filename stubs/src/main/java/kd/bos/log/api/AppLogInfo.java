/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.log.api;

public class AppLogInfo {

    public void setUserID(Long userId) {
    }

    public void setBizAppID(String bizAppId) {
    }

    public void setBizObjID(String bizEntityNumber) {
    }

    public void setOrgID(Object orgId) {
    }

    public void setOpTime(Object opTime) {
    }

    public void setClientType(Object clientType) {
    }

    public void setClientIP(Object loginIP) {
    }

    public void setClientName(Object clientName) {
    }

    public void setOpName(Object opName) {
    }

    public void setOpDescription(String opDescription) {
    }

    public Object getClientType() {
        return null;
    }

    public String getOpName() {
        return null;
    }

    public Object getUserID() {
        return null;
    }

    public Object getOpTime() {
        return null;
    }

    public String getOpDescription() {
        return null;
    }

    public String getBizObjID() {
        return null;
    }
}
