package kd.epm.eb.common.examine.domain;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.dao.formula.MemberCondition;

public class ExamineGroup {

    public Map<String, Set<String>> getDimMemberRangeMap() {
        // GAP: body to write
        return null;
    }

    public Map<String, List<MemberCondition>> getDimMemberRangeInfo() {
        // GAP: body to write
        return null;
    }

    public Object getId() {
        // GAP: body to write
        return null;
    }

    public void setId(Long id) {
        // GAP: body to write
    }

    public void setNumber(String number) {
        // GAP: body to write
    }

    public void setName(String name) {
        // GAP: body to write
    }

    public void setModelId(Long modelId) {
        // GAP: body to write
    }

    public void setParentId(Long parentId) {
        // GAP: body to write
    }

    public void setBizModelId(Long bizModelId) {
        // GAP: body to write
    }

    public void setDimMemberRangeInfoStr(String dimMemberRangeInfoStr) {
        // GAP: body to write
    }

    public void setDimMemberRangeInfo(Map dimMemberRangeInfo) {
        // GAP: body to write
    }

    public Long getBizModelId() {
        // GAP: body to write
        return null;
    }

    public void setDimMemberRangeMap(Map dimMemberRangeMap) {
        // GAP: body to write
    }

    public String getName() {
        // GAP: body to write
        return null;
    }

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public Object getParentId() {
        // GAP: body to write
        return null;
    }
}
