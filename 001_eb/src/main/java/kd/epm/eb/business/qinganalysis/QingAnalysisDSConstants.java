/*
 * Status codes for save and release, plus the text and date field type codes, all as strings.
 */
package kd.epm.eb.business.qinganalysis;

public interface QingAnalysisDSConstants {
	
	public static enum Status {
		SAVE("1"), RELEASE("2");
		
		String value;
		
		Status(String value)
		{
			this.value = value;
		}
		public String getValue() {
			return value;
		}
	}
	
	public static final String BP_FIELD_TYPE_TEXT = "1";
	public static final String BP_FIELD_TYPE_DATE = "2";
}
