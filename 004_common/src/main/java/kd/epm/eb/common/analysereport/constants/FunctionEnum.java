/*
 * Lists the configurable report functions. Each constant holds the FunctionStepEnum steps it uses,
 * in order, plus localized name and description bridges. ORDER lists the member filter, sort way
 * and show setting steps in that order.
 */
package kd.epm.eb.common.analysereport.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Description：函数枚举
 */
public enum FunctionEnum {

    ORDER(new FunctionStepEnum[]{FunctionStepEnum.MEMBERFILTER,
            FunctionStepEnum.SORTWAY,
            FunctionStepEnum.SHOWSETTING},
            new MultiLangEnumBridge("ORDER函数", "FunctionEnum_1", "epm-eb-common"),
            new MultiLangEnumBridge("在选定的成员范围内进行排序配置，支持条件过滤掉不需要排序的成员。",
                    "FunctionEnum_1", "epm-eb-common"));

    private FunctionStepEnum[] steps;
    private MultiLangEnumBridge nameBridge;
    private MultiLangEnumBridge specificationBridge;

    FunctionEnum(FunctionStepEnum[] steps, MultiLangEnumBridge name, MultiLangEnumBridge specification) {
        this.steps = steps;
        this.nameBridge = name;
        this.specificationBridge = specification;
    }

    public FunctionStepEnum[] getSteps() {
        return steps;
    }

    public String getSpecification() {
        return this.specificationBridge.loadKDString();
    }

    public String getName() {
        return this.nameBridge.loadKDString();
    }

    /**
     * Matches the constant's Java name exactly, so "ORDER" finds ORDER, while "order" or null
     * returns null instead of failing.
     */
    public static FunctionEnum getFunctionEnumByFullName(String fullName) {
        for (FunctionEnum functionEnum : FunctionEnum.values()) {
            if (functionEnum.name().equals(fullName)) {
                return functionEnum;
            }
        }
        return null;
    }
}
