/*
 * Defines the four outcomes of an offset run, success, failed, cancelled and executing, with
 * string indexes from "1" to "4" and localized names. valueOf(int) turns a stored number back into
 * a status.
 */
package kd.epm.eb.common.enums;

public enum OffsetExecuteStatusEnum {
	SUCCESS(getSUCCESS(), "1"),
	FAILED(getFAILED(), "2"),
	CANCEL(getCANCEL(), "3"),
	EXECUTING(getEXECUTING(), "4");

	private static MultiLangEnumBridge getEXECUTING() {
		return new MultiLangEnumBridge("执行中","OffsetExecuteStatusEnum_3","epm-eb-common");
	}

	private static MultiLangEnumBridge getCANCEL() {
		return new MultiLangEnumBridge("取消","OffsetExecuteStatusEnum_2","epm-eb-common");
	}

	private static MultiLangEnumBridge getFAILED() {
		return new MultiLangEnumBridge("失败","OffsetExecuteStatusEnum_1","epm-eb-common");
	}

	private static MultiLangEnumBridge getSUCCESS() {
		return new MultiLangEnumBridge("成功","OffsetExecuteStatusEnum_0","epm-eb-common");
	}

	private MultiLangEnumBridge bridge;
	private String index;
	
	OffsetExecuteStatusEnum(final MultiLangEnumBridge bridge, final String index) {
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
	 * Builds the index string with String.valueOf(index) and compares it to each constant. For
	 * example, 4 gives "4" and EXECUTING, while 5 or a negative number returns null instead of
	 * throwing. Overloading leaves the built-in valueOf(String) lookup by name intact.
	 */
	public static OffsetExecuteStatusEnum valueOf(int index) {
		for (OffsetExecuteStatusEnum e : OffsetExecuteStatusEnum.values()) {
			if (e.getIndex().equals(String.valueOf(index))) {
				return e;
			}
		}
		
		return null;
	}
}
