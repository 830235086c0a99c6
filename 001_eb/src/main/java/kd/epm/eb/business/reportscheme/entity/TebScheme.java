package kd.epm.eb.business.reportscheme.entity;

import java.util.List;

public class TebScheme {

    public Object getCreatorId() {
        // GAP: body to write
        return null;
    }

    public Object getCreateTime() {
        // GAP: body to write
        return null;
    }

    public Object getSeq() {
        // GAP: body to write
        return null;
    }

    public Object getId() {
        // GAP: body to write
        return null;
    }

    public Object getNumber() {
        // GAP: body to write
        return null;
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }

    public Object getApplyscope() {
        // GAP: body to write
        return null;
    }

    public Object isStatus() {
        // GAP: body to write
        return null;
    }

    public Object getDescription() {
        // GAP: body to write
        return null;
    }

    public Object getModifierId() {
        // GAP: body to write
        return null;
    }

    public Object getModelId() {
        // GAP: body to write
        return null;
    }

    public Object getBizRangeId() {
        // GAP: body to write
        return null;
    }

    public Object getOrgViewId() {
        // GAP: body to write
        return null;
    }

    public List<TebTemplateAssignOrg> getAllocateRecords() {
        // GAP: body to write
        return null;
    }
}
