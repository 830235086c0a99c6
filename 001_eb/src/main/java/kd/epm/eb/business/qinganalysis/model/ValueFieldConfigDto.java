package kd.epm.eb.business.qinganalysis.model;

import java.io.Serializable;
import java.util.List;

/**
 * A value field of a data source: its key, its name and the members that give its value.
 */
public class ValueFieldConfigDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 字段标识
     */
    private String key;

    /**
     * 字段名称
     */
    private String name;

    /**
     * 取数维度成员
     */
    private List<DimensionDto> dims;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<DimensionDto> getDims() {
        return dims;
    }

    public void setDims(List<DimensionDto> dims) {
        this.dims = dims;
    }
}
