/*
 * Describes one custom property by id, name, number and display order, together with its list of
 * PropertyMemObj values. The value list starts empty, and the getter hands out that same list, so
 * values can be added in place.
 */
package kd.epm.eb.common.dimension.property;

import java.util.ArrayList;
import java.util.List;

/**
 * 成员自定义属性：属性的 id、名称、编码、顺序及其属性值。
 */
public class PropertyObj {

    private Long id;
    private String name;
    private String number;
    /**
     * 显示顺序
     */
    private int dseq;
    /**
     * 属性值
     */
    private List<PropertyMemObj> propertyValueEntries = new ArrayList<>(16);

    public PropertyObj() {
    }

    /**
     * Leaves dseq at 0 and the value list empty; they are set afterwards through the setters.
     */
    public PropertyObj(Long id, String name, String number) {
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

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public List<PropertyMemObj> getPropertyValueEntries() {
        return propertyValueEntries;
    }

    /**
     * Replaces the list outright, null included.
     */
    public void setPropertyValueEntries(List<PropertyMemObj> propertyValueEntries) {
        this.propertyValueEntries = propertyValueEntries;
    }
}
