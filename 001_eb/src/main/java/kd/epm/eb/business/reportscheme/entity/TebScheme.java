package kd.epm.eb.business.reportscheme.entity;

import java.util.List;
import java.util.Date;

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

    public void setId(Long id) {
        // GAP: body to write
    }

    public void setNumber(String number) {
        // GAP: body to write
    }

    public void setName(Object name) {
        // GAP: body to write
    }

    public void setApplyscope(Object applyscope) {
        // GAP: body to write
    }

    public void setBizRangeId(Long bizRangeId) {
        // GAP: body to write
    }

    public void setStatus(Boolean status) {
        // GAP: body to write
    }

    public void setDescription(Object description) {
        // GAP: body to write
    }

    public void setCreatorId(long creatorId) {
        // GAP: body to write
    }

    public void setCreateTime(Date now) {
        // GAP: body to write
    }

    public void setModifierId(long modifierId) {
        // GAP: body to write
    }

    public void setModifyTime(Date now) {
        // GAP: body to write
    }

    public void setSeq(int seq) {
        // GAP: body to write
    }

    public void setModelId(Long modelId) {
        // GAP: body to write
    }

    public void setOrgViewId(Long orgViewId) {
        // GAP: body to write
    }

    public void setAllocateRecords(List allocateRecords) {
        // GAP: body to write
    }
}
