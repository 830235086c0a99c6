/*
 * Holds one opinion from a local audit or approval as a plain bean. It does not implement
 * Serializable, and its accessors store and return values unchanged.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.Date;

import kd.epm.eb.common.enums.LocalRecordTypeEnum;

/**
 * One opinion recorded by a local (non-workflow) audit or approval of a report process.
 */
public class LocalApproveRecord {
    /**
     * The kind of record, taken from LocalRecordTypeEnum. It is null until set.
     */
    private LocalRecordTypeEnum type;
    private String opinion;
    private Date approveTime;
    /**
     * Holds the user id only. userName and mainJob are separate strings that this class never
     * derives from it.
     */
    private Long approveUser;
    private String userName;
    private String mainJob;

    public LocalRecordTypeEnum getType() {
        return type;
    }

    public void setType(LocalRecordTypeEnum type) {
        this.type = type;
    }

    public String getOpinion() {
        return opinion;
    }

    public void setOpinion(String opinion) {
        this.opinion = opinion;
    }

    /**
     * Returns the stored Date object itself, so changing it changes the record.
     */
    public Date getApproveTime() {
        return approveTime;
    }

    public void setApproveTime(Date approveTime) {
        this.approveTime = approveTime;
    }

    public Long getApproveUser() {
        return approveUser;
    }

    public void setApproveUser(Long approveUser) {
        this.approveUser = approveUser;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMainJob() {
        return mainJob;
    }

    public void setMainJob(String mainJob) {
        this.mainJob = mainJob;
    }
}
