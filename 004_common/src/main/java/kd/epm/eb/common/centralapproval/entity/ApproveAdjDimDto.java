/*
 * Carries one dimension's settings as a serializable bean: identifiers, number, range type,
 * reference field, member level, display text and a list of member records. Every field starts as
 * null, and each setter stores the given value or reference as it is, with no checks or
 * conversion.
 */
package kd.epm.eb.common.centralapproval.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ApproveAdjDimDto implements Serializable{
    private Long id;
    private String dimension;
    private String dimId;
    private String dimNum;
    private String rangeType;
    private String referenceField;
    private String dimMemLevel;
    /**
     * Each member is a string-to-string map. The list is kept by reference, so changes a caller
     * makes after setMembers show through getMembers.
     */
    private List<Map<String, String>> members;
    private String memberDisplay;
    /**
     * Unlike id, which is a Long, this identifier is held as a String, so callers convert it
     * themselves before any numeric use.
     */
    private String baseDataId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMemberDisplay() {
        return memberDisplay;
    }

    public void setMemberDisplay(String memberDisplay) {
        this.memberDisplay = memberDisplay;
    }


    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
    }
    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }
    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getRangeType() {
        return rangeType;
    }

    public void setRangeType(String rangeType) {
        this.rangeType = rangeType;
    }

    public String getReferenceField() {
        return referenceField;
    }

    public void setReferenceField(String referenceField) {
        this.referenceField = referenceField;
    }

    public String getDimMemLevel() {
        return dimMemLevel;
    }

    public void setDimMemLevel(String dimMemLevel) {
        this.dimMemLevel = dimMemLevel;
    }

    public String getBaseDataId() {
        return baseDataId;
    }

    public void setBaseDataId(String baseDataId) {
        this.baseDataId = baseDataId;
    }

    public List<Map<String, String>> getMembers() {
        return members;
    }

    public void setMembers(List<Map<String, String>> members) {
        this.members = members;
    }
}
