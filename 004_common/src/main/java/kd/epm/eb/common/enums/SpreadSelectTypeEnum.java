/*
 * Classifies where a spreadsheet selection lies relative to a region: outside it, at one of four
 * corners, or illegal. Each case has a localizable name and an int code from 0 to 5.
 */
package kd.epm.eb.common.enums;

/**
 * 电子表格区域选择类型
 */
public enum SpreadSelectTypeEnum {

    NOT_IN(new MultiLangEnumBridge("不在区域内", "SpreadSelectTypeEnum_0", "epm-eb-common"),0),
    LEFT_TOP(new MultiLangEnumBridge("左上", "SpreadSelectTypeEnum_1", "epm-eb-common"),1),
    LEFT_BOTTOM(new MultiLangEnumBridge("左下", "SpreadSelectTypeEnum_2", "epm-eb-common"),2),
    RIGHT_TOP(new MultiLangEnumBridge("右上", "SpreadSelectTypeEnum_3", "epm-eb-common"),3),
    RIGHT__BOTTOM(new MultiLangEnumBridge("右下", "SpreadSelectTypeEnum_4", "epm-eb-common"),4),
    ILLEGAL(new MultiLangEnumBridge("不合法", "SpreadSelectTypeEnum_5", "epm-eb-common"),5);

    private MultiLangEnumBridge name;
    private int val;

    SpreadSelectTypeEnum(MultiLangEnumBridge name, int val){
        this.name = name;
        this.val = val;
    }

    public String getName(){
        return name.loadKDString();
    }

    /**
     * The codes follow declaration order, so getVal currently equals ordinal(); that holds only
     * while the order stays the same.
     */
    public int getVal(){
        return val;
    }


}
