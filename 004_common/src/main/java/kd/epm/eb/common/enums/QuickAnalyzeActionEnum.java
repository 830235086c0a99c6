/*
 * Lists the quick-analysis actions offered on a report: period comparisons, accumulation, version
 * comparison, shares of totals, rankings, and row or column calculations. Each constant holds a
 * localized label bridge, a camel-case code and an index from 1 to 25. The two static lookups turn
 * either an index or a code into the label. Labels come from private static factory methods
 * declared after the lookups; because they are static, the constant initializers can call them.
 */
package kd.epm.eb.common.enums;

/**
 * @Desc 报表快捷查询枚举
 */
public enum QuickAnalyzeActionEnum {


    /**
     * 同比
     */
    YEAR_ON_YEAR(getYEAR_ON_YEAR(), "yearOnYear", 1),

    /**
     * 环比
     */
    MONTH_ON_MONTH(getMONTH_ON_MONTH(), "monthOnMonth", 2),

    /**
     * 累计
     */
    ACCUMULATED(getACCUMULATED(), "accumulated", 3),

    /**
     * 年累计
     */
    YEAR_ACCUMULATED(getYEAR_ACCUMULATED(), "yearAccumulated", 4),

    /**
     * 版本比较
     */
    VERSION_COMPARE(getVERSION_COMPARE(), "versionCompare", 5),

    /**
     * 当前行零级成员合计占比
     */
    RATIO_CURROW_DMEM(getRATIO_CURROW_DMEM(), "ratioCurRowDMem", 6),

    /**
     * 当前列零级成员合计占比
     */
    RATIO_CURCOL_DMEM(getRATIO_CURCOL_DMEM(), "ratioCurColDMem", 7),

    /**
     * 当前表零级成员合计占比
     */
    RATIO_CURSHEET_DMEM(getRATIO_CURSHEET_DMEM(), "ratioCurSheetDMem", 8),

    /**
     * 整行合计占比
     */
    RATIO_ROW(getRATIO_ROW(), "ratioRow", 9),

    /**
     * 整列合计占比
     */
    RATIO_COL(getRATIO_COL(), "ratioCol", 10),

    /**
     * 整表合计占比
     */
    RATIO_SHEET(getRATIO_SHEET(), "ratioSheet", 11),

    /**
     * 当前行零级成员排名
     */
    RANK_CURROW_DMEM(getRANK_CURROW_DMEM(), "rankCurRowDMem", 12),

    /**
     * 当前列零级成员排名
     */
    RANK_CURCOL_DMEM(getRANK_CURCOL_DMEM(), "rankCurColDMem", 13),

    /**
     * 当前表零级成员排名
     */
    RANK_CURSHEET_DMEM(getRANK_CURSHEET_DMEM(), "rankCurSheetDMem", 14),

    /**
     * 当前行排名
     */
    RANK_ROW(getRANK_ROW(), "rankRow", 15),

    /**
     * 当前列排名
     */
    RANK_COL(getRANK_COL(), "rankCol", 16),

    /**
     * 当前表排名
     */
    RANK_SHEET(getRANK_SHEET(), "rankSheet", 17),


    /**
     * 列项合计
     */
    CURCOL_CAL_SUM(getCURCOL_CAL_SUM(), "curColCalSum", 18),

    /**
     * 列项相乘
     */
    CURCOL_CAL_MUL(getCURCOL_CAL_MUL(), "curColCalMul", 19),

    /**
     * 列项差异
     */
    CURCOL_CAL_DIFF(getCURCOL_CAL_DIFF(), "curColCalDiff", 20),

    /**
     * 列项差异率
     */
    CURCOL_CAL_RATIO(getCURCOL_CAL_RATIO(), "curColCalRatio", 21),

    /**
     * 行项合计
     */
    CURROW_CAL_SUM(getCURROW_CAL_SUM(), "curRowCalSum", 22),

    /**
     * 行项相乘
     */
    CURROW_CAL_MUL(getCURROW_CAL_MUL(), "curRowCalMul", 23),

    /**
     * 行项差异
     */
    CURROW_CAL_DIFF(getCURROW_CAL_DIFF(), "curRowCalDiff", 24),

