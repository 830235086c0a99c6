/*
 * Lists the amount precision units, each with a localized name, a number key, the exponent of ten
 * and that power written out as a string, e.g. THOUSAND has 3 and "1000".
 */
package kd.epm.eb.common.enums;

/**
 * 数据精度单位
 */
public enum DataUnitEnum {
    YUAN(getYUAN(), "yuan",0,"1"),
    THOUSAND(getTHOUSAND(), "thousand",3,"1000"),
    TENTHOUSAND(getTENTHOUSAND(), "tenthousand",4,"10000"),
    MILLIONS(getMILLIONS(), "millions",6,"1000000"),
    /**
     * The number key is billion, singular, while the constant is BILLIONS; lookups must pass
     * "billion".
     */
    BILLIONS(getBILLIONS(), "billion",8,"100000000"),
	;

	private MultiLangEnumBridge name;
    private String number;
    //单位对应的10的幂次
    private int index;
    /**
     * Holds the full power of ten as a string, e.g. "100000000" for BILLIONS with index 8.
     */
    private String value;

    private static MultiLangEnumBridge getBILLIONS(){
        return new MultiLangEnumBridge("亿元","DataUnitEnum_4","epm-eb-common");
    }
    private static MultiLangEnumBridge getMILLIONS(){
        return new MultiLangEnumBridge("百万元","DataUnitEnum_3","epm-eb-common");
    }
    private static MultiLangEnumBridge getTENTHOUSAND(){
        return new MultiLangEnumBridge("万元","DataUnitEnum_2","epm-eb-common");
    }
    private static MultiLangEnumBridge getTHOUSAND(){
        return new MultiLangEnumBridge("千元","DataUnitEnum_1","epm-eb-common");
    }
    private static MultiLangEnumBridge getYUAN(){
        return new MultiLangEnumBridge("元","DataUnitEnum_0","epm-eb-common");
    }
	private DataUnitEnum(MultiLangEnumBridge name, String number, int index, String value) {
		this.name = name;
		this.number = number;
		this.index = index;
		this.value = value;
	}

	public String getName() {
		return this.name.loadKDString();
	}

    public String getNumber() {
        return number;
    }

    public int getIndex() {
        return index;
    }

    public String getValue(){
        return this.value;
    }

    /**
     * 根据精度单位编码获取index值，未匹配时原样返回编码
     * @param number 精度单位编码
     * @return index值的字符串形式
     */
    public static String getIndexByNumber(String number){
        // Matches the key with equals in declaration order, so "tenthousand" gives "4"; anything
        // else, including "billions", comes back unchanged, and null returns null because no key
        // equals null.
        for (DataUnitEnum value : DataUnitEnum.values()) {
            if (value.getNumber().equals(number)) {
                return String.valueOf(value.index);
            }
        }
        return number;
    }
}
