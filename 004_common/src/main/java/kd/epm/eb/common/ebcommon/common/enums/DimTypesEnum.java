/*
 * Catalogues the built-in dimension types, each with a localized label, a full number, a short
 * number and a preset flag. The static helpers translate between full and short numbers and test
 * whether a number is built in. getDimNumber also falls back to the epm_dimension table, scoped to
 * one model, for short numbers the enum lacks. On a miss, getShortNumberByNumber returns "" and
 * include returns false, while getDimTypesEnumByNumber and getDimNumber throw RuntimeException.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum DimTypesEnum {
	ENTITY(new MultiLangEnumBridge("组织", "DimTypesEnum_0", "epm-eb-common"), "Entity", "E",true),
	ACCOUNT(new MultiLangEnumBridge("科目", "DimTypesEnum_1", "epm-eb-common"), "Account", "A",true),
	YEAR(new MultiLangEnumBridge("财年", "DimTypesEnum_2", "epm-eb-common"), "Year", "FY",true),
	PERIOD(new MultiLangEnumBridge("期间", "DimTypesEnum_3", "epm-eb-common"), "Period", "P",true),
	SCENARIO(new MultiLangEnumBridge("情景", "DimTypesEnum_4", "epm-eb-common"), "Scenario", "S",true),
	PROCESS(new MultiLangEnumBridge("过程", "DimTypesEnum_5", "epm-eb-common"), "Process", "BP",true),
	CURRENCY(new MultiLangEnumBridge("币别", "DimTypesEnum_6", "epm-eb-common"), "Currency", "C",true),
	AUDITTRIAL(new MultiLangEnumBridge("审计线索", "DimTypesEnum_7", "epm-eb-common"), "AuditTrail", "AT",true),
	CHANGETYPE(new MultiLangEnumBridge("变动类型", "DimTypesEnum_8", "epm-eb-common"), "ChangeType", "CT",true),
	INTERCOMPANY(new MultiLangEnumBridge("往来组织", "DimTypesEnum_9", "epm-eb-common"), "InternalCompany", "IC",true),
	MULTIGAAP(new MultiLangEnumBridge("准则", "DimTypesEnum_10", "epm-eb-common"), "MultiGAAP", "MG",false),
	PROJECT(new MultiLangEnumBridge("项目", "DimTypesEnum_11", "epm-eb-common"), "Project", "PRO",false),
	BUSINESSPARTNER(new MultiLangEnumBridge("商务伙伴", "DimTypesEnum_12", "epm-eb-common"), "BusinessPartner", "CBP",false),
	MULTIBOOK(new MultiLangEnumBridge("多账簿", "DimTypesEnum_13", "epm-eb-common"), "MultiBook", "MB",false),
	VERSION(new MultiLangEnumBridge("版本", "DimTypesEnum_14", "epm-eb-common"), "Version", "V",false),
	DATASORT(new MultiLangEnumBridge("数据分类", "DimTypesEnum_15", "epm-eb-common"), "DataSort", "DS",false),
	DATATYPE(new MultiLangEnumBridge("数据类型", "DimTypesEnum_16", "epm-eb-common"), "DataType", "DT",true),
	MYCOMPANY(new MultiLangEnumBridge("我方组织", "DimTypesEnum_17", "epm-eb-common"), "MyCompany", "MC",true),
	METRIC(new MultiLangEnumBridge("度量", "DimTypesEnum_18", "epm-eb-common"), "Metric", "M",true),
	 ;

	private MultiLangEnumBridge bridge;
	private String number;
	private String shortNumber;
	/**
	 * True for thirteen constants; MULTIGAAP, PROJECT, BUSINESSPARTNER, MULTIBOOK, VERSION and
	 * DATASORT are false.
	 */
	private boolean isPreSeted;

	DimTypesEnum(MultiLangEnumBridge bridge, String number, String shortNumber, boolean isPreSeted) {
		this.bridge = bridge;
		this.number = number;
		this.shortNumber = shortNumber;
		this.isPreSeted = isPreSeted;
	}

	public boolean isPreSeted() {
		return this.isPreSeted;
	}

	/**
	 * The label is resolved through the bridge on every call and is not cached in the enum.
	 */
	public String getName() {
		return this.bridge.loadKDString();
	}

	public String getNumber() {
		return this.number;
	}

	public String getShortNumber() {
		return this.shortNumber;
	}

	/**
	 * Matching is exact and case-sensitive: "Year" gives "FY" but "year" gives "". A null number
	 * throws NullPointerException.
	 */
	public static String getShortNumberByNumber(String number) {
		DimTypesEnum[] ft = DimTypesEnum.values();
		for (DimTypesEnum t : ft) {
			if (number.equals(t.getNumber()))
				return t.getShortNumber();
		}
		return "";
	}

	public static DimTypesEnum getDimTypesEnumByNumber(String number) {
		for (DimTypesEnum d : values()) {
			// equals is called on the constant's number, so a null argument ends in the
			// RuntimeException rather than a NullPointerException.
			if (d.getNumber().equals(number)) {
				return d;
			}
		}
		throw new RuntimeException(String.format("not found DimTypesEnum by number:%s", number));
	}

	/**
	 * 是否是系统默认维度
	 */
	public static boolean include(String dimension) {
		// Any constant counts regardless of its preset flag, so "Project" returns true even though
		// PROJECT is not preset.
		DimTypesEnum[] ft = DimTypesEnum.values();
		for (DimTypesEnum t : ft) {
			if (dimension.equals(t.getNumber()))
				return true;
		}
		return false;
	}

	/**
	 * Enum short numbers are checked first. A model dimension whose short number equals one of
	 * them, such as "E", therefore resolves to the built-in number "Entity" without querying the
	 * table.
	 */
	public static String getDimNumber(String shortNum, long modelId) {
		DimTypesEnum[] ft = DimTypesEnum.values();
		for (DimTypesEnum t : ft) {
			if (shortNum.equals(t.getShortNumber()))
				return t.getNumber();
		}
		// Both filters must hold: the epm_dimension row needs this short number and must belong to
		// modelId. queryOne yields that row's number field, or null when no row exists.
		QFilter filter = new QFilter("shortnumber", "=", shortNum);
		QFilter modelFilter = new QFilter("model", "=", modelId);
		DynamicObject dy=QueryServiceHelper.queryOne("epm_dimension", "number", new QFilter[] {filter,modelFilter});
		if(dy!=null)
			return dy.getString("number");
		// Reached only when neither the enum nor the model's dimensions have the short number.
		throw new RuntimeException(String.format("not found DimTypesEnum by shortnumber:%s", shortNum));
	}
}
