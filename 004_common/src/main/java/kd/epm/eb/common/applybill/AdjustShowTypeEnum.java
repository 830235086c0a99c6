/*
 * Maps the three adjustment-record display types to string codes "0", "1" and "2", each with a
 * localized name. getName loads the display text on each call, and getEnumByValue turns a stored
 * code back into a constant.
 */
package kd.epm.eb.common.applybill;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum AdjustShowTypeEnum {
	ApproveAdjust(getApproveAdjust(),"0"),
	Approve(getApprove(),"1"),
	Adjust(getAdjust(),"2");
	private final MultiLangEnumBridge name;
	private final String value;
	
	private AdjustShowTypeEnum(MultiLangEnumBridge name, String value) {
		this.name=name;
		this.value = value;
	}
	
	public String getName() {
		return this.name.loadKDString();
	}
	public String getValue() {
		return value;
	}

	/**
	 * Linear scan over the constants; an unknown code or null returns null.
	 */
	public static AdjustShowTypeEnum getEnumByValue(String value){
		for(AdjustShowTypeEnum adjustShowTypeEnum: values()){
			if(adjustShowTypeEnum.getValue().equals(value)){
				return adjustShowTypeEnum;
			}
		}
		return null;
	}
	private static MultiLangEnumBridge getApproveAdjust(){
		return new MultiLangEnumBridge("审批调整记录", "AdjustShowTypeEnum_0", "epm-eb-common");
	}
	private static MultiLangEnumBridge getApprove(){
		return new MultiLangEnumBridge("审批记录", "AdjustShowTypeEnum_1", "epm-eb-common");
	}
	private static MultiLangEnumBridge getAdjust(){
		return new MultiLangEnumBridge("调整记录", "AdjustShowTypeEnum_2", "epm-eb-common");
	}
}
