/*
 * Describes the input items shown when configuring a custom rule function: each item has a key, a
 * localized name and explanation, an input flag, a control type from FunctionItemTypeEnum, and the
 * RuleFunctionEnum functions it belongs to. One item can serve several functions, so a function's
 * form is built by collecting every item whose related list contains it. The static lookups all
 * scan values() in declaration order, so that order sets the order of the returned items and keys.
 * Labels are built once per constant through private factory methods backed by resource keys in
 * "epm-eb-common".
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 自定义函数项枚举类
 *  项编码 项名    项说明   是否可输入   项类型
 */
public enum FunctionItemEnum {
    /**
     * The trailing varargs are the functions this item belongs to; ACCOUNT appears on all three
     * recognition functions.
     */
    ACCOUNT("account", getACCOUNT(), getACCOUNT_EXP(),
			 true,  FunctionItemTypeEnum.F7TEXT, RuleFunctionEnum.RecognitionP, RuleFunctionEnum.RecognitionPC, RuleFunctionEnum.RecognitionSP),
    RETURNPERIODNUM("returnperiodnum", getRETURNPERIODNUM(), getRETURNPERIODNUM_EXP(),
			 true, FunctionItemTypeEnum.NUMBER, RuleFunctionEnum.RecognitionP),
    RETURNPERIOD("returnperiod", getRETURNPERIOD(), getRETURNPERIOD_EXP(),
				 true, FunctionItemTypeEnum.F7TEXT, RuleFunctionEnum.RecognitionPC),
	
    CONFIRMPERIOD("confirmperiod", getCONFIRMPERIOD(), getCONFIRMPERIOD_EXP(),
				 true, FunctionItemTypeEnum.NUMBER, RuleFunctionEnum.RecognitionP, RuleFunctionEnum.RecognitionPC),
    TAXRATECHECK("taxratecheck", getTAXRATECHECK(), getTAXRATECHECK_EXP(),
				  true, FunctionItemTypeEnum.CHECKBOX, RuleFunctionEnum.RecognitionP, RuleFunctionEnum.RecognitionPC, RuleFunctionEnum.RecognitionSP),
	 DIMENSIONLIST("dimensionlist", getDIMENSIONLIST(), getDIMENSIONLIST_EXP(),
				 true, FunctionItemTypeEnum.LIST, RuleFunctionEnum.IsAttribute, RuleFunctionEnum.IsChild, RuleFunctionEnum.Count,
				 RuleFunctionEnum.Attribute, RuleFunctionEnum.Relative, RuleFunctionEnum.Sibling, RuleFunctionEnum.Parent, RuleFunctionEnum.CurrMBR, RuleFunctionEnum.List),

	 /**
	  * DIMEMBER and DIMEMBERRANGE share the same display-name resource key, so they show the same
	  * label; they differ in control explanation and in which functions use them.
	  */
	 DIMEMBER("dimmember", getDIMEMBER(), getDIMEMBER_EXP(),
				 true, FunctionItemTypeEnum.F7TEXT, RuleFunctionEnum.IsChild, RuleFunctionEnum.Sibling, RuleFunctionEnum.Parent, RuleFunctionEnum.Relative),
	 DIMEMBERRANGE("dimmemberrange", getDIMEMBERRANGE(), getDIMEMBERRANGE_EXP(),
				 true, FunctionItemTypeEnum.F7TEXT, RuleFunctionEnum.Count, RuleFunctionEnum.Attribute, RuleFunctionEnum.List),
    ATTRIBUTE("attribute", getATTRIBUTE(), getATTRIBUTE_EXP(),
				 true, FunctionItemTypeEnum.LIST, RuleFunctionEnum.IsAttribute, RuleFunctionEnum.Attribute),
	 ATTRIBUTEVAL("attributeval", getATTRIBUTEVAL(), getATTRIBUTEVAL_EXP(),
				 true, FunctionItemTypeEnum.F7, RuleFunctionEnum.IsAttribute, RuleFunctionEnum.Attribute),
		 // 收入确认规则属性设置
	 TAXRATE("taxrate", new MultiLangEnumBridge("", "", ""), getTAXRATE_EXP(),
		    true, FunctionItemTypeEnum.DECIMAL, RuleFunctionEnum.RecognitionP, RuleFunctionEnum.RecognitionPC, RuleFunctionEnum.RecognitionSP),
    /**
     * This item and the next three are created with canInput false, unlike every constant above
     * them; all four belong only to RecognitionSP.
     */
    RETURNLABEL("returnlabel", getRETURNLABEL(), new MultiLangEnumBridge("", "", ""), false, FunctionItemTypeEnum.LABEL, RuleFunctionEnum.RecognitionSP),
    RETURNENTITY("returnentity", getRETURNENTITY(), new MultiLangEnumBridge("", "", ""), false, FunctionItemTypeEnum.ENTITY, RuleFunctionEnum.RecognitionSP),
    RETURNSCALE("returnscale", getRETURNSCALE(), getRETURNSCALE_EXP(), false, FunctionItemTypeEnum.NUMBER, RuleFunctionEnum.RecognitionSP),
    RETURNCYCLE("returncycle", getRETURNCYCLE(), getRETURNCYCLE_EXP(), false, FunctionItemTypeEnum.NUMBER, RuleFunctionEnum.RecognitionSP),
	 // 关联函数
	 PERIOD("period", getPeriod(), getRETURNCYCLE_EXP(), true, FunctionItemTypeEnum.F7TEXT, RuleFunctionEnum.Date),
	 MEMBERFUN("memberfun", getMemberFun(), getRETURNCYCLE_EXP(), true, FunctionItemTypeEnum.TEXT, RuleFunctionEnum.Date),
	 DATETIME("datetime", getDateTime(), getRETURNCYCLE_EXP(), true, FunctionItemTypeEnum.TEXT, RuleFunctionEnum.Date);

