/*
 * Lists the function-column kinds, each with the number of periods to step back and a localised
 * label, and encodes and decodes function-column numbers of the form member@offsetMember@KIND.
 * getFuncColNumber builds that string from the enum name, splitFuncColNumber takes it apart, and
 * find maps a kind name back to its constant.
 */
package kd.epm.eb.business.analysiscanvas.query.table;

import java.util.Arrays;
import java.util.Optional;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 联机分析函数列枚举
 */
public enum FuncColEnum {
	/**
	 * Year-over-year kinds step back 12 periods and period-over-period kinds step back 1;
	 * ColAppendDataService replaces the 12 for some period members.
	 */
	Y2Y(12, getLabelY2Y()), // 同比增长
	M2M(1, getLabelM2M()), // 环比增长

	Y2Y_RATE(12, getLabelY2Y_RATE()), // 同比增长率
	M2M_RATE(1, getLabelM2M_RATE()), // 环比增长率

	Y2Y_ACTUAL(12, getLabelY2Y_ACTUAL()), // 同比实际增长
	M2M_ACTUAL(1, getLabelM2M_ACTUAL()), // 环比实际增长

	Y2Y_ACTUAL_RATE(12, getLabelY2Y_ACTUAL_RATE()), // 同比实际增长率
	M2M_ACTUAL_RATE(1, getLabelM2M_ACTUAL_RATE()), // 环比实际增长率

	;

	int offset; // 函数位移

	MultiLangEnumBridge label; // 函数类型名称

	FuncColEnum(int offset, MultiLangEnumBridge label) {
		this.offset = offset;
		this.label = label;
	}

	/**
	 * Each call builds a new bridge, and getLabel resolves the text only when it is called.
	 */
	private static MultiLangEnumBridge getLabelY2Y() {
		return new MultiLangEnumBridge("同比增长", "AnalysisCanvasFuncCol_1", "epm-eb-common");
	}

	private static MultiLangEnumBridge getLabelM2M() {
		return new MultiLangEnumBridge("环比增长", "AnalysisCanvasFuncCol_2", "epm-eb-common");
	}

	private static MultiLangEnumBridge getLabelY2Y_RATE() {
		return new MultiLangEnumBridge("同比增长率", "AnalysisCanvasFuncCol_3", "epm-eb-common");
	}

	private static MultiLangEnumBridge getLabelM2M_RATE() {
		return new MultiLangEnumBridge("环比增长率", "AnalysisCanvasFuncCol_4", "epm-eb-common");
	}

	private static MultiLangEnumBridge getLabelY2Y_ACTUAL() {
		return new MultiLangEnumBridge("同比实际增长", "AnalysisCanvasFuncCol_5", "epm-eb-common");
	}

	private static MultiLangEnumBridge getLabelM2M_ACTUAL() {
		return new MultiLangEnumBridge("环比实际增长", "AnalysisCanvasFuncCol_6", "epm-eb-common");
	}

	private static MultiLangEnumBridge getLabelY2Y_ACTUAL_RATE() {
		return new MultiLangEnumBridge("同比实际增长率", "AnalysisCanvasFuncCol_7", "epm-eb-common");
	}

	private static MultiLangEnumBridge getLabelM2M_ACTUAL_RATE() {
		return new MultiLangEnumBridge("环比实际增长率", "AnalysisCanvasFuncCol_8", "epm-eb-common");
	}

	public int getOffset() {
		return offset;
	}

	public String getLabel() {
		return label.loadKDString();
	}

	/**
	 * memNumber1 "X", memNumber2 "Y" and Y2Y_RATE give "X@Y@Y2Y_RATE".
	 */
	public String getFuncColNumber(String memNumber1, String memNumber2) {
		return memNumber1 + "@" + memNumber2 + "@" + name();
	}

	/**
	 * 分解函数列编码，格式不符时返回null
	 */
	public static Triple<String, String, FuncColEnum> splitFuncColNumber(String number) {
		// Returns null unless there are exactly three parts, so a member number containing "@"
		// breaks decoding; an unknown kind name gives a Triple whose right value is null.
		String[] arr = number.split("@");
		if (arr.length != 3) {
			return null;
		}
		return Triple.of(arr[0], arr[1], FuncColEnum.find(arr[2]));
	}

	/**
	 * Matches the constant name exactly and returns null for an unknown or null name.
	 */
	public static FuncColEnum find(String type) {
		Optional<FuncColEnum> optional = Arrays.stream(FuncColEnum.values())
				.filter(k -> k.name().equals(type))
				.findFirst();
		return optional.orElse(null);
	}

	/**
	 * True for the four ACTUAL kinds, with or without RATE.
	 */
	public boolean isActual() {
		return this == Y2Y_ACTUAL || this == M2M_ACTUAL || this == Y2Y_ACTUAL_RATE || this == M2M_ACTUAL_RATE;
	}
}
