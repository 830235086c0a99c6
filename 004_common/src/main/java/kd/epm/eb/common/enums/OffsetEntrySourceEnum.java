/*
 * Defines the three sources an offset entry may take, each with a localized name and a string
 * index from "0" to "2". There is no lookup method, so callers read getIndex or getName from a
 * constant they already hold.
 */
package kd.epm.eb.common.enums;

public enum OffsetEntrySourceEnum {
	IGNORE(getIGNORE(), "0"),
	BASE_MEMBER(getBASE_MEMBER(), "1"),
	VIEW_MEMBER(getVIEW_MEMBER(), "2");
	
	private MultiLangEnumBridge bridge;
	/**
	 * The null default is always overwritten by the constructor.
	 */
	private String index = null;
	
	OffsetEntrySourceEnum(final MultiLangEnumBridge bridge, final String index) {
		this.bridge = bridge;
		this.index = index;
	}
	
	/**
	 * Loads the label from the bridge on each call rather than caching it.
	 */
	public String getName() {
		return bridge.loadKDString();
	};
	
	public String getIndex() {
		return index;
	}

	/**
	 * 忽略
	 */
	private static MultiLangEnumBridge getIGNORE() {
		return new MultiLangEnumBridge("忽略","OffsetEntrySourceEnum_0","epm-eb-common");
	}

	/**
	 * 基本成员
	 */
	private static MultiLangEnumBridge getBASE_MEMBER() {
		return new MultiLangEnumBridge("基本成员","OffsetEntrySourceEnum_1","epm-eb-common");
	}

	/**
	 * 视图成员
	 */
	private static MultiLangEnumBridge getVIEW_MEMBER() {
		return new MultiLangEnumBridge("视图成员","OffsetEntrySourceEnum_2","epm-eb-common");
	}
	
}
