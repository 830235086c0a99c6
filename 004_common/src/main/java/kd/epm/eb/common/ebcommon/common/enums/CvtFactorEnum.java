/*
 * Names the factors that a currency conversion can draw on: amounts before and after conversion
 * for the current or previous period, for year-start, period-end and year-to-date positions, plus
 * the current and previous exchange rates. Each constant is built once, during enum
 * initialization, from a private static factory. That factory wraps a Chinese label, the key
 * CvtFactorEnum_n and the group epm-eb-common in a MultiLangEnumBridge. The constructor only
 * stores that bridge, and getDesc and its alias getName turn it into display text when they are
 * called, so no constant holds a plain string.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum  CvtFactorEnum {

    /**
     * Declaration order matches the resource keys: the n-th constant's factory uses
     * CvtFactorEnum_n, from PeriodSumAmount with key 0 through PrePeriodSumAmount with key 33.
     * Reordering the constants leaves the keys untouched but changes their ordinal() values.
     */
    PeriodSumAmount(getPeriodSumAmount())// 当期[本期][数据汇总]折算前金额
    ,PeriodSumCvtAmount(getPeriodSumCvtAmount())//当期[本期][数据汇总]折算后金额
    ,PeriodInputCvtAmount(getPeriodInputCvtAmount())//当期[本期][数据输入]折算后金额
    ,EndPeriodInputCvtAmount(getEndPeriodInputCvtAmount())//当期[期末][数据输入]折算后金额
    ,EndPeriodSumAmount(getEndPeriodSumAmount())//当期[期末][数据汇总]折算前金额
    ,PreEndPeriodSumCvtAmount(getPreEndPeriodSumCvtAmount())//上期[期末][数据汇总]折算后金额
    ,PreEndPeriodSumAmount(getPreEndPeriodSumAmount())//上期[期末][数据汇总]折算前金额
    ,PreBeginYSumCvtAmount(getPreBeginYSumCvtAmount())//上期[年初][数据汇总]折算后金额
    ,BeginYSumAmount(getBeginYSumAmount())//当期[年初][数据汇总]折算前金额
    ,BeginYSumCvtAmount(getBeginYSumCvtAmount())//当期[年初][数据汇总]折算后金额
    ,BflySumCvtAmount(getBflySumCvtAmount())//当期[年初结转][数据汇总]折算后金额
    ,PeriodAdjCvtAmount(getPeriodAdjCvtAmount())//当期[本期][调整]折算后金额
    ,PeriodYDTSumAmount(getPeriodYDTSumAmount())//当期[本年累计][数据汇总]折算前金额
    ,PeriodYDTInputAmount(getPeriodYDTInputAmount())//当期[本年累计][数据输入]折算前金额
    ,PeriodYDTInputCvtAmount(getPeriodYDTInputCvtAmount())//当期[本年累计][数据输入]折算后金额
    ,PeriodYDTAdjAmount(getPeriodYDTAdjAmount())//当期[本年累计][调整]折算前金额
    ,PeriodYDTSumCvtAmount(getPeriodYDTSumCvtAmount())//当期[本年累计][数据汇总]折算后金额
    ,PreYDTSumCvtAmount(getPreYDTSumCvtAmount())//上期[本年累计][数据汇总]折算后金额
    ,beginPeriodSumAmount(getbeginPeriodSumAmount())//当期[期初][数据汇总]折算前金额
    ,beginPeriodInputCvtAmount(getbeginPeriodInputCvtAmount())//当期[期初][数据输入]折算后金额
    ,beginPeriodSumCvtAmount(getbeginPeriodSumCvtAmount())//当期[期初][数据汇总]折算后金额
    ,Rate(getRate())//当期适用汇率
    ,PreRate(getPreRate())//上期适用汇率
    ,PreYDTAmount(getPreYDTAmount())//上期[本年累计数]折算前金额
    ,PreYDTCvtAmount(getPreYDTCvtAmount())//上期[本年累计数]折算后金额
    ,PeriodYDTAmount(getPeriodYDTAmount())//当期[本年累计数]折算前金额
    ,PeriodYDTCvtAmount(getPeriodYDTCvtAmount())//当期[本年累计数]折算后金额
    ,PeriodCurrPeriodAmount(getPeriodCurrPeriodAmount())//当期[本期]金额
    ,PeriodCurrPeriodCvtAmount(getPeriodCurrPeriodCvtAmount())//当期[本期]折算后金额
    ,CurrPeriodSumAmount(getCurrPeriodSumAmount())//当期[数据汇总]折算前金额
    ,CurrPeriodSumCvtAmount(getCurrPeriodSumCvtAmount())//当期[数据汇总]折算后金额
    ,CurrInputCvtAmount(getCurrInputCvtAmount())//当期[数据输入]折算后金额
    ,PrePeriodSumCvtAmount(getPrePeriodSumCvtAmount())//上期[数据汇总]折算后金额
    ,PrePeriodSumAmount(getPrePeriodSumAmount())//上期[数据汇总]折算前金额
    ;

    /**
     * Holds the bridge rather than resolved text, so the label is looked up anew each time getDesc
     * runs.
     */
    private MultiLangEnumBridge desc;
    /**
     * Invoked once per constant when the enum class initializes, with the argument taken from that
     * constant's static factory, which never returns null.
     */
    CvtFactorEnum(MultiLangEnumBridge desc)
    {
        this.desc = desc;
    }
    /**
     * Gives the same result as getDesc; both return the resolved label.
     */
    public String getName(){ return getDesc();}
    /**
     * Delegates every call to loadKDString and caches nothing here, so each caller gets whatever
     * text the bridge resolves at that moment.
     */
    public String getDesc(){ return desc.loadKDString(); }

    /**
     * Each factory returns a new bridge whose arguments are the Chinese label, the key and the
     * group epm-eb-common, and it runs only when its constant is created.
     */
    private static MultiLangEnumBridge getPeriodSumAmount() {
        return new MultiLangEnumBridge("当期[本期][数据汇总]折算前金额",
                "CvtFactorEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPeriodSumCvtAmount() {
        return new MultiLangEnumBridge("当期[本期][数据汇总]折算后金额",
                "CvtFactorEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPeriodInputCvtAmount() {
        return new MultiLangEnumBridge("当期[本期][数据输入]折算后金额",
                "CvtFactorEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEndPeriodInputCvtAmount() {
        return new MultiLangEnumBridge("当期[期末][数据输入]折算后金额",
                "CvtFactorEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEndPeriodSumAmount() {
        return new MultiLangEnumBridge("当期[期末][数据汇总]折算前金额",
                "CvtFactorEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPreEndPeriodSumCvtAmount() {
        return new MultiLangEnumBridge("上期[期末][数据汇总]折算后金额",
                "CvtFactorEnum_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPreEndPeriodSumAmount() {
        return new MultiLangEnumBridge("上期[期末][数据汇总]折算前金额",
                "CvtFactorEnum_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPreBeginYSumCvtAmount() {
        return new MultiLangEnumBridge("上期[年初][数据汇总]折算后金额",
                "CvtFactorEnum_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBeginYSumAmount() {
        return new MultiLangEnumBridge("当期[年初][数据汇总]折算前金额",
                "CvtFactorEnum_8", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBeginYSumCvtAmount() {
        return new MultiLangEnumBridge("当期[年初][数据汇总]折算后金额",
                "CvtFactorEnum_9", "epm-eb-common");
    }

    /**
     * Key 10, whose label refers to the year-start carry-forward of converted summary data.
     */
    private static MultiLangEnumBridge getBflySumCvtAmount() {
        return new MultiLangEnumBridge("当期[年初结转][数据汇总]折算后金额",
                "CvtFactorEnum_10", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPeriodAdjCvtAmount() {
        return new MultiLangEnumBridge("当期[本期][调整]折算后金额",
                "CvtFactorEnum_11", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPeriodYDTSumAmount() {
        return new MultiLangEnumBridge("当期[本年累计][数据汇总]折算前金额",
                "CvtFactorEnum_12", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPeriodYDTInputAmount() {
        return new MultiLangEnumBridge("当期[本年累计][数据输入]折算前金额",
                "CvtFactorEnum_13", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPeriodYDTInputCvtAmount() {
        return new MultiLangEnumBridge("当期[本年累计][数据输入]折算后金额",
                "CvtFactorEnum_14", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPeriodYDTAdjAmount() {
        return new MultiLangEnumBridge("当期[本年累计][调整]折算前金额",
                "CvtFactorEnum_15", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPeriodYDTSumCvtAmount() {
        return new MultiLangEnumBridge("当期[本年累计][数据汇总]折算后金额",
                "CvtFactorEnum_16", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPreYDTSumCvtAmount() {
        return new MultiLangEnumBridge("上期[本年累计][数据汇总]折算后金额",
                "CvtFactorEnum_17", "epm-eb-common");
    }

    private static MultiLangEnumBridge getbeginPeriodSumAmount() {
        return new MultiLangEnumBridge("当期[期初][数据汇总]折算前金额",
                "CvtFactorEnum_18", "epm-eb-common");
    }

    private static MultiLangEnumBridge getbeginPeriodInputCvtAmount() {
        return new MultiLangEnumBridge("当期[期初][数据输入]折算后金额",
                "CvtFactorEnum_19", "epm-eb-common");
    }

    private static MultiLangEnumBridge getbeginPeriodSumCvtAmount() {
        return new MultiLangEnumBridge("当期[期初][数据汇总]折算后金额",
                "CvtFactorEnum_20", "epm-eb-common");
    }

    /**
     * Key 21 is the current-period rate label; keys 21 and 22 are the two rate entries.
     */
    private static MultiLangEnumBridge getRate() {
        return new MultiLangEnumBridge("当期适用汇率",
                "CvtFactorEnum_21", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPreRate() {
        return new MultiLangEnumBridge("上期适用汇率",
                "CvtFactorEnum_22", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPreYDTAmount() {
        return new MultiLangEnumBridge("上期[本年累计数]折算前金额",
                "CvtFactorEnum_23", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPreYDTCvtAmount() {
        return new MultiLangEnumBridge("上期[本年累计数]折算后金额",
                "CvtFactorEnum_24", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPeriodYDTAmount() {
        return new MultiLangEnumBridge("当期[本年累计数]折算前金额",
                "CvtFactorEnum_25", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPeriodYDTCvtAmount() {
        return new MultiLangEnumBridge("当期[本年累计数]折算后金额",
                "CvtFactorEnum_26", "epm-eb-common");
    }

    /**
     * Key 27, which unlike the other amount labels names neither a data source nor a
     * before-conversion state.
     */
    private static MultiLangEnumBridge getPeriodCurrPeriodAmount() {
        return new MultiLangEnumBridge("当期[本期]金额",
                "CvtFactorEnum_27", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPeriodCurrPeriodCvtAmount() {
        return new MultiLangEnumBridge("当期[本期]折算后金额",
                "CvtFactorEnum_28", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCurrPeriodSumAmount() {
        return new MultiLangEnumBridge("当期[数据汇总]折算前金额",
                "CvtFactorEnum_29", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCurrPeriodSumCvtAmount() {
        return new MultiLangEnumBridge("当期[数据汇总]折算后金额",
                "CvtFactorEnum_30", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCurrInputCvtAmount() {
        return new MultiLangEnumBridge("当期[数据输入]折算后金额",
                "CvtFactorEnum_31", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPrePeriodSumCvtAmount() {
        return new MultiLangEnumBridge("上期[数据汇总]折算后金额",
                "CvtFactorEnum_32", "epm-eb-common");
    }

    /**
     * Key 33 is the highest, and keys 0 to 33 each appear once with no gaps, so a further factory
     * needs an unused key such as CvtFactorEnum_34.
     */
    private static MultiLangEnumBridge getPrePeriodSumAmount() {
        return new MultiLangEnumBridge("上期[数据汇总]折算前金额",
                "CvtFactorEnum_33", "epm-eb-common");
    }
}
