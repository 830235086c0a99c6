/*
 * Holds the JSON text of one modified row in three forms: the original data, the new data and the
 * data after modification, plus an update flag. All four values are strings left null until set.
 * Nothing here parses the JSON or ties the three versions together.
 */
package kd.epm.eb.business.rejectbill.entity;

/**
 * 拒绝记录明细：修改行的原数据、新数据、修改后数据
 */
public class RejectLogDetail {

    private String fmodifyrowdatajson;
    private String fmodifyrowdatajsonnew;
    private String faftermodifyrowdatajson;
    /**
     * Flag kept as a String rather than a boolean, so its values are whatever the caller writes.
     */
    private String isUpdate;

    public String getFmodifyrowdatajson() {
        return fmodifyrowdatajson;
    }

    public void setFmodifyrowdatajson(String fmodifyrowdatajson) {
        this.fmodifyrowdatajson = fmodifyrowdatajson;
    }

    public String getFmodifyrowdatajsonnew() {
        return fmodifyrowdatajsonnew;
    }

    public void setFmodifyrowdatajsonnew(String fmodifyrowdatajsonnew) {
        this.fmodifyrowdatajsonnew = fmodifyrowdatajsonnew;
    }

    public String getFaftermodifyrowdatajson() {
        return faftermodifyrowdatajson;
    }

    public void setFaftermodifyrowdatajson(String faftermodifyrowdatajson) {
        this.faftermodifyrowdatajson = faftermodifyrowdatajson;
    }

    public String getIsUpdate() {
        return isUpdate;
    }

    public void setIsUpdate(String isUpdate) {
        this.isUpdate = isUpdate;
    }
}
