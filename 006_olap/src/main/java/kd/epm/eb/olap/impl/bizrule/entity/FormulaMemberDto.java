package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;

/**
 * One member of a formula operand, as stored in the operand's dimension JSON: the member and the
 * dimension it belongs to.
 */
public class FormulaMemberDto implements Serializable {

    private static final long serialVersionUID = 2948826624593871262L;

    private Long id;
    private String number;
    private String name;
    private String longNumber;
    private String dimNumber;
    private String dimShortNumber;
    /**
     * Whether the member is a variable (such as a period variable) rather than a fixed member.
     */
    private Boolean variable;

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

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimShortNumber() {
        return dimShortNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    public Boolean getVariable() {
        return variable;
    }

    public void setVariable(Boolean variable) {
        this.variable = variable;
    }

    @Override
    public String toString() {
        return dimNumber + ":" + number;
    }
}
