/*
 * Maps each currency-translation formula to a localized description and a CVT expression fragment,
 * looked up by an integer index. getConvertFormulaByIndex scans the constants one by one and
 * raises a business exception for an unknown index, so callers get either a matching constant or
 * an error, never null.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Description:
 * 折算公式
 */
public enum ConvertFormulaEnum {

    /**
     * Indexes are grouped by tens: 11 for BALANCE1, 21 to 23 for PROFITLOSS and 31 to 32 for
     * RIGHTS. Each cvtFactor ends with '*', so it is an incomplete expression until a right-hand
     * operand is appended after it.
     */
    BALANCE1(getBALANCE1(), 11, "CVT(\"cvtfactor@CurrPeriodSumAmount\")*"),
    PROFITLOSS1(getPROFITLOSS1(), 21, "CVT(\"cvtfactor@PeriodYDTSumAmount\")*"),
    PROFITLOSS2(getPROFITLOSS2(), 22, "CVT(\"cvtfactor@PreYDTSumCvtAmount\")+CVT(\"cvtfactor@PeriodSumAmount\")*"),
    PROFITLOSS3(getPROFITLOSS3(), 23, "CVT(\"cvtfactor@PeriodSumAmount\")*"),
    RIGHTS1(getRIGHTS1(), 31, "CVT(\"cvtfactor@PrePeriodSumCvtAmount\")+CVT(\"cvtfactor@PeriodSumAmount\")*"),
    RIGHTS2(getRIGHTS2(), 32, "CVT(\"cvtfactor@BeginYSumCvtAmount\")+CVT(\"cvtfactor@PeriodYDTSumAmount\")*");


    /**
     * Localized description of the formula, exposed as text by getFormula; unlike index and
     * cvtFactor it is private.
     */
    private MultiLangEnumBridge formula;
    public final int index;
    public final String cvtFactor;

    /**
     * The parameter named number is what gets stored in index.
     */
    ConvertFormulaEnum(MultiLangEnumBridge formula, int number, String cvtFactor) {
        this.formula = formula;
        this.index = number;
        this.cvtFactor = cvtFactor;
    }

    public String getFormula() {
        return formula.loadKDString();
    }

    public int getIndex() {
        return index;
    }

    public String getCvtFactor() {
        return cvtFactor;
    }

    /**
     * Scans values() in order. For example, 22 returns PROFITLOSS2, while 12 matches nothing and
     * throws KDBizException, whose message is the localized text with the index substituted for
     * %1.
     */
    public static ConvertFormulaEnum getConvertFormulaByIndex(int index) {
        for (ConvertFormulaEnum convertFormulaEnum : ConvertFormulaEnum.values()) {
            if (convertFormulaEnum.getIndex() == index) {
                return convertFormulaEnum;
            }
        }
        throw new KDBizException(ResManager.loadResFormat("错误的ConvertFormulaEnum索引: %1","ConvertFormulaEnum_0","epm-eb-common",index));
    }

    private static MultiLangEnumBridge getBALANCE1() {
        return new MultiLangEnumBridge("折算后金额=折算前数*适用汇率","ConvertFormulaEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getPROFITLOSS1() {
        return new MultiLangEnumBridge("折算后本年累计金额=折算前本年累计数*适用汇率","ConvertFormulaEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getPROFITLOSS2() {
        return new MultiLangEnumBridge("折算后本年累计金额=上期折算后本年累计数+折算前本期发生数*适用汇率","ConvertFormulaEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getPROFITLOSS3() {
        return new MultiLangEnumBridge("折算后本期金额=折算前本期发生数*适用汇率","ConvertFormulaEnum_4","epm-eb-common");
    }

    private static MultiLangEnumBridge getRIGHTS1() {
        return new MultiLangEnumBridge("折算后金额=上期折算后数+折算前本期发生数*适用汇率","ConvertFormulaEnum_5","epm-eb-common");
    }

    private static MultiLangEnumBridge getRIGHTS2() {
        return new MultiLangEnumBridge("折算后金额=年初折算后数+折算前本年累计数*适用汇率","ConvertFormulaEnum_6","epm-eb-common");
    }
}
