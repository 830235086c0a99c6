/*
 * Carries one member mapping as plain mutable bean properties: a scr member number and name, a tar
 * member number and name, and a sub dimension with its id, number and one of its members with its
 * name. Every field starts null, and no equals or hashCode is declared, so two instances compare
 * by identity.
 */
package kd.epm.eb.common.dao.target;

import java.io.Serializable;

/**
 * Default Java serialization works here because every field is a String or a Long.
 */
public class TargetSchemeDimMemberMapPojo implements Serializable {
    private String scrMemberName;
    private String scrMember;
    private String tarMemberName;
    private String tarMember;

    /**
     * This is the only field held as a Long; the other seven are Strings.
     */
    private Long subDimensionId;
    private String subDimension;
    private String subMemberName;
    private String subMember;

    public String getScrMemberName() {
        return scrMemberName;
    }

    public void setScrMemberName(String scrMemberName) {
        this.scrMemberName = scrMemberName;
    }

    public String getScrMember() {
        return scrMember;
    }

    public void setScrMember(String scrMember) {
        this.scrMember = scrMember;
    }

    public String getTarMemberName() {
        return tarMemberName;
    }

    public void setTarMemberName(String tarMemberName) {
        this.tarMemberName = tarMemberName;
    }

    public String getTarMember() {
        return tarMember;
    }

    public void setTarMember(String tarMember) {
        this.tarMember = tarMember;
    }

    public Long getSubDimensionId() {
        return subDimensionId;
    }

    public void setSubDimensionId(Long subDimensionId) {
        this.subDimensionId = subDimensionId;
    }

    public String getSubDimension() {
        return subDimension;
    }

    public void setSubDimension(String subDimension) {
        this.subDimension = subDimension;
    }

    public String getSubMemberName() {
        return subMemberName;
    }

    public void setSubMemberName(String subMemberName) {
        this.subMemberName = subMemberName;
    }

    public String getSubMember() {
        return subMember;
    }

    public void setSubMember(String subMember) {
        this.subMember = subMember;
    }
}
