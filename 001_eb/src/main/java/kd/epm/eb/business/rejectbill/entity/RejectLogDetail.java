package kd.epm.eb.business.rejectbill.entity;

public class RejectLogDetail {

    public void setFmodifyrowdatajson(String fmodifyrowdatajson) {
        // GAP: body to write
    }

    public void setFmodifyrowdatajsonnew(String fmodifyrowdatajsonnew) {
        // GAP: body to write
    }

    public void setFaftermodifyrowdatajson(String faftermodifyrowdatajson) {
        // GAP: body to write
    }

    public void setIsUpdate(String isupdate) {
        // GAP: body to write
    }

    public String getFmodifyrowdatajson() {
        // GAP: body to write
        return null;
    }

    public String getFmodifyrowdatajsonnew() {
        // GAP: body to write
        return null;
    }

    public String getFaftermodifyrowdatajson() {
        // GAP: body to write
        return null;
    }
}
