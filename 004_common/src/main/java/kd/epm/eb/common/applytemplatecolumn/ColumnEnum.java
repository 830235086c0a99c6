/*
 * Lists the kinds of template column, each with a localized display name and an integer code used
 * to look the kind up. Each name is a MultiLangEnumBridge holding Chinese default text, a resource
 * key and the epm-eb-common project, and loadKDString is called on it each time getName runs.
 */
package kd.epm.eb.common.applytemplatecolumn;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ColumnEnum
{
    /// <summary>
    /// 维度
    /// </summary>
    Dimension(getDimension(),1),

    /// <summary>
    /// 文本
    /// </summary>
    Text( getText(),3),

    /// <summary>
    /// 度量值
    /// </summary>
    Measure( getMeasure(),2),

    /// <summary>
    /// 关联维度
    /// </summary>
    RelationDimension( getRelationDimension(),4),

    /// <summary>
    /// 关联值
    /// </summary>
    RelationValue( getRelationValue(),5),

    /// <summary>
    /// 计算
    /// </summary>
    Cal( getCal(),6),

    NumberC( getNumberC(),7),


    //<summary>
    //复选框
    //</summary>
    CheckBox( getCheckBox(),8),

    Others(getOther(),9),

    FixedValue(getFixedValue(),10);

    private MultiLangEnumBridge name;
    /**
     * This code is separate from the declaration order: Measure has 2 but is declared after Text,
     * which has 3. Use getValue, not ordinal, when storing or comparing kinds.
     */
    private int value;

    ColumnEnum (MultiLangEnumBridge name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public int getValue() {
        return value;
    }

    /**
     * Searches every constant in turn; an unknown code such as 0 or 11 returns null instead of
     * throwing, so callers must check for null.
     */
    public static ColumnEnum getByValue(int value) {
        for (ColumnEnum c : values()) {
            if (c.getValue() == value) {
                return c;
            }
        }
        return null;
    }

    /**
     * The key suffix follows these helpers, not the enum code: Text uses ColumnEnum_2 but has code
     * 3, and Measure uses ColumnEnum_3 but has code 2.
     */
    private static MultiLangEnumBridge getDimension(){
        return new MultiLangEnumBridge("维度", "ColumnEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getText(){
        return new MultiLangEnumBridge("文本", "ColumnEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getMeasure(){
        return new MultiLangEnumBridge("度量值", "ColumnEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getRelationDimension(){
        return new MultiLangEnumBridge("关联维度", "ColumnEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getRelationValue(){
        return new MultiLangEnumBridge("关联值", "ColumnEnum_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCal(){
        return new MultiLangEnumBridge("计算值", "ColumnEnum_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getNumberC(){
        return new MultiLangEnumBridge("数值列", "ColumnEnum_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCheckBox(){
        return new MultiLangEnumBridge("复选框", "ColumnEnum_8", "epm-eb-common");
    }

    private static MultiLangEnumBridge getOther(){
        return new MultiLangEnumBridge("其它列不用与显示", "ColumnEnum_9", "epm-eb-common");
    }

    private static MultiLangEnumBridge getFixedValue(){
        return new MultiLangEnumBridge("固定值", "ColumnEnum_10", "epm-eb-common");
    }
}
