/*
 * Immutable carrier for a member's name, number and id together with the name and id of its
 * dimension. The no-argument constructor leaves every field null, and no setters exist.
 */
package kd.epm.eb.common.model;

public class MemberInfo {

    private String name;
    private String number;
    private Long id;
    private String dimName;
    private Long dimId;
    public MemberInfo(){}

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Long getId() {
        return id;
    }

    public String getDimName() {
        return dimName;
    }

    public MemberInfo(String name, String number, Long id, String dimName, Long dimId) {
        this.name = name;
        this.number = number;
        this.id = id;
        this.dimName = dimName;
        this.dimId = dimId;
    }

    public Long getDimId() {
        return dimId;
    }
}
