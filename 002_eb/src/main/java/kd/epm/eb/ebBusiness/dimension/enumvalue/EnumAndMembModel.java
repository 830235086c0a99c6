/*
 * Holds a dimension number, a member number and a data type as one mutable value object with plain
 * getters and setters.
 */
package kd.epm.eb.ebBusiness.dimension.enumvalue;

import kd.epm.eb.common.ebcommon.common.enums.DataTypeEnum;

public class EnumAndMembModel {
    private String DimNum;
    private String MemNum;
    private DataTypeEnum dataTypeEnum;

    public EnumAndMembModel(String dimNum, String memNum, DataTypeEnum dataTypeEnum){
        this.DimNum = dimNum;
        this.MemNum = memNum;
        this.dataTypeEnum = dataTypeEnum;
    }

    /**
     * Sets only the data type, so the dimension and member numbers stay null until setDimNum and
     * setMemNum are called.
     */
    public EnumAndMembModel(DataTypeEnum dataTypeEnum){
        this.dataTypeEnum = dataTypeEnum;
    }

    public String getDimNum() {
        return DimNum;
    }

    public void setDimNum(String dimNum) {
        DimNum = dimNum;
    }

    public String getMemNum() {
        return MemNum;
    }

    public void setMemNum(String memNum) {
        MemNum = memNum;
    }

    public DataTypeEnum getDataTypeEnum() {
        return dataTypeEnum;
    }

    public void setDataTypeEnum(DataTypeEnum dataTypeEnum) {
        this.dataTypeEnum = dataTypeEnum;
    }
}
