package kd.epm.eb.business.reportscheme.entity;

import java.util.Date;

public class TebTemplateAssignOrg {

    public String getTemplateType() {
        // GAP: body to write
        return null;
    }

    public Long getTemplateId() {
        // GAP: body to write
        return null;
    }

    public Long getApplyTemplateID() {
        // GAP: body to write
        return null;
    }

    public Object getOrgId() {
        // GAP: body to write
        return null;
    }

    public Object getAllocatorId() {
        // GAP: body to write
        return null;
    }

    public Object getAllocateTime() {
        // GAP: body to write
        return null;
    }

    public Object getOrgRange() {
        // GAP: body to write
        return null;
    }

    public Object getSeq() {
        // GAP: body to write
        return null;
    }

    public TebTemplateAssignOrg(Long id, Long value, Long orgId, String orgRange, Long userId, Date time, Long schemeId, int seq, String value2) {
        // GAP: body to write
    }

    public TebTemplateAssignOrg(Long id, Long orgId, String orgRange, Long userId, Date time, Long schemeId, int seq, Long value, String value2) {
        // GAP: body to write
    }
}
