package kd.epm.eb.business.reportscheme.entity;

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
}
