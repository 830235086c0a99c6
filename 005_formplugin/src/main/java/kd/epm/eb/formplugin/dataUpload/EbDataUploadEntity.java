package kd.epm.eb.formplugin.dataUpload;

import java.io.Serializable;

/**
 * One imported account mapping of a data upload scheme: the source and target accounts, the
 * periods it applies from and to (budget period numbers) and its status text.
 */
public class EbDataUploadEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String srcdimNumber;

    private String trgdimNumber;

    private String startDate;

    private String endDate;

    private String accountStatus;

    public String getSrcdimNumber() {
        return srcdimNumber;
    }

    public void setSrcdimNumber(String srcdimNumber) {
        this.srcdimNumber = srcdimNumber;
    }

    public String getTrgdimNumber() {
        return trgdimNumber;
    }

    public void setTrgdimNumber(String trgdimNumber) {
        this.trgdimNumber = trgdimNumber;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }
}
