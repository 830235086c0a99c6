/*
 * Names the control-rule process parameters, each tying a string key to a bill entry field type
 * and a localized display name. Lookups go from key to field type through getFieldtype; the take
 * and run values share the CONTROLVALUE field type, so the mapping cannot be reversed one to one.
 */
package kd.epm.eb.common.enums;

/**
 * 控制流程参数枚举
 */
public enum ControlProcessParaEnum {
	TAKEOPERATION(BillFieldTypeEmum.TAKEOPERATION,"takeoperation",getTAKEOPERATION()),//占用控制规则, 占用操作
	RETURNOPERATION(BillFieldTypeEmum.RETURNOPERATION,"returnoperation",getRETURNOPERATION()),//占用控制规则, 返还操作
	RUNOPERATION(BillFieldTypeEmum.RUNOPERATION,"runoperation",getRUNOPERATION()),//执行控制规则, 执行操作
	TAKEVALUE(BillFieldTypeEmum.CONTROLVALUE,"takevalue",getTAKEVALUE()),//占用控制规则, 占用取值
	RUNVALUE(BillFieldTypeEmum.CONTROLVALUE,"runvalue",getRUNVALUE()),//执行控制规则, 执行取值
	/**
	 * The key is clearoperation while the constant is CLEROPERATION; lookups go by the key string.
	 */
	CLEROPERATION(BillFieldTypeEmum.CLEAROPERATION,"clearoperation",getCLEROPERATION());//兑现或清除控制规则,清除或兑现操作

	private BillFieldTypeEmum billtype = null;		//分录字段类型
	private String key = null;							//枚举标识
	private MultiLangEnumBridge name = null;				//枚举名称

	ControlProcessParaEnum(BillFieldTypeEmum billtype, String key,MultiLangEnumBridge name){
		this.key = key;
		this.billtype = billtype;
		this.name = name;
	}

	private static MultiLangEnumBridge getTAKEOPERATION(){
		return new MultiLangEnumBridge("占用操作","ControlProcessParaEnum_0","epm-eb-common");
	}
	private static MultiLangEnumBridge getRETURNOPERATION(){
		return new MultiLangEnumBridge("返还操作","ControlProcessParaEnum_1","epm-eb-common");
	}
	private static MultiLangEnumBridge getRUNOPERATION(){
		return new MultiLangEnumBridge("执行操作","ControlProcessParaEnum_2","epm-eb-common");
	}
	private static MultiLangEnumBridge getTAKEVALUE(){
		return new MultiLangEnumBridge("占用取值","ControlProcessParaEnum_3","epm-eb-common");
	}
	private static MultiLangEnumBridge getRUNVALUE(){
		return new MultiLangEnumBridge("执行取值","ControlProcessParaEnum_4","epm-eb-common");
	}
	private static MultiLangEnumBridge getCLEROPERATION(){
		return new MultiLangEnumBridge("清除操作","ControlProcessParaEnum_5","epm-eb-common");
	}

	/**
	 * 根据key获取分录类型
	 * @param value 枚举标识
	 * @return 分录字段类型，未匹配时返回null
	 */
	public static BillFieldTypeEmum getFieldtype(String value){
		// Scans all six constants comparing keys with equals; a null or unknown value matches
		// nothing and yields null, e.g. "runvalue" returns CONTROLVALUE and "run" returns null.
		for(ControlProcessParaEnum field:ControlProcessParaEnum.values()){
			if(field.getKey().equals(value)){
				return field.getBilltype();
			}
		}
		return null;
	}

	public BillFieldTypeEmum getBilltype() {
		return billtype;
	}

	public String getKey() {
		return key;
	}

	public String getName(){
		// The text is loaded from the bridge on each call rather than kept as a String.
		return name.loadKDString();
	}
}
