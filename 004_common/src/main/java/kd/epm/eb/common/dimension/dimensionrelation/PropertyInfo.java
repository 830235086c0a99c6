/*
 * Holds the id, number and name of one custom property value. The three-argument constructor takes
 * them in the order id, number, name, which differs from SimpleMemberDto's id, name, number.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;

/**
 * 自定义属性值的 id、编码与名称。
 */
public class PropertyInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;

    public PropertyInfo() {
    }

    public PropertyInfo(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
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
}
