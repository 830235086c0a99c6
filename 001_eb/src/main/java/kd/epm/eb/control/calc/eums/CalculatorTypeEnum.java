/*
 * Defines a fixed set of calculator types as class constants. Each holds a localized name and
 * alias, a unique number code, a construction index and a show-type code. Every constructor call
 * registers the instance in an insertion-ordered map keyed by number and clears four cached lists.
 * The getters for all, analyse, warning and value types each build their list once by filtering
 * that map through getTypes, then return the same list on later calls. Registration happens during
 * static initialization, so the map is complete before any outside caller can reach a getter.
 */
package kd.epm.eb.control.calc.eums;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

import org.jetbrains.annotations.NotNull;

/**
 * 计算器枚举
 */
public class CalculatorTypeEnum {

	/**
	 * Show-type codes act as bit masks in getTypes: 0 has no bits set, while 1, 2 and 4 have one
	 * bit each. A type's code decides which cached lists include it.
	 */
	public static final int TYPE_ALL = 0;
	public static final int TYPE_ANALYSE = 1;
	public static final int TYPE_WARNING = 2;
	public static final int TYPE_VALUE = 4;
	
	/**
	 * Declared before the constants because each constructor registers into it; placed after them
	 * it would still be null at that point. Two constants sharing a number would leave only the
	 * later instance, kept at the earlier one's position.
	 */
	private static final LinkedHashMap<String, CalculatorTypeEnum> values = new LinkedHashMap<>(16);
	
	/**
	 * Declared before the constants so its zero initializer runs before the first constructor, not
	 * after the last one.
	 */
	private static int enumIndex = 0;
	
	/**
	 * The old constants take the plain label as name and the label marked as old as alias. All
	 * have show type 1, so getWaringTypes leaves them out.
	 */
	public static final CalculatorTypeEnum BUDGET_OLD = new CalculatorTypeEnum(getRealBudget(), getBudgetOld(), "Budget_Old", TYPE_ANALYSE);
	public static final CalculatorTypeEnum OCCUPATION_OLD = new CalculatorTypeEnum(getOccupation(), getOccupationOld(), "Occupation_Old", TYPE_ANALYSE);
	public static final CalculatorTypeEnum EXECUTE_OLD = new CalculatorTypeEnum( getExecute(), getExecuteOld(), "Execute_Old", TYPE_ANALYSE);
	public static final CalculatorTypeEnum ACTUALCHANGES_OLD = new CalculatorTypeEnum(getActualChange(), getActualChangeOld(), "Actualchanges_Old", TYPE_ANALYSE);
	public static final CalculatorTypeEnum ACTUAL_OLD = new CalculatorTypeEnum(getActual(), getActualOld(), "Actual_Old", TYPE_ANALYSE);
	public static final CalculatorTypeEnum RATE_OLD = new CalculatorTypeEnum(getRate(), getRateOld(), "Rate_Old", TYPE_ANALYSE);
	public static final CalculatorTypeEnum BUDGET_OCCUPATION_OLD = new CalculatorTypeEnum( getBudgetOccupation(), getBudgetOccupationOld(), "Budget_Occupation_Old", TYPE_ANALYSE);

	/**
	 * The current constants take the label marked as control as name and the plain label as alias,
	 * except BALANCE and TIME_PLAN, which use one label for both. BUDGET_OCCUPATION is
	 * analyse-only, so it is left out of the warning list.
	 */
	public static final CalculatorTypeEnum BUDGET = new CalculatorTypeEnum(getBudgetControl(), getBudget(), "Budget", TYPE_ALL);
	public static final CalculatorTypeEnum OCCUPATION = new CalculatorTypeEnum( getOccupationControl(), getOccupation(), "Occupation", TYPE_ALL);
	public static final CalculatorTypeEnum EXECUTE = new CalculatorTypeEnum( getExecuteControl(), getExecute(), "Execute", TYPE_ALL);
	public static final CalculatorTypeEnum ACTUALCHANGES = new CalculatorTypeEnum(getActualChangeControl(), getActualChange(), "Actualchanges", TYPE_ALL);
	public static final CalculatorTypeEnum ACTUAL = new CalculatorTypeEnum( getActualControl(), getActual(), "Actual", TYPE_ALL);
	public static final CalculatorTypeEnum RATE = new CalculatorTypeEnum( getRateControl(), getRate(), "Rate", TYPE_ALL);
	public static final CalculatorTypeEnum BUDGET_OCCUPATION = new CalculatorTypeEnum( getBudgetOccupationControl(), getBudgetOccupation(), "Budget_Occupation", TYPE_ANALYSE);
	public static final CalculatorTypeEnum BALANCE = new CalculatorTypeEnum( getBalance(), getBalance(), "Balance", TYPE_ALL);
	public static final CalculatorTypeEnum TIME_PLAN = new CalculatorTypeEnum( getTimePlan(), getTimePlan(), "Time_Plan", TYPE_VALUE);
	
