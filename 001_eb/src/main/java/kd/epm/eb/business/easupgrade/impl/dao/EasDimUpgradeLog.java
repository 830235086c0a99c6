/*
 * Records the result of upgrading one source dimension. It links the source EASDim with the target
 * Dimension and View, and holds a message, the per-member logs and a status. The status starts as
 * Status.SUCCEED's value, so it reads as success unless setStatus changes it. memberLogList stays
 * null until it is set.
 */
package kd.epm.eb.business.easupgrade.impl.dao;

import java.util.List;

import kd.epm.eb.business.easupgrade.enums.Status;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;

public class EasDimUpgradeLog {

    private EASDim easDim;
    private Dimension dimension;
    private View view;
    private String dimLogInfo;
    private List<EasMemberUpgradeLog> memberLogList;
    /**
     * Stored as the enum's string value rather than the enum itself, so any string passed to
     * setStatus is accepted.
     */
    private String status = Status.SUCCEED.getVal();
    private String easunionid;

    public String getEasunionid() {
        return easunionid;
    }

    public void setEasunionid(String easunionid) {
        this.easunionid = easunionid;
    }

    public EASDim getEasDim() {
        return easDim;
    }

    public void setEasDim(EASDim easDim) {
        this.easDim = easDim;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public String getDimLogInfo() {
        return dimLogInfo;
    }

    public void setDimLogInfo(String dimLogInfo) {
        this.dimLogInfo = dimLogInfo;
    }

    public List<EasMemberUpgradeLog> getMemberLogList() {
        return memberLogList;
    }

    public void setMemberLogList(List<EasMemberUpgradeLog> memberLogList) {
        this.memberLogList = memberLogList;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
