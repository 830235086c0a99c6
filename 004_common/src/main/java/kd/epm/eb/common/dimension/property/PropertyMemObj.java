/*
 * Holds a property value's id, name, number and display order. With no setters, only the
 * four-argument constructor can fill them; the no-argument one leaves null fields and order 0.
 */
package kd.epm.eb.common.dimension.property;

/**
 * 成员自定义属性值
 */
public class PropertyMemObj {

    private Long id;

    private String name;

    private String number;

    private int dseq;

    public PropertyMemObj() {
    }

    public PropertyMemObj(Long id, String name, String number, int dseq) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.dseq = dseq;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getDseq() {
        return dseq;
    }
}
