/*
 * Pairs each search action (first search, previous, next) with a localized message, shown when
 * nothing matches or the cursor is already at the first or last match.
 */
package kd.epm.eb.common.pojo.serch;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum SearchType {
	ENT(SearchType.getENT()),PRE(SearchType.getPRE()),NEXT(SearchType.getNEXT());
	
	private MultiLangEnumBridge errorTip;
	
	private SearchType(MultiLangEnumBridge errorTip) {
		this.errorTip = errorTip;
	}

	public String getErrorTip() {
		return errorTip.loadKDString();
	}
	/**
	 * Gives the no-match text of ENT whichever constant it is called on.
	 */
	public String getEmptyTip() {
		return SearchType.ENT.getErrorTip();
	}
	
	private static MultiLangEnumBridge getENT() {
		return new MultiLangEnumBridge("未找到匹配项。","SearchType_1","epm-eb-common");
	}
	private static MultiLangEnumBridge getPRE() {
		return new MultiLangEnumBridge("当前选中的是第一条内容。","SearchType_2","epm-eb-common");
	}
	
	private static MultiLangEnumBridge getNEXT() {
		return new MultiLangEnumBridge("当前选中的是最后一条内容。","SearchType_3","epm-eb-common");
	}
}
