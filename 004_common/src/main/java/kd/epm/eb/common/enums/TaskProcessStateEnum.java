/*
 * Three task progress filters (all, undone and done), each pairing a code equal to its constant
 * name with a localized label that getName loads on each call.
 */
package kd.epm.eb.common.enums;

public enum TaskProcessStateEnum {
	ALL("ALL", getAllStr()),
	UNDO("UNDO", getUnDoStr()),
	DONE("DONE", getDoneStr());

	private String code;
	private MultiLangEnumBridge name;

	private TaskProcessStateEnum(String code, MultiLangEnumBridge name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name.loadKDString();
	}

	/**
	 * These factories are public, and each call returns a new bridge.
	 */
	public static MultiLangEnumBridge getAllStr() {
		return new MultiLangEnumBridge("全部", "TaskProcessStateEnum_1", "epm-eb-common");
	}

	public static MultiLangEnumBridge getUnDoStr() {
		return new MultiLangEnumBridge("未完成", "TaskProcessStateEnum_2", "epm-eb-common");
	}

	public static MultiLangEnumBridge getDoneStr() {
		return new MultiLangEnumBridge("已完成", "TaskProcessStateEnum_3", "epm-eb-common");
	}
}
