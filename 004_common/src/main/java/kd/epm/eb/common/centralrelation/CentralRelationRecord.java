package kd.epm.eb.common.centralrelation;

import java.util.Date;
import java.util.Map;
import kd.epm.eb.common.dao.formula.MemberCondition;

public class CentralRelationRecord {

    public void setSchemeId(Long schemeId) {
        // GAP: body to write
    }

    public void setEntityId(Long entityId) {
        // GAP: body to write
    }

    public void setStatus(boolean status) {
        // GAP: body to write
    }

    public void setEnableDate(Date enableDate) {
        // GAP: body to write
    }

    public void setDisableDate(Date disableDate) {
        // GAP: body to write
    }

    public void setSeq(int seq) {
        // GAP: body to write
    }

    public void setModifier(Long modifier) {
        // GAP: body to write
    }

    public void setModifyDate(Date modifyDate) {
        // GAP: body to write
    }

    public void setCentralDimMemberInfo(Object centralDimMemberInfo) {
        // GAP: body to write
    }

    public static Map<String, MemberCondition> parseDimMemberInfoJson(String value) {
        // GAP: body to write
        return null;
    }

    public Long getSchemeId() {
        // GAP: body to write
        return null;
    }

    public Long getEntityId() {
        // GAP: body to write
        return null;
    }

    public Object isStatus() {
        // GAP: body to write
        return null;
    }

    public Object getEnableDate() {
        // GAP: body to write
        return null;
    }

    public Object getDisableDate() {
        // GAP: body to write
        return null;
    }

    public Object getSeq() {
        // GAP: body to write
        return null;
    }

    public Object getModifier() {
        // GAP: body to write
        return null;
    }

    public Object getModifyDate() {
        // GAP: body to write
        return null;
    }

    public Object getCentralDimMemberInfoJson() {
        // GAP: body to write
        return null;
    }

    public Map<String, MemberCondition> getCentralDimMemberInfo() {
        // GAP: body to write
        return null;
    }
}
