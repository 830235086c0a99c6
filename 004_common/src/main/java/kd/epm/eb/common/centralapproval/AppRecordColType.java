/*
 * Column kinds stored as "0" for a measure and "1" for a non-measure; getTypeByValue maps a code
 * back and returns null for any other or null code.
 */
package kd.epm.eb.common.centralapproval;

public enum AppRecordColType {

	MEASURE("0"),
	NOT_MEASURE("1");
	
	private final String value;
	
	AppRecordColType(String value){
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	public static AppRecordColType getTypeByValue(String value) {
		for (AppRecordColType appRecordColType : AppRecordColType.values()) {
			if(appRecordColType.getValue().equals(value)) {
				return appRecordColType;
			}
		}
		return null;
	}
	
}
