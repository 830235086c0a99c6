/*
 * Lists the kinds of object a data permission applies to, dimension, member and report, numbered 1
 * to 3 with a localized type name.
 */
package kd.epm.eb.common.enums;

/**
 * 数据权限数据类型
 */
public enum DataPermDataTypeEnum {

    DIMENSION(1, getDIMENSION()),
    MEMBER(2, getMEMBER()),
    REPORT(3, getREPORT()),
    ;

    /**
     * Numbers are 1, 2 and 3 in declaration order, so for every constant ordinal() plus one equals
     * this value.
     */
    private int dataTypeNum;
    private MultiLangEnumBridge typeName;

    private static MultiLangEnumBridge getREPORT(){
        return new MultiLangEnumBridge("报表","DataPermDataTypeEnum_2","epm-eb-common");
    }
    private static MultiLangEnumBridge getMEMBER(){
        return new MultiLangEnumBridge("成员","DataPermDataTypeEnum_1","epm-eb-common");
    }
    private static MultiLangEnumBridge getDIMENSION(){
        return new MultiLangEnumBridge("维度","DataPermDataTypeEnum_0","epm-eb-common");
    }

    private DataPermDataTypeEnum(int dataTypeNum, MultiLangEnumBridge typeName) {
        this.dataTypeNum = dataTypeNum;
        this.typeName = typeName;
    }

    public int getDataTypeNum() {
        return dataTypeNum;
    }

    /**
     * Text comes from the bridge on every call instead of a stored String.
     */
    public String getTypeName() {
        return typeName.loadKDString();
    }

}
