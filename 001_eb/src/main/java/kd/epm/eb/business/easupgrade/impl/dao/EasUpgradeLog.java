/*
 * Top-level record of one upgrade run: the upgrade model and model ids, the creator, the creation
 * date, a message, a status and the per-dimension logs. Logs nest in three levels: this object
 * holds EasDimUpgradeLog entries, and each of those holds EasMemberUpgradeLog entries.
 */
package kd.epm.eb.business.easupgrade.impl.dao;

import java.util.Date;
import java.util.List;

import kd.epm.eb.business.easupgrade.enums.Status;

public class EasUpgradeLog {

    private Long upgradeModelId;
    private Long modelId;
    private Long creater;
    private Date createdate;
    private String info;
    /**
     * Despite its name, this list holds dimension-level EasDimUpgradeLog entries, each with its
     * own member logs. It is null until setMemberLogList is called.
     */
    private List<EasDimUpgradeLog> memberLogList;
    /**
     * Defaults to Status.SUCCEED's value, so a run counts as successful unless a caller sets
     * another status.
     */
    private String status = Status.SUCCEED.getVal();


    public Long getUpgradeModelId() {
        return upgradeModelId;
    }

    public void setUpgradeModelId(Long upgradeModelId) {
        this.upgradeModelId = upgradeModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getCreater() {
        return creater;
    }

    public void setCreater(Long creater) {
        this.creater = creater;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public List<EasDimUpgradeLog> getMemberLogList() {
        return memberLogList;
    }

    public void setMemberLogList(List<EasDimUpgradeLog> memberLogList) {
        this.memberLogList = memberLogList;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
