/*
 * Holds one entry of an organization range as a serializable bean. The type field tells a property
 * value apart from a member.
 */
package kd.epm.eb.common.central;

import java.io.Serializable;

/**
 * One entry of an organization range: a member, or a property value when type is "property".
 */
public class OrgMemberDto implements Serializable {

    /**
     * Fixed at 1 so the serialized form keeps the same stream version and is not given one
     * computed from the class shape.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * 类型，属性值为 "property"，成员为空或 "member"
     */
    private String type;

    /**
     * Leaves all four fields null, for the setters to fill in.
     */
    public OrgMemberDto() {
    }

    /**
     * Takes the values in field order. A null type gives a member entry.
     */
    public OrgMemberDto(Long id, String number, String name, String type) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
