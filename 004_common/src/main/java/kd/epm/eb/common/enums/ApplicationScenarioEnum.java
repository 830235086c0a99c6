/*
 * Lists the three preset application scenarios, each with a number, a label bridge and a preset
 * flag, which is "1" for all of them. getAll returns them as a new list.
 */
package kd.epm.eb.common.enums;

import java.util.ArrayList;
import java.util.List;

public enum ApplicationScenarioEnum {
	YEARBUDGET("001",getYEARBUDGET(),"1"),
	ROLLBUDGET("002",getROLLBUDGET(),"1"),
	TARGETMEASURE("Target_sys",getTARGETMEASURE(),"1"),;
	private String number;
	private MultiLangEnumBridge name;
	private String isSysPreset;
	
	ApplicationScenarioEnum(String number, MultiLangEnumBridge name, String isSysPreset){
		this.number = number;
		this.name = name;
		this.isSysPreset = isSysPreset;
	}

	private static MultiLangEnumBridge getYEARBUDGET(){
		return new MultiLangEnumBridge("年度预算","ApplicationScenarioEnum_0","epm-eb-common");
	}

	private static MultiLangEnumBridge getROLLBUDGET(){
		return new MultiLangEnumBridge("滚动预算","ApplicationScenarioEnum_1","epm-eb-common");
	}

	private static MultiLangEnumBridge getTARGETMEASURE(){
		return new MultiLangEnumBridge("目标测算","ApplicationScenarioEnum_2","epm-eb-common");
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return this.name.loadKDString();
	}

	/**
	 * Unlike getName, returns the bridge itself instead of its loaded text.
	 */
	public MultiLangEnumBridge getNameKey(){
		return  this.name;
	}

	public String getIsSysPreset() {
		return isSysPreset;
	}

	/**
	 * Builds a fresh list on each call in a fixed order, so changing it affects no other caller.
	 * Because values() is not used, a new constant must be added here by hand.
	 */
	public static List<ApplicationScenarioEnum> getAll() {
		List<ApplicationScenarioEnum> list = new ArrayList<>();
		list.add(YEARBUDGET);
		list.add(ROLLBUDGET);
		list.add(TARGETMEASURE);
		return list;
	}
	

}
