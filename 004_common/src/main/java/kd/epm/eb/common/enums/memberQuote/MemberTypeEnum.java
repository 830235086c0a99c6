/*
 * Lists the kinds of object a member reference can point at, pairing each integer type with the
 * form key it is stored under and a localized display name. Constants are found again either from
 * the stored int through getEnum or from a form key through getEnumByFormKey. Both methods scan
 * values() in declaration order and return null when nothing matches. Unlike
 * MemberQuoteResourceEnum, no static check enforces distinct types.
 */
package kd.epm.eb.common.enums.memberQuote;

import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum MemberTypeEnum {
    MEMBER(0, "epm_userdefinedmembertree", new MultiLangEnumBridge("成员", "MemberTypeEnum_0", "epm-eb-common")),
    VARIABLE(1, "eb_periodvariable", new MultiLangEnumBridge("变量", "MemberTypeEnum_1", "epm-eb-common")),
    DIMENSION(2, "epm_dimension", new MultiLangEnumBridge("维度", "MemberTypeEnum_2", "epm-eb-common")),
    VIEW(3, "eb_dimensionview", new MultiLangEnumBridge("视图", "MemberTypeEnum_3", "epm-eb-common")),
    BUSINESS_MODEL(4, "eb_businessmodel", new MultiLangEnumBridge("业务模型", "MemberTypeEnum_4", "epm-eb-common")),
    DATASET(5, "eb_dataset", new MultiLangEnumBridge("数据集", "MemberTypeEnum_5", "epm-eb-common")),
    RULE(6, "eb_bizruleset", new MultiLangEnumBridge("规则", "MemberTypeEnum_6", "epm-eb-common")),
    ATTRIBUTEVALUE(7, "eb_custompropertyvalue", new MultiLangEnumBridge("自定义属性值", "MemberTypeEnum_7", "epm-eb-common")),
    /**
     * Type 13 is declared before types 8 to 12; all listed types are distinct, so this order only
     * affects ordinal().
     */
    ATTRIBUTE(13, "eb_customproperty", new MultiLangEnumBridge("自定义属性", "MemberTypeEnum_7", "epm-eb-common")),

    RPTFUNCTION(8, VariableTypeEnum.Function.getMetadata(), new MultiLangEnumBridge("函数", "MemberTypeEnum_8", "epm-eb-common")),
    DIMGROUP(9, VariableTypeEnum.Combination.getMetadata(), new MultiLangEnumBridge("指标", "MemberTypeEnum_9", "epm-eb-common")),
    JUDGECONDITION(10, VariableTypeEnum.Condition.getMetadata(), new MultiLangEnumBridge("判断条件", "MemberTypeEnum_10", "epm-eb-common")),
    DIMENSIONPARAM(11, VariableTypeEnum.Parameter.getMetadata(), new MultiLangEnumBridge("维度参数", "MemberTypeEnum_11", "epm-eb-common")),
    TEMPLATE(12, "eb_templateentity", new MultiLangEnumBridge("预算模板", "MemberTypeEnum_12", "epm-eb-common"));

    private final int type;

    private final MultiLangEnumBridge nameBridge;

    private final String formKey;

    public String getFormKey() {
        return formKey;
    }

    public String getName(){
        // Uses the bridge's getDescription, whereas MemberQuoteResourceEnum.getName calls
        // loadKDString.
        return this.nameBridge.getDescription();
    }

    public int getType() {
        return type;
    }

    MemberTypeEnum(int type, String formKey, MultiLangEnumBridge nameBridge){
        this.type = type;
        this.formKey = formKey;
        this.nameBridge = nameBridge;
    }

    public static MemberTypeEnum getEnum(int memberType){
        for(MemberTypeEnum type : MemberTypeEnum.values()){
            if (memberType == type.getType()){
                return type;
            }
        }
        return null;
    }

    public static MemberTypeEnum getEnumByFormKey(String formKey){
        for(MemberTypeEnum type : MemberTypeEnum.values()){
            // The first constant in declaration order whose key equals the argument wins, e.g.
            // eb_bizruleset gives RULE.
            if (type.getFormKey().equals(formKey)){
                return type;
            }
        }
        return null;
    }
}
