/*
 * Binds one dimension member, given by its id and number and by its dimension's id and number, to
 * the enumeration item it uses and to that item's data type. EnumItemServiceHelper builds these
 * objects with the six-argument constructor and copies the data type from the item.
 */
package kd.epm.eb.ebBusiness.dimension.enumvalue;

import java.io.Serializable;

import kd.epm.eb.common.ebcommon.common.enums.DataTypeEnum;

public class MemberEnum implements Serializable {
    private static final long serialVersionUID = 1L;

    private long memId;
    private String memNum;
    private long dimId;
    private String dimNum;
    /**
     * This is stored separately from enumItem, so calling setDataType or setEnumItem can leave the
     * two values disagreeing.
     */
    private DataTypeEnum dataType;
    private EnumItem enumItem;

    /**
     * Leaves memNum and dimNum null; only the six-argument constructor or the setters fill them.
     */
    public MemberEnum(long memId, long dimId, DataTypeEnum dataType, EnumItem enumItem){
        this.memId = memId;
        this.dimId = dimId;
        this.dataType = dataType;
        this.enumItem = enumItem;
    }

    public MemberEnum(long memId, String memNum, long dimId, String dimNum, DataTypeEnum dataType, EnumItem enumItem){
        this.memId = memId;
        this.memNum = memNum;
        this.dimId = dimId;
        this.dimNum = dimNum;
        this.dataType = dataType;
        this.enumItem = enumItem;
    }

    public long getMemId() {
        return memId;
    }

    public void setMemId(long memId) {
        this.memId = memId;
    }

    public String getMemNum() {
        return memNum;
    }

    public void setMemNum(String memNum) {
        this.memNum = memNum;
    }

    public long getDimId() {
        return dimId;
    }

    public void setDimId(long dimId) {
        this.dimId = dimId;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public EnumItem getEnumItem() {
        return enumItem;
    }

    public void setEnumItem(EnumItem enumItem) {
        this.enumItem = enumItem;
    }
}
