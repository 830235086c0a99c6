/*
 * Tracks one period member through the upgrade. The constructor takes the source side: id, number,
 * leaf flag and period type id. The target ebId and ebNumber, the success flag and the info text
 * are filled in later through setters. Until then ebId, ebNumber and info are null and success is
 * false.
 */
package kd.epm.eb.business.easupgrade.impl.dao;

public class PeriodMember {
    private String easId;
    private String easNumber;
    private boolean easIsLeaf;
    private String periodTypeId;
    private Long ebId;
    private String ebNumber;
    /**
     * Defaults to false, so a member counts as not upgraded until setSuccess(true) is called.
     */
    private boolean success;
    private String info;

    /**
     * No argument is checked, so null ids or numbers are stored as given.
     */
    public PeriodMember(String easId, String easNumber, boolean easIsLeaf, String periodTypeId) {
        this.easId = easId;
        this.easNumber = easNumber;
        this.easIsLeaf = easIsLeaf;
        this.periodTypeId = periodTypeId;
    }

    public String getEasId() {
        return easId;
    }

    public void setEasId(String easId) {
        this.easId = easId;
    }

    public String getEasNumber() {
        return easNumber;
    }

    public void setEasNumber(String easNumber) {
        this.easNumber = easNumber;
    }

    public boolean isEasIsLeaf() {
        return easIsLeaf;
    }

    public void setEasIsLeaf(boolean easIsLeaf) {
        this.easIsLeaf = easIsLeaf;
    }

    public String getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(String periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public Long getEbId() {
        return ebId;
    }

    public void setEbId(Long ebId) {
        this.ebId = ebId;
    }

    public String getEbNumber() {
        return ebNumber;
    }

    public void setEbNumber(String ebNumber) {
        this.ebNumber = ebNumber;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