    private String key;
    private MultiLangEnumBridge name;
    private MultiLangEnumBridge explain;
    private FunctionItemTypeEnum itemType;
    /**
     * Never null for a constant: the varargs array is at least one element long in every
     * declaration above.
     */
    private RuleFunctionEnum[] relatedFunction;
    /**
     * False only for RETURNLABEL, RETURNENTITY, RETURNSCALE and RETURNCYCLE.
     */
    private boolean canInput;

    FunctionItemEnum(String key, MultiLangEnumBridge name, MultiLangEnumBridge explain, boolean canInput, FunctionItemTypeEnum itemType,
					 RuleFunctionEnum... relatedFunction) {
        this.key = key;
        this.explain = explain;
        this.canInput = canInput;
        this.name = name;
        this.itemType = itemType;
        this.relatedFunction = relatedFunction;
    }
   
    private static MultiLangEnumBridge getACCOUNT() {
		return new MultiLangEnumBridge("科目", "FunctionItemEnum_0", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getACCOUNT_EXP() {
		return new MultiLangEnumBridge("指合同签约收款/收入科目，即待确认科目", "FunctionItemEnum_1", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getRETURNPERIODNUM() {
		return new MultiLangEnumBridge("回款期数", "FunctionItemEnum_2", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getRETURNPERIODNUM_EXP() {
		return new MultiLangEnumBridge("指一共分为多少个连续预算期间进行确认", "FunctionItemEnum_3", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getRETURNPERIOD() {
		return new MultiLangEnumBridge("回款期数", "FunctionItemEnum_2", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getRETURNPERIOD_EXP() {
		return new MultiLangEnumBridge("F7选择，选择记录期数的科目及其他维度成本员组合，按照这组维度组合上记录的数据进行分期计算，已选作收入确认主维度的业务维度范围默认取函数的适用范围", "FunctionItemEnum_4", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getCONFIRMPERIOD() {
		return new MultiLangEnumBridge("开始确认时间", "FunctionItemEnum_5", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getCONFIRMPERIOD_EXP() {
		return new MultiLangEnumBridge("多少个期间后开始确认收入，不填默认是待确认数所属期间", "FunctionItemEnum_6", "epm-eb-common");
	}

	private static MultiLangEnumBridge getTAXRATECHECK() {
		return new MultiLangEnumBridge("税率", "FunctionItemEnum_7", "epm-eb-common");
	}

	private static MultiLangEnumBridge getTAXRATECHECK_EXP() {
		return new MultiLangEnumBridge("是否使用税率", "FunctionItemEnum_8", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getDIMENSIONLIST() {
		return new MultiLangEnumBridge("维度", "FunctionItemEnum_9", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getDIMENSIONLIST_EXP() {
		return new MultiLangEnumBridge("必填，下拉列表指定参与判断的维度", "FunctionItemEnum_10", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getDIMEMBER() {
		return new MultiLangEnumBridge("维度成员", "FunctionItemEnum_11", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getDIMEMBER_EXP() {
		return new MultiLangEnumBridge("必填。F7单选维度成员", "FunctionItemEnum_12", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getATTRIBUTE() {
		return new MultiLangEnumBridge("属性", "FunctionItemEnum_13", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getATTRIBUTE_EXP() {
		return new MultiLangEnumBridge("必填，下拉选择自定义属性", "FunctionItemEnum_14", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getATTRIBUTEVAL() {
		return new MultiLangEnumBridge("属性值", "FunctionItemEnum_15", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getATTRIBUTEVAL_EXP() {
		return new MultiLangEnumBridge("必填。F7单选属性成员", "FunctionItemEnum_16", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getDIMEMBERRANGE() {
		return new MultiLangEnumBridge("维度成员", "FunctionItemEnum_11", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getDIMEMBERRANGE_EXP() {
		return new MultiLangEnumBridge("必填。可多选", "FunctionItemEnum_17", "epm-eb-common");
	}
		
	private static MultiLangEnumBridge getTAXRATE_EXP() {
		return new MultiLangEnumBridge("指在确认为收入时，需要口减掉的税金占确认数的比例，不勾选启用或勾选启用后为0", "FunctionItemEnum_18", "epm-eb-common");
	}

	 private static MultiLangEnumBridge getRETURNLABEL() {
		 return new MultiLangEnumBridge("回款进度：", "FunctionItemEnum_19", "epm-eb-common");
	 }

	 private static MultiLangEnumBridge getRETURNENTITY() {
		 return new MultiLangEnumBridge("回款进度单据体", "FunctionItemEnum_20", "epm-eb-common");
	 }

	 private static MultiLangEnumBridge getRETURNSCALE() {
		 return new MultiLangEnumBridge("汇率比例", "FunctionItemEnum_21", "epm-eb-common");
	 }

	 private static MultiLangEnumBridge getRETURNSCALE_EXP() {
		 return new MultiLangEnumBridge("表示本回款周期中回款的比例，支持录入数字（包括小数）", "FunctionItemEnum_22", "epm-eb-common");
	 }

	 private static MultiLangEnumBridge getRETURNCYCLE() {
		 return new MultiLangEnumBridge("回款周期", "FunctionItemEnum_23", "epm-eb-common");
	 }
	 private static MultiLangEnumBridge getPeriod() {
		 return new MultiLangEnumBridge("预算期间", "FunctionItemEnum_25", "epm-eb-common");
	 }
	 private static MultiLangEnumBridge getMemberFun() {
		 return new MultiLangEnumBridge("当前成员函数", "FunctionItemEnum_26", "epm-eb-common");
	 }

	 private static MultiLangEnumBridge getDateTime() {
		 return new MultiLangEnumBridge("日期", "FunctionItemEnum_27", "epm-eb-common");
	 }


	 private static MultiLangEnumBridge getRETURNCYCLE_EXP() {
		 return new MultiLangEnumBridge("录入数字为多少则表示多少期后开始确认，录入0则表示本期开始确认", "FunctionItemEnum_24", "epm-eb-common");
	 }

	/**
	 * Returns the items whose related functions include functionEnum, in declaration order. The
	 * inner break stops an item from being added twice if a function were listed twice for it.
	 * Example: RuleFunctionEnum.Date gives [PERIOD, MEMBERFUN, DATETIME]. A null argument gives an
	 * empty list, not null.
	 */
	public static List<FunctionItemEnum> getItemByFunction(RuleFunctionEnum functionEnum) {
        List<FunctionItemEnum> items = new ArrayList<>(16);
        if (functionEnum != null) {
            for (FunctionItemEnum itemEnum : values()) {
                for (RuleFunctionEnum function : itemEnum.relatedFunction) {
                    if (function == functionEnum) {
                        items.add(itemEnum);
                        break;
                    }
                }
            }
        }
        return items;
    }

    /**
     * Same scan as getItemByFunction, but it takes the enum constant name and returns keys.
     * Example: "Date" gives {"period", "memberfun", "datetime"}.
     */
    public static String[] getItemKeysByFunctionName(String functionName) {
        List<String> itemKeys = new ArrayList<>(16);
        if (functionName != null && !functionName.equals("")) {
            // Enum.valueOf needs the exact constant name, e.g. "Date" and not "date"; an unknown
            // name throws IllegalArgumentException instead of reaching the null check.
            RuleFunctionEnum functionEnum = RuleFunctionEnum.valueOf(functionName);
            if (functionEnum != null) {
                for (FunctionItemEnum itemEnum : values()) {
                    for (RuleFunctionEnum function : itemEnum.relatedFunction) {
                        if (function == functionEnum) {
                            itemKeys.add(itemEnum.getKey());
                            break;
                        }
                    }
                }
            }
        }
        // toArray with a one-slot array returns that array when the list is empty, with its single
        // slot set to null. So a null or empty name, or a function with no items, yields {null}
        // rather than a zero-length array; non-empty results are sized to the list.
        return itemKeys.toArray(new String[1]);
    }

    /**
     * Keys come out in declaration order, one per constant, so the array length always equals
     * values().length.
     */
    public static String[] getAllItemKey() {
        String[] keys = new String[values().length];
        int index = 0;
        for (FunctionItemEnum itemEnum : values()) {
            keys[index++] = itemEnum.key;
        }
        return keys;
    }

    /**
     * Returns the first item whose key equals itemKey, or null when none matches. A null itemKey
     * throws NullPointerException, because equals is called on the argument rather than on the
     * item key.
     */
    public static FunctionItemEnum getItemByKey(String itemKey) {
        FunctionItemEnum itemEnum = null;
        for (FunctionItemEnum item : values()) {
            if (itemKey.equals(item.getKey())) {
                itemEnum = item;
                break;
            }
        }
        return itemEnum;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * For RETURNLABEL and RETURNENTITY the explanation bridge holds empty strings, so what they
     * return depends on how the bridge loads an empty resource.
     */
    public String getExplain() {
        return explain.loadKDString();
    }

    public String getKey() {
        return key;
    }

    public boolean isCanInput() {
        return canInput;
    }

    public FunctionItemTypeEnum getItemType() {
        return itemType;
    }

}
