/*
 * Describes the functions available in analysis-report formulas. The single ABS constant pairs a
 * lowercase key, an uppercase expression, the index "fun_0", an argument count of 1 and the
 * FunctionCalculate class that computes it. Lookups by key or by index return the matching
 * constant or null.
 */
package kd.epm.eb.common.analysereport.constants;

import kd.epm.eb.common.analysereport.pojo.formula.AbsFunctionCalculate;
import kd.epm.eb.common.analysereport.pojo.formula.FunctionCalculate;

/**
 * @description: 公式函数
 */
public enum FunOperationEnum {
    ABS("abs", "ABS", "fun_0", 1, AbsFunctionCalculate.class),

    ;

    private final String expKey;

    private final String express;

    private final String index;

    private final int argSize;

    private final Class<FunctionCalculate> calculateClass;

    FunOperationEnum(String expKey, String express, String index, int argSize, Class calculateClass){
        this.expKey = expKey;
        this.express = express;
        this.index = index;
        this.argSize = argSize;
        this.calculateClass = calculateClass;
    }

    public String getExpKey() {
        return expKey;
    }

    public String getExpress() {
        return express;
    }

    public String getIndex() {
        return index;
    }

    public int getArgSize() {
        return argSize;
    }

    public Class<FunctionCalculate> getCalculateClass() {
        return calculateClass;
    }

    /**
     * Despite the parameter name, matching is against expKey and is case-sensitive: "abs" returns
     * ABS, while "ABS" returns null.
     */
    public static FunOperationEnum getFunctionEnumByKey(String express){

        for(FunOperationEnum funOperationEnum : FunOperationEnum.values()){
            if(funOperationEnum.expKey.equals(express)){
                return funOperationEnum;
            }
        }

        return null;
    }

    /**
     * Returns null rather than throwing when no index matches, for example "fun_1", so callers
     * must check the result.
     */
    public static FunOperationEnum getFunctionEnumByIndex(String index){
        for(FunOperationEnum funOperationEnum : FunOperationEnum.values()){
            if(funOperationEnum.index.equals(index)){
                return funOperationEnum;
            }
        }

        return null;
    }

}
