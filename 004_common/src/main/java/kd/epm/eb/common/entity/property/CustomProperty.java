/*
 * A serializable holder for one custom property of a dimension and the values it owns, keyed by
 * value code. It carries data only and does no lookup or validation.
 */
package kd.epm.eb.common.entity.property;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 维度的自定义属性（eb_customproperty）及其属性值。
 */
public class CustomProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * 所属维度id
     */
    private Long dimId;
    private Long version;
    /**
     * 显示顺序
     */
    private int dseq;
    /**
     * 属性值，按编码
     */
    private Map<String, CustomPropertyValue> values = new LinkedHashMap<>(16);

    /**
     * Leaves every field at its default, with an empty values map.
     */
    public CustomProperty() {
    }

    /**
     * Sets only id, number, name and order; the dimension id and version stay null until set.
     */
    public CustomProperty(Long id, String number, String name, int dseq) {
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

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public Map<String, CustomPropertyValue> getValues() {
        return values;
    }

    /**
     * Replaces the map itself rather than copying into it, so later changes to the caller's map
     * show here, and a null makes getValues return null.
     */
    public void setValues(Map<String, CustomPropertyValue> values) {
        this.values = values;
    }
}
