package kd.epm.eb.common.elasticsearch;

import java.util.Date;

public class OlapDataBusinessEvent {

    public Object getEventId() {
        // GAP: body to write
        return null;
    }

    public void setEsIndex(String esIndex) {
        // GAP: body to write
    }

    public void setCubeNumber(String cubeNumber) {
        // GAP: body to write
    }

    public void setTraceId(String traceId) {
        // GAP: body to write
    }

    public void setEventId(String eventId) {
        // GAP: body to write
    }

    public void setIp(Object ip) {
        // GAP: body to write
    }

    public void setOperateType(String index) {
        // GAP: body to write
    }

    public void setOperateTime(Date operateTime) {
        // GAP: body to write
    }

    public void setUserId(String userId) {
        // GAP: body to write
    }

    public void setUserName(String userName) {
        // GAP: body to write
    }

    public void setAppId(Object appId) {
        // GAP: body to write
    }

    public void setFormId(Object formId) {
        // GAP: body to write
    }

    public void setOpMethod(Object opMethod) {
        // GAP: body to write
    }

    public void setOpKey(Object opKey) {
        // GAP: body to write
    }

    public String getEsIndex() {
        // GAP: body to write
        return null;
    }
}
