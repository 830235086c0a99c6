/*
 * Group node display states: expanded, collapsed or none, with int indexes 1 to 3.
 */
package kd.epm.eb.common.enums;

public enum GroupNodeTypeEnum {

	EXPEND(1),
	COLLAPSE(2),
	NONE(3);

	private int index;

	GroupNodeTypeEnum(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

}