	/**
	 * Private, so the constants above are the only instances. The instance field initializers
	 * below run before this body, so the assignments made here are the values that remain.
	 */
	private CalculatorTypeEnum(@NotNull MultiLangEnumBridge name, @NotNull MultiLangEnumBridge alias, String number, int showtype) {
		this.number = number;
		this.name = name;
		this.alias = alias;
		this.showType = showtype;
		// The index counts every constant, so BUDGET_OLD gets 0, BUDGET gets 7
		// and TIME_PLAN gets 16. Inserting a constant shifts every later index.
		this.index = enumIndex++;
		// 值计算器也登记，但只由 getValueTypes 返回
		rigister(this);
	}

	private String number = null;
	private MultiLangEnumBridge name;
	private MultiLangEnumBridge alias;

	/**
	 * Position in construction order across all constants, old ones included; it is not the
	 * position within any filtered list.
	 */
	private int index = 0;
	private int showType = TYPE_ALL;
	
	/**
	 * Resolves the text through loadKDString on every call; nothing is cached here.
	 */
	public String getName() {
		return this.name.loadKDString();
	}
	
	public String getAlias() {
		return this.alias.loadKDString();
	}
	
	public String getNumber() {
		return number;
	}
	
	public int getIndex() {
		return index;
	}
	
	public int getShowType() {
		return showType;
	}
	
	
	
	
	// 返回所有计量器
	private static List<CalculatorTypeEnum> allTypes = null;
	/**
	 * The cache fields are declared after the constants, so their null initializers run after
	 * registration. The first call builds this list with mask 0, giving every type but TIME_PLAN,
	 * which is 15 types including the old ones.
	 */
	public static List<CalculatorTypeEnum> getAllTypes() {
		if(allTypes==null){
			allTypes = getTypes(TYPE_ALL);
		}
		return allTypes;
	}
	
	// 返回所有分析计量器
	private static List<CalculatorTypeEnum> analyseTypes = null;
	/**
	 * Mask 1 admits show types 0 and 1, so this holds the same 15 types as getAllTypes, but in a
	 * separate list instance.
	 */
	public static List<CalculatorTypeEnum> getAnalyseTypes() {
		if(analyseTypes==null){
			analyseTypes = getTypes(TYPE_ANALYSE);
		}
		return analyseTypes;
	}
	
	// 返回所有预警计量器
	private static List<CalculatorTypeEnum> waringTypes = null;
	/**
	 * Mask 2 admits show types 0 and 2 only. This leaves BUDGET, OCCUPATION, EXECUTE,
	 * ACTUALCHANGES, ACTUAL, RATE and BALANCE.
	 */
	public static List<CalculatorTypeEnum> getWaringTypes() {
		if(waringTypes==null){
			waringTypes = getTypes(TYPE_WARNING);
		}
		return waringTypes;
	}
	
	// 返回所有的值计算器
	private static List<CalculatorTypeEnum> valueTypes = null;
	/**
	 * TYPE_VALUE takes the exact-match branch of getTypes, giving a list with TIME_PLAN alone.
	 */
	public static List<CalculatorTypeEnum> getValueTypes() {
		if(valueTypes==null){
			valueTypes = getTypes(TYPE_VALUE);
		}
		return valueTypes;
	}
	
	/**
	 * For TYPE_ALL every registered type but the value types is returned. For TYPE_VALUE only an exact match is
	 * returned. Any other mask keeps types whose bits all fall inside it. For example, with mask
	 * 2, a type of 0 passes because 2|0 == 2, but a type of 1 fails because 2|1 == 3.
	 */
	private static List<CalculatorTypeEnum> getTypes(int showType) {
		List<CalculatorTypeEnum> types = new ArrayList<>(10);
		for (CalculatorTypeEnum type : values.values()) {
			boolean isAdd = false;
			// Without this branch, mask 4 would also admit every show-type-0 type, since 4|0 is 4.
			if(TYPE_VALUE==showType){
				isAdd = type.showType==showType;
			}else if(TYPE_ALL==showType){
				// Under the bit test, mask 0 would admit only type 0 itself, since 0|1 is 1; so
				// TYPE_ALL instead takes every type not coded as value.
				isAdd = type.showType != TYPE_VALUE;
			}else{
				isAdd = (showType|type.showType) == showType;
			}
			if (isAdd) {
				types.add(type);
			}
		}
		return types;
	}
	
	/**
	 * Called from each constructor. Dropping the caches means a list built before a later
	 * registration is rebuilt on its next use.
	 */
	private static void rigister(CalculatorTypeEnum myenum) {
		values.put(myenum.getNumber(), myenum);
		allTypes = null;
		analyseTypes = null;
		waringTypes = null;
		valueTypes = null;
	}

