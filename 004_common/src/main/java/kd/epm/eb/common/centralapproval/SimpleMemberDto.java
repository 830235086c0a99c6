/*
 * Carries a member's id, name and number. The three-argument constructor sets all of them at once,
 * and the no-argument one leaves them null for setters or deserialization to fill.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;

/**
 * 简单成员模型：成员的 id、名称与编码。
 */
public class SimpleMemberDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;

    public SimpleMemberDto() {
    }

    public SimpleMemberDto(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
