/*
 * Defines the four kinds of analysis-report variable (combination, parameter, condition,
 * function), each carrying a lookup number, a localized display name, a metadata key and a page
 * key. getVariableTypeByNumber turns a stored number back into a constant, and getRefMemberType
 * and getRefQuoteResource map each constant to its matching member-type and quote-resource
 * constant. Enum constants are single shared instances, so the setters change that constant for
 * every caller in the JVM.
 */
package kd.epm.eb.common.analysereport.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

public enum VariableTypeEnum {

    //组合、参数、判断条件、函数
    Combination("v_combination", getCombName(), "eb_dimcombinationentity", "eb_dimcombination_new"),
    Parameter("v_parameter", getParamName(), "eb_dimensionparameter", "eb_dimensionparameter"),
    Condition("v_condition", getCondName(), "eb_judgecondition", "eb_judgecondition"),
    /**
     * Function gets its display name from getCondition, which builds the function label rather
     * than the condition one.
     */
    Function("v_function", getCondition(), "eb_analyzereportfuntion", "eb_analyzereportfuntion");

    private String number;
    private MultiLangEnumBridge name;
    private String metadata;
    private String showPage;

    VariableTypeEnum(String number, MultiLangEnumBridge name,String metadata,String showpage) {
        this.number = number;
        this.name = name;
        this.metadata=metadata;
        this.showPage = showpage;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose number matches,
     * e.g. "v_condition" gives Condition. Returns null when nothing matches, so callers must check
     * for it; a null argument throws NullPointerException because equals is called on it.
     */
    public static VariableTypeEnum getVariableTypeByNumber(String number) {
        for (VariableTypeEnum value : values()) {
            if (number.equals(value.number)) {
                return value;
            }
        }
        return null;
    }
    /**
     * 类型关系对应
     */
    public MemberTypeEnum getRefMemberType(){
        MemberTypeEnum result;
        // Parameter shares the default branch, so any constant not listed explicitly resolves to
        // DIMENSIONPARAM.
        switch (this){
            case Function:
                result = MemberTypeEnum.RPTFUNCTION;
                break;
            case Condition:
                result = MemberTypeEnum.JUDGECONDITION;
                break;
            case Combination:
                result = MemberTypeEnum.DIMGROUP;
                break;
            case Parameter:
                default:
                result = MemberTypeEnum.DIMENSIONPARAM;
                break;
        }
        return result;
    }
    public MemberQuoteResourceEnum getRefQuoteResource(){
        MemberQuoteResourceEnum result;
        // Follows the same case layout as getRefMemberType, so both mappings must be kept in step
        // when a constant is added.
        switch (this){
            case Function:
                result = MemberQuoteResourceEnum.RptFunction;
                break;
            case Condition:
                result = MemberQuoteResourceEnum.JudgeCondition;
                break;
            case Combination:
                result = MemberQuoteResourceEnum.DimGroup;
                break;
            case Parameter:
            default:
                result = MemberQuoteResourceEnum.DIMENSIONPARAM;
                break;
        }
        return result;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Resolves the localized text on every call through loadKDString instead of caching a string.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * Replaces the bridge with one wrapping the given text and empty resource identifiers, and
     * this applies to the shared constant.
     */
    public void setName(String name) {
        this.name = new MultiLangEnumBridge(name, "", "");
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    private static MultiLangEnumBridge getParamName() {
        return new MultiLangEnumBridge("参数", "VariableTypeEnum_0", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCombName() {
        return new MultiLangEnumBridge("指标", "VariableTypeEnum_1", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCondName() {
        return new MultiLangEnumBridge("判断条件", "VariableTypeEnum_2", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCondition() {
        return new MultiLangEnumBridge("函数", "VariableTypeEnum_3", "epm-eb-formplugin");
    }
    public String getShowPage() {
        return showPage;
    }

    public void setShowPage(String showPage) {
        this.showPage = showPage;
    }
}
