/*
 * Holds one member of a non-main dimension as a formula refers to it: the member's id, number,
 * long number and name, the number and short number of its dimension, and the number of its data
 * model. An instance is filled either by the seven-argument constructor or by the no-argument
 * constructor followed by setters. FormulaMemberPojo keeps a list of these and copies each one
 * through clone.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * 公式的维度(非主维度)成员简单对象
 */
public class DimMemberPojo implements Serializable {

    private Long id;
    private String number;
    private String longNumber;
    private String name;
    private String dimNumber;
    private String dimShortNumber;
    private String dataModelNumber;

    private static final long serialVersionUID = 1L;

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    /**
     * Static accessor for the serialization version constant; it reads no instance state.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public void setDataModelNumber(String dataModelNumber) {
        this.dataModelNumber = dataModelNumber;
    }

    /**
     * Stores each argument in the field of the same name, in order, with no null checks, so any
     * field may stay null.
     */
    public DimMemberPojo(Long id, String number, String longNumber, String name, String dimNumber, String dimShortNumber, String dataModelNumber) {
        this.id = id;
        this.number = number;
        this.longNumber = longNumber;
        this.name = name;
        this.dimNumber = dimNumber;
        this.dimShortNumber = dimShortNumber;
        this.dataModelNumber = dataModelNumber;
    }

    public DimMemberPojo() {
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public String getName() {
        return name;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getDimShortNumber() {
        return dimShortNumber;
    }

    public String getDataModelNumber() {
        return dataModelNumber;
    }

    @Override
    public DimMemberPojo clone() {
        DimMemberPojo dimMemberPojo = new DimMemberPojo(this.id, this.number, this.longNumber, this.name, this.dimNumber, this.dimShortNumber, this.dataModelNumber);
        return dimMemberPojo;
    }
}