    /**
     * 行项差异率
     */
    CURROW_CAL_RATIO(getCURROW_CAL_RATIO(), "curRowCalRatio", 25);

    /**
     * Bridge holding the default text, resource key and project used to load the label each time
     * it is read.
     */
    private MultiLangEnumBridge name = null;

    /**
     * Camel-case code such as "yearOnYear", matched exactly and case-sensitively by
     * getNameByNumber.
     */
    private String number = null;

    /**
     * Unique index from 1 to 25, matched by getNameByIndex.
     */
    private int index = 0;

    QuickAnalyzeActionEnum(MultiLangEnumBridge name, String number, int index) {
        this.name = name;
        this.number = number;
        this.index = index;
    }

    /**
     * The text is loaded through the bridge on each call rather than cached in the constant.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * The code is fixed at construction and does not depend on the loaded label.
     */
    public String getNumber() {
        return this.number;
    }

    public int getIndex() {
        return index;
    }

    /**
     * 根据Index值获取name
     */
    public static String getNameByIndex(int index) {
        // Scans all 25 constants in declaration order; since each index is unique, the first match
        // is the only one, e.g. 5 returns the label of VERSION_COMPARE.
        for (QuickAnalyzeActionEnum quickAnalyzeActionEnum : QuickAnalyzeActionEnum.values()) {
            if (quickAnalyzeActionEnum.getIndex() == index) {
                return quickAnalyzeActionEnum.getName();
            }
        }
        // An index outside 1..25, such as 0 or 26, reaches this empty-string return instead of
        // null.
        return "";
    }

    /**
     * 根据number值获取name
     */
    public static String getNameByNumber(String number) {
        // Calls equals on each stored code with the argument, so a null number matches nothing and
        // also ends in the empty string below; "yearonyear" finds nothing while "yearOnYear"
        // returns the YEAR_ON_YEAR label.
        for (QuickAnalyzeActionEnum quickAnalyzeActionEnum : QuickAnalyzeActionEnum.values()) {
            if (quickAnalyzeActionEnum.getNumber().equals(number)) {
                return quickAnalyzeActionEnum.getName();
            }
        }
        return "";
    }

	/**
	 * Resource key suffixes run from 0 to 24, one below each constant's index: YEAR_ON_YEAR has
	 * index 1 and key QuickAnalyzeActionEnum_0, CURROW_CAL_RATIO has index 25 and key
	 * QuickAnalyzeActionEnum_24.
	 */
	private static MultiLangEnumBridge getYEAR_ON_YEAR() {
		return new MultiLangEnumBridge("同比", "QuickAnalyzeActionEnum_0", "epm-eb-common");
	}

	private static MultiLangEnumBridge getMONTH_ON_MONTH() {
		return new MultiLangEnumBridge("环比", "QuickAnalyzeActionEnum_1", "epm-eb-common");
	}

	private static MultiLangEnumBridge getACCUMULATED() {
		return new MultiLangEnumBridge("累计", "QuickAnalyzeActionEnum_2", "epm-eb-common");
	}

	private static MultiLangEnumBridge getYEAR_ACCUMULATED() {
		return new MultiLangEnumBridge("当期累计", "QuickAnalyzeActionEnum_3", "epm-eb-common");
	}

	private static MultiLangEnumBridge getVERSION_COMPARE() {
		return new MultiLangEnumBridge("版本比较", "QuickAnalyzeActionEnum_4", "epm-eb-common");
	}

	/**
	 * The three _DMEM ratio factories and the three _DMEM rank factories below label the versions
	 * restricted to zero-level members of the current row, column or sheet, while RATIO_ROW,
	 * RATIO_COL and RATIO_SHEET cover the whole row, column or sheet.
	 */
	private static MultiLangEnumBridge getRATIO_CURROW_DMEM() {
		return new MultiLangEnumBridge("当前行零级成员合计占比", "QuickAnalyzeActionEnum_5", "epm-eb-common");
	}

	private static MultiLangEnumBridge getRATIO_CURCOL_DMEM() {
		return new MultiLangEnumBridge("当前列零级成员合计占比", "QuickAnalyzeActionEnum_6", "epm-eb-common");
	}