	/**
	 * Each label helper builds a new bridge on every call, and several constants share a helper;
	 * e.g. getOccupation supplies both OCCUPATION_OLD's name and OCCUPATION's alias.
	 */
	private static MultiLangEnumBridge getBudgetOld() {
		return new MultiLangEnumBridge("预算编制数（旧）", "CalcutorTypeEnum_2", "epm-eb-business");
	}

	private static MultiLangEnumBridge getRealBudget() {
		return new MultiLangEnumBridge("预算编制数", "CalcutorTypeEnum_1", "epm-eb-business");
	}

	private static MultiLangEnumBridge getBudget() {
		return new MultiLangEnumBridge("预算数", "CalcutorTypeEnum_16", "epm-eb-business");
	}
	
	private static MultiLangEnumBridge getBudgetControl() {
		return new MultiLangEnumBridge("（控制）预算数", "CalcutorTypeEnum_15", "epm-eb-business");
	}

	private static MultiLangEnumBridge getOccupation() {
		return new MultiLangEnumBridge("占用数", "CalcutorTypeEnum_3", "epm-eb-business");
	}

	private static MultiLangEnumBridge getOccupationOld() {
		return new MultiLangEnumBridge("占用数（旧）", "CalcutorTypeEnum_4", "epm-eb-business");
	}

	private static MultiLangEnumBridge getOccupationControl() {
		return new MultiLangEnumBridge("（控制）占用数", "CalcutorTypeEnum_17", "epm-eb-business");
	}

	private static MultiLangEnumBridge getExecute() {
		return new MultiLangEnumBridge("执行数", "CalcutorTypeEnum_5", "epm-eb-business");
	}

	private static MultiLangEnumBridge getExecuteOld() {
		return new MultiLangEnumBridge("执行数（旧）", "CalcutorTypeEnum_6", "epm-eb-business");
	}

	private static MultiLangEnumBridge getExecuteControl() {
		return new MultiLangEnumBridge("（控制）执行数", "CalcutorTypeEnum_19", "epm-eb-business");
	}

	private static MultiLangEnumBridge getActualChange() {
		return new MultiLangEnumBridge("初始化实际数", "CalcutorTypeEnum_7", "epm-eb-business");
	}

	private static MultiLangEnumBridge getActualChangeOld() {
		return new MultiLangEnumBridge("初始化实际数（旧）", "CalcutorTypeEnum_8", "epm-eb-business");
	}

	private static MultiLangEnumBridge getActualChangeControl() {
		return new MultiLangEnumBridge("（控制）初始化实际数", "CalcutorTypeEnum_21", "epm-eb-business");
	}

	private static MultiLangEnumBridge getBudgetOccupation() {
		return new MultiLangEnumBridge("在途调减数", "CalcutorTypeEnum_13", "epm-eb-business");
	}

	private static MultiLangEnumBridge getBudgetOccupationOld() {
		return new MultiLangEnumBridge("在途调减数（旧）", "CalcutorTypeEnum_14", "epm-eb-business");
	}

	private static MultiLangEnumBridge getBudgetOccupationControl() {
		return new MultiLangEnumBridge("（控制）在途调减数", "CalcutorTypeEnum_27", "epm-eb-business");
	}

	private static MultiLangEnumBridge getActual() {
		return new MultiLangEnumBridge("实际数", "CalcutorTypeEnum_9", "epm-eb-business");
	}

	private static MultiLangEnumBridge getActualOld() {
		return new MultiLangEnumBridge("实际数（旧）", "CalcutorTypeEnum_10", "epm-eb-business");
	}

	private static MultiLangEnumBridge getActualControl() {
		return new MultiLangEnumBridge("（控制）实际数", "CalcutorTypeEnum_23", "epm-eb-business");
	}

	/**
	 * BALANCE passes this one label as both its name and its alias.
	 */
	private static MultiLangEnumBridge getBalance() {
		return new MultiLangEnumBridge("可用余额", "CalcutorTypeEnum_29", "epm-eb-business");
	}

	private static MultiLangEnumBridge getRate() {
		return new MultiLangEnumBridge("执行进度", "CalcutorTypeEnum_11", "epm-eb-business");
	}

	private static MultiLangEnumBridge getRateOld() {
		return new MultiLangEnumBridge("执行进度（旧）", "CalcutorTypeEnum_11", "epm-eb-business");
	}

	private static MultiLangEnumBridge getRateControl() {
		return new MultiLangEnumBridge("（控制）执行进度", "CalcutorTypeEnum_25", "epm-eb-business");
	}
	
	/**
	 * TIME_PLAN likewise uses this label for both its name and its alias.
	 */
	private static MultiLangEnumBridge getTimePlan() {
		return new MultiLangEnumBridge("时序进度", "CalcutorTypeEnum_31", "epm-eb-business");
	}
	
}
