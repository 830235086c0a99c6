/*
 * Defines seven metric uses, each keyed by a string index "1" to "7", with a localizable display
 * name, a localizable calculation-rule text and a flag that marks rate-type uses. The private
 * static factory methods build the MultiLangEnumBridge values passed to the constructors. getName
 * and getCalcRule resolve those values through loadKDString on every call. Callers that hold only
 * a stored index resolve it through getMetricUseByIndex or metricIsRate, both of which scan
 * values() in order.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum MetricUseEnum {
    /**
     * Prepare passes a plain String as its rule, so Java picks the String constructor overload;
     * every other constant uses the bridge overload.
     */
    Prepare(getPrepare(), "1", "", false),

    /**
     * The index strings are the lookup key for both static finders, so each must stay unique.
     * Resource keys are separate from indexes: YearOnYearDiff uses MetricUseEnum_12 for its name
     * and MetricUseEnum_13 for its rule.
     */
    YearOnYearRate( getYearOnYearRate(), "2", getYearOnYearRateCalcRule(), true),
    ChainGrowthRate( getChainGrowthRate(), "3", getChainGrowthRateCalcRule(), true),
    Ratio( getRatio(), "4", getRatioCalcRule(), true),
    Difference( getDifference(), "5", getDifferenceCalcRule(),false),
    DifferenceRate( getDifferenceRate(), "6", getDifferenceRateCalcRule(), true),
    YearOnYearDiff( getYearOnYearDiff(), "7",  getYearOnYearDiffCalcRule(), false);

    private MultiLangEnumBridge name;
    private String index;
    private MultiLangEnumBridge calcRule;
    /**
     * True for indexes 2, 3, 4 and 6; metricIsRate reads this field directly.
     */
    private boolean isRate;

    public String getName() {
        return name.loadKDString();
    }

    public String getIndex() {
        return index;
    }


    public String getCalcRule() {
        return calcRule.loadKDString();
    }

    public boolean isRate() {
        return isRate;
    }

    MetricUseEnum(MultiLangEnumBridge name, String index, MultiLangEnumBridge calcRule, boolean isRate) {
        this.name = name;
        this.index = index;
        this.calcRule = calcRule;
        this.isRate = isRate;
    }

    /**
     * Wraps the plain rule string in a bridge with an empty resource key and project, so
     * getCalcRule works the same way for every constant.
     */
    MetricUseEnum(MultiLangEnumBridge name, String index, String calcRule, boolean isRate) {
        this.name = name;
        this.index = index;
        this.calcRule = new MultiLangEnumBridge(calcRule, "", "");
        this.isRate = isRate;
    }

    private static MultiLangEnumBridge getPrepare(){
        return new MultiLangEnumBridge(("编制"), "MetricUseEnum_1", "epm-eb-common");
    }
    private static MultiLangEnumBridge getYearOnYearRate(){
        return new MultiLangEnumBridge(("同比增长率"), "MetricUseEnum_2", "epm-eb-common");
    }
    private static MultiLangEnumBridge getChainGrowthRate(){
        return new MultiLangEnumBridge(("环比增长率"), "MetricUseEnum_3", "epm-eb-common");
    }
    private static MultiLangEnumBridge getRatio(){
        return new MultiLangEnumBridge(("占比"), "MetricUseEnum_4", "epm-eb-common");
    }
    private static MultiLangEnumBridge getDifference(){
        return new MultiLangEnumBridge(("差异"), "MetricUseEnum_5", "epm-eb-common");
    }
    private static MultiLangEnumBridge getDifferenceRate(){
        return new MultiLangEnumBridge(("差异百分比"), "MetricUseEnum_6", "epm-eb-common");
    }
    private static MultiLangEnumBridge getYearOnYearDiff(){
        return new MultiLangEnumBridge(("同比差额"), "MetricUseEnum_12", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYearOnYearRateCalcRule(){
        return new MultiLangEnumBridge(("同比=（本期-上年同期）/上年同期*100%"), "MetricUseEnum_7", "epm-eb-common");
    }
    private static MultiLangEnumBridge getChainGrowthRateCalcRule(){
        return new MultiLangEnumBridge(("环比=（本期-上期）/上期*100%"), "MetricUseEnum_8", "epm-eb-common");
    }
    private static MultiLangEnumBridge getRatioCalcRule(){
        return new MultiLangEnumBridge(("占比= 科目1/科目2*100%"), "MetricUseEnum_9", "epm-eb-common");
    }
    private static MultiLangEnumBridge getDifferenceCalcRule(){
        return new MultiLangEnumBridge(("差异值=比较值-被比较值"), "MetricUseEnum_10", "epm-eb-common");
    }
    private static MultiLangEnumBridge getDifferenceRateCalcRule(){
        return new MultiLangEnumBridge(("差异值=（比较值-被比较值）/被比较值 *100%"), "MetricUseEnum_11", "epm-eb-common");
    }
    private static MultiLangEnumBridge getYearOnYearDiffCalcRule(){
        return new MultiLangEnumBridge(("同比差额=本期-上年同期"), "MetricUseEnum_13", "epm-eb-common");
    }

    /**
     * Returns the constant whose index equals the argument, or null when none matches. A null
     * argument also gives null, because equals is called on the stored index. For example, "3"
     * gives ChainGrowthRate and "8" gives null.
     */
    public static MetricUseEnum getMetricUseByIndex(String index){
        for (MetricUseEnum value:MetricUseEnum.values()) {
            if(value.index.equals(index)){
                return value;
            }
        }
        return null;
    }

    /**
     * Returns false both for unknown indexes and for known non-rate uses, so the result cannot
     * tell them apart. For example, "2" gives true, while "5" and "9" both give false.
     */
    public  static boolean metricIsRate(String index){
        for (MetricUseEnum value:MetricUseEnum.values()) {
            if(value.index.equals(index)){
                return value.isRate;
            }
        }
        return false;
    }
}