	private static MultiLangEnumBridge getRATIO_CURSHEET_DMEM() {
		return new MultiLangEnumBridge("当前表零级成员合计占比", "QuickAnalyzeActionEnum_7", "epm-eb-common");
	}

	private static MultiLangEnumBridge getRATIO_ROW() {
		return new MultiLangEnumBridge("整行合计占比", "QuickAnalyzeActionEnum_8", "epm-eb-common");
	}

	private static MultiLangEnumBridge getRATIO_COL() {
		return new MultiLangEnumBridge("整列合计占比", "QuickAnalyzeActionEnum_9", "epm-eb-common");
	}

	private static MultiLangEnumBridge getRATIO_SHEET() {
		return new MultiLangEnumBridge("整表合计占比", "QuickAnalyzeActionEnum_10", "epm-eb-common");
	}

	/**
	 * Rank factories mirror the ratio factories one for one, with keys QuickAnalyzeActionEnum_11
	 * to _16 for indexes 12 to 17.
	 */
	private static MultiLangEnumBridge getRANK_CURROW_DMEM() {
		return new MultiLangEnumBridge("当前行零级成员排名", "QuickAnalyzeActionEnum_11", "epm-eb-common");
	}

	private static MultiLangEnumBridge getRANK_CURCOL_DMEM() {
		return new MultiLangEnumBridge("当前列零级成员排名", "QuickAnalyzeActionEnum_12", "epm-eb-common");
	}

	private static MultiLangEnumBridge getRANK_CURSHEET_DMEM() {
		return new MultiLangEnumBridge("当前表零级成员排名", "QuickAnalyzeActionEnum_13", "epm-eb-common");
	}

	private static MultiLangEnumBridge getRANK_ROW() {
		return new MultiLangEnumBridge("当前行排名", "QuickAnalyzeActionEnum_14", "epm-eb-common");
	}

	private static MultiLangEnumBridge getRANK_COL() {
		return new MultiLangEnumBridge("当前列排名", "QuickAnalyzeActionEnum_15", "epm-eb-common");
	}

	private static MultiLangEnumBridge getRANK_SHEET() {
		return new MultiLangEnumBridge("当前表排名", "QuickAnalyzeActionEnum_16", "epm-eb-common");
	}

	/**
	 * Column and row calculation constants share the same default texts (合计, 相乘, 差异, 差异率) and
	 * differ only in resource key, so a label alone cannot tell a column action from a row action;
	 * use the code or the constant to distinguish them.
	 */
	private static MultiLangEnumBridge getCURCOL_CAL_SUM() {
		return new MultiLangEnumBridge("合计", "QuickAnalyzeActionEnum_17", "epm-eb-common");
	}

	private static MultiLangEnumBridge getCURCOL_CAL_MUL() {
		return new MultiLangEnumBridge("相乘", "QuickAnalyzeActionEnum_18", "epm-eb-common");
	}

	private static MultiLangEnumBridge getCURCOL_CAL_DIFF() {
		return new MultiLangEnumBridge("差异", "QuickAnalyzeActionEnum_19", "epm-eb-common");
	}

	private static MultiLangEnumBridge getCURCOL_CAL_RATIO() {
		return new MultiLangEnumBridge("差异率", "QuickAnalyzeActionEnum_20", "epm-eb-common");
	}

	/**
	 * Row calculation factories use keys _21 to _24 for indexes 22 to 25, following the column
	 * ones at _17 to _20.
	 */
	private static MultiLangEnumBridge getCURROW_CAL_SUM() {
		return new MultiLangEnumBridge("合计", "QuickAnalyzeActionEnum_21", "epm-eb-common");
	}

	private static MultiLangEnumBridge getCURROW_CAL_MUL() {
		return new MultiLangEnumBridge("相乘", "QuickAnalyzeActionEnum_22", "epm-eb-common");
	}

	private static MultiLangEnumBridge getCURROW_CAL_DIFF() {
		return new MultiLangEnumBridge("差异", "QuickAnalyzeActionEnum_23", "epm-eb-common");
	}

	private static MultiLangEnumBridge getCURROW_CAL_RATIO() {
		return new MultiLangEnumBridge("差异率", "QuickAnalyzeActionEnum_24", "epm-eb-common");
	}

}
