/*
 * A serializable holder for one value of a custom property: its code, name, display order, owning
 * property, long code and order within the property. It stores what it is given and computes none
 * of these.
 */
package kd.epm.eb.common.entity.property;

import java.io.Serializable;

/**
 * 自定义属性的一个属性值（eb_custompropertyvalue）。
 */
public class CustomPropertyValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * 显示顺序
     */
    private int dseq;
    /**
     * 所属属性
     */
    private CustomProperty prop;
    /**
     * 长编码：属性编码!属性值编码
     */
    private String longNumber;
    /**
     * 在所属属性内的顺序，从 1 开始
     */
    private Integer globalOrder;

    public CustomPropertyValue() {
    }

    /**
     * Leaves prop, longNumber and globalOrder null until their setters are called.
     */
    public CustomPropertyValue(Long id, String number, String name, int dseq) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dseq = dseq;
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

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public CustomProperty getProp() {
        return prop;
    }

    /**
     * Stores the given property object itself, so the two share state, and serializing this value
     * also serializes that property and its values map.
     */
    public void setProp(CustomProperty prop) {
        this.prop = prop;
    }

    public String getLongNumber() {
        return longNumber;
    }

    /**
     * Nothing here builds this text from the two codes; for property code P1 and value code V2 the
     * expected text is P1!V2.
     */
    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public Integer getGlobalOrder() {
        return globalOrder;
    }

    /**
     * An Integer that may be null, unlike dseq, which defaults to 0.
     */
    public void setGlobalOrder(Integer globalOrder) {
        this.globalOrder = globalOrder;
    }
}
