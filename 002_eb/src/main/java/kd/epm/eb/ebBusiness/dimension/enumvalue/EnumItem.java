/*
 * Describes one enumeration item by its id, the id of the dimension that owns it, its data type
 * and its name, together with the list of its values. It is Serializable so it can be carried
 * inside the MemberEnum objects that refer to it.
 */
package kd.epm.eb.ebBusiness.dimension.enumvalue;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.ebcommon.common.enums.DataTypeEnum;

public class EnumItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private long dimensionId;
    private DataTypeEnum dataType;
    private String name;
    /**
     * The constructor does not set this list, so it is null until setEnumvalues is called.
     * EnumItemServiceHelper fills it with a mutable list and then appends further values to it.
     */
    private List<Enumvalue> enumvalues;

    public EnumItem(long id, long dimensionId, DataTypeEnum dataType, String name){
        this.id = id;
        this.dimensionId = dimensionId;
        this.dataType = dataType;
        this.name = name;
    }

    public List<Enumvalue> getEnumvalues() {
        return enumvalues;
    }

    public void setEnumvalues(List<Enumvalue> enumvalues) {
        this.enumvalues = enumvalues;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
