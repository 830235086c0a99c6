/*
 * Pairs two field-source constants with the string codes "1" and "2", which getValue returns.
 */
package kd.epm.eb.common.analysereport.constants;

public enum FieldSourceEnum {
	FUNCTIONBACK("1"),
	NEWEDIT("2");
	
	private String value;

	private FieldSourceEnum(String val) {
		this.value = val;
	}

    public String getValue() {
        return value;
    }

}
