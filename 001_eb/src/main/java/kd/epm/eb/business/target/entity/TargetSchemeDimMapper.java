/*
 * Holds one dimension member mapping issue as five plain strings: dimension code and name, member
 * code and name, and a description. It can be built empty and filled through setters, or filled in
 * one step by the five-argument constructor. No field is checked or derived.
 */
package kd.epm.eb.business.target.entity;

/**
 * 目标方案下达检查出的维度成员映射问题：维度、成员及说明
 */
public class TargetSchemeDimMapper {

    private String dimNumber;
    private String dimName;
    private String memberNumber;
    private String memberName;
    private String description;

    public TargetSchemeDimMapper() {
    }

    public TargetSchemeDimMapper(String dimNumber, String dimName, String memberNumber, String memberName, String description) {
        // Takes the values in the order dimension code, dimension name, member code, member name,
        // description; all five are Strings, so a swapped pair still compiles.
        this.dimNumber = dimNumber;
        this.dimName = dimName;
        this.memberNumber = memberNumber;
        this.memberName = memberName;
        this.description = description;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
