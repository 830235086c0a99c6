/*
 * Defines the two parties an offset table comes from, sender "1" and receiver "2", with localized
 * names. valueOf(int) maps a stored number back to a party.
 */
package kd.epm.eb.common.enums;

/**
 * 抵销账表来源
 */
public enum OffsetSourceEnum {
	SENDER(getSENDER(), "1"),
	RECEIVER(getRECEIVER(), "2");

	private static MultiLangEnumBridge getRECEIVER() {
		return new MultiLangEnumBridge("接收方","OffsetSourceEnum_1","epm-eb-common");
	}

	private static MultiLangEnumBridge getSENDER() {
		return new MultiLangEnumBridge("发送方","OffsetSourceEnum_0","epm-eb-common");
	}

	private MultiLangEnumBridge bridge;
	private String index;
	
	OffsetSourceEnum(final MultiLangEnumBridge bridge, final String index) {
		this.bridge = bridge;
		this.index = index;
	}
	
	public String getName() {
		return bridge.loadKDString();
	};
	
	public String getIndex() {
		return index;
	}
	
	/**
	 * Matches the decimal string of the int against each index, so 1 gives SENDER and 2 gives
	 * RECEIVER. Any other number returns null.
	 */
	public static OffsetSourceEnum valueOf(int index) {
		for (OffsetSourceEnum e : OffsetSourceEnum.values()) {
			if (e.getIndex().equals(String.valueOf(index))) {
				return e;
			}
		}
		return null;
	}
}
