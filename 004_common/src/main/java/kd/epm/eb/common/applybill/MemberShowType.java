/*
 * Lists three ways to display a dimension member. Each pairs a localized label, a scheme setting
 * value and the member property to show. getEnumByValue turns a stored setting value back into its
 * constant.
 */
package kd.epm.eb.common.applybill;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum MemberShowType {

    NAME(new MultiLangEnumBridge( "名称", "MemberShowType_0", "epm-eb-common" ), "0", "name"),
    NUMBER(new MultiLangEnumBridge( "编码", "MemberShowType_1", "epm-eb-common" ), "1", "number"),
    NAME_NUMBER(new MultiLangEnumBridge( "名称及编码", "MemberShowType_2", "epm-eb-common" ), "2", "number#name");

    private final MultiLangEnumBridge bridge;
    private final String value;
    private final String prop;

    MemberShowType(MultiLangEnumBridge bridge, String value, String prop) {
        this.bridge = bridge;
        this.value = value;
        this.prop = prop;
    }

    // 显示类型
    public String getDesc() {
        // Asks the bridge for the text on each call instead of keeping a loaded string.
        return bridge.loadKDString();
    }

    // 方案配置类型
    public String getValue() {
        return value;
    }

    // 维度属性值
    public String getProp(){
        return this.prop;
    }


    /**
     * 按value属性获取实例
     */
    public static MemberShowType getEnumByValue(String value) {
        // Compares each constant's value with the argument, so "2" returns NAME_NUMBER, while an
        // unknown value or null returns null rather than throwing.
        for(MemberShowType memberShowType : MemberShowType.values()){
            if(memberShowType.getValue().equals( value )){
                return memberShowType;
            }
        }
        return null;
    }

}
