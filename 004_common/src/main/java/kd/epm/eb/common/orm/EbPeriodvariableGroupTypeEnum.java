/*
 * Lists, for each enum constant, the raw strings it matches; PERIOD_OFFSET holds "1", an empty
 * string, a single space and null.
 */
package kd.epm.eb.common.orm;

import com.google.common.collect.Lists;

import java.util.List;

public enum EbPeriodvariableGroupTypeEnum {

	YEAR("2"),
	PERIOD_OFFSET("1", "", " ", null),
	;


	private List<String> valueStringList;
	EbPeriodvariableGroupTypeEnum(String ...valueStringArray){
		this.valueStringList= Lists.newArrayList(valueStringArray);
	}

	public List<String> getValueStringList() {
		return valueStringList;
	}
}
