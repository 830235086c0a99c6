/*
 * Three pattern constants, each pairing a lowercase text number with a string index running from
 * "1" to "3" in declaration order.
 */
package kd.epm.eb.common.entity.memberF7;

public enum F7PatternEnum {
	/**普通：名称编码框*/
	NORMAL("normal","1"),
	/**浮动*/
	FLOAT("float","2"),
	NORANGE("norange","3");
	
	private String number;
	private String index;
	private F7PatternEnum(String number,String index) {
		this.number = number;
		this.index = index;
	}
	public String getNumber() {
		return number;
	}
	public String getIndex() {
		return index;
	}
}
