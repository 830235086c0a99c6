/*
 * Defines the items a budget control message can show, arranged as a tree. Each constant has an
 * id, its parent's id, a dotted code and a display-name bridge. MESSAGE is the root with an empty
 * parentId, fourteen constants hang directly off id "1", and the dimension and actual-amount
 * groups have children of their own. Below the first level, a child's code extends a group code
 * with a dot, as "model.number" does under "model". Ids are non-sequential strings, so the
 * hierarchy is expressed only by matching parentId to id, not by order or ordinal.
 */
package kd.epm.eb.common.enums;

public enum ControlMessageEnum {

    /**
     * Root node, marked by the empty parentId. Its id "1" is the parent of every top-level item.
     */
    MESSAGE("", "1", "message", getMessage()),

    /**
     * Group node with id "2", which MODEL_NUMBER and MODEL_NAME name as their parent. The same
     * group, number and name triple repeats for entity, account, version, currency, period, change
     * type and audit trail.
     */
    MODEL("1", "2", "model", getModel()),

    MODEL_NUMBER("2", "3", "model.number", getModelNumber()),

    MODEL_NAME("2", "4", "model.name", getModelName()),

    ENTITY("1", "5", "entity", getEntity()),

    ENTITY_NUMBER("5", "6", "entity.number", getEntityNumber()),

    ENTITY_NAME("5", "7", "entity.name", getEntityName()),

    ACCOUNT("1", "8", "account", getAccount()),

    ACCOUNT_NUMBER("8", "9", "account.number", getAccountNumber()),

    ACCOUNT_NAME("8", "10", "account.name", getAccountName()),

    VERSION("1", "11", "version", getVersion()),

    VERSION_NUMBER("11", "12", "version.number", getVersionNumber()),

    VERSION_NAME("11", "13", "version.name", getVersionName()),

    CURRENCY("1", "14", "currency", getCurrency()),

    CURRENCY_NUMBER("14", "15", "currency.number", getCurrencyNumber()),

    CURRENCY_NAME("14", "16", "currency.name", getCurrencyName()),

    PERIOD("1", "17", "period", getPeriod()),

    PERIOD_NUMBER("17", "18", "period.number", getPeriodNumber()),

    PERIOD_NAME("17", "19", "period.name", getPeriodName()),

    CHANGE_TYPE("1", "20", "changetype", getChangeType()),

    CHANGE_TYPE_NUMBER("20", "21", "changetype.number", getChangeTypeNumber()),

    CHANGE_TYPE_NAME("20", "22", "changetype.name", getChangeTypeName()),

    AUDIT_TRAIL("1", "23", "audittrail", getAuditTrail()),

    AUDIT_TRAIL_NUMBER("23", "24", "audittrail.number", getAuditTrailNumber()),

    AUDIT_TRAIL_NAME("23", "25", "audittrail.name", getAuditTrailName()),

    /**
     * Id "26" is the parent of USER_DEFINED_DIM_ALL and of the ALL_NUMBER and ALL_NAME entries.
     */
    USER_DEFINED_DIM("1", "26", "userdefineddim", getUserDefinedDim()),

    USER_DEFINED_DIM_ALL("26", "27", "userdefineddim.all", getUserDefinedDimAll()),

    /**
     * Ids "55" and "56" are out of sequence, and their parentId is "26", not "27". In the id tree
     * they are therefore siblings of USER_DEFINED_DIM_ALL, even though their codes begin with its
     * code. No constant uses id "28".
     */
    USER_DEFINED_DIM_ALL_NUMBER("26", "55", "userdefineddim.all.number", getUserDefinedDimAllNumber()),

    USER_DEFINED_DIM_ALL_NAME("26", "56", "userdefineddim.all.name", getUserDefinedDimAllName()),

    /**
     * A top-level leaf: no constant names "29" (or "30" for REAL_BUDGET) as its parent, and its
     * code has no dot.
     */
    BUDGET("1", "29", "budget", getBudget()),

    REAL_BUDGET("1", "30", "realbudget", getRealBudget()),

    /**
     * Group for actual amounts. Ids "32" to "35" name it as their parent, and their codes start
     * with "actual.".
     */
    ACTUAL("1", "31", "actual", getActual()),

    OCCUPATION("31", "32", "actual.occupation", getOccupation()),

    EXECUTE("31", "33", "actual.execute", getExecute()),

    ACTUAL_CHANGES("31", "34", "actual.actualchanges", getActualChanges()),

    BUDGET_OCCUPATION("31", "35", "actual.budgetoccupation", getBudgetOccupation()),

    /**
     * BALANCE and BEYOND_MESSAGE end the list as top-level leaves with ids "36" and "37".
     */
    BALANCE("1", "36", "balance", getBalance()),

    BEYOND_MESSAGE("1", "37", "beyondmessage", getBeyondMessage());

    /**
     * Id of the parent node; it is empty only for the root MESSAGE.
     */
    private String parentId;

    /**
     * Node id as a string, different for each constant. Compare it with equals, not numeric order,
     * since "55" is declared right after "27".
     */
    private String id;

    /**
     * Dotted code. Below the first level, a child's code extends a group code with a dot.
     */
    private String number;

    /**
     * The resource key suffix does not follow the id. For example, id "55" uses key
     * ControlMessageEnum_54.
     */
    private MultiLangEnumBridge name;

    /**
     * Each factory runs once while the constants initialize and returns a new bridge with a
     * default text, a resource key and the module name.
     */
    private static MultiLangEnumBridge getMessage(){
        return new MultiLangEnumBridge("预算信息", "ControlMessageEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getModel(){
        return new MultiLangEnumBridge("预算体系", "ControlMessageEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getModelNumber(){
        return new MultiLangEnumBridge("预算体系.编码", "ControlMessageEnum_2", "epm-eb-common");

    }
    private static MultiLangEnumBridge getModelName(){
        return new MultiLangEnumBridge("预算体系.名称", "ControlMessageEnum_3", "epm-eb-common");

    }
    private static MultiLangEnumBridge getEntity(){
        return new MultiLangEnumBridge("预算组织", "ControlMessageEnum_4", "epm-eb-common");

    }
    private static MultiLangEnumBridge getEntityNumber(){
        return new MultiLangEnumBridge("预算组织.编码", "ControlMessageEnum_5", "epm-eb-common");

    }
    private static MultiLangEnumBridge getEntityName(){
        return new MultiLangEnumBridge("预算组织.名称", "ControlMessageEnum_6", "epm-eb-common");

    }
    private static MultiLangEnumBridge getAccount(){
        return new MultiLangEnumBridge("预算科目", "ControlMessageEnum_7", "epm-eb-common");

    }
    private static MultiLangEnumBridge getAccountNumber(){
        return new MultiLangEnumBridge("预算科目.编码", "ControlMessageEnum_8", "epm-eb-common");

    }
    private static MultiLangEnumBridge getAccountName(){
        return new MultiLangEnumBridge("预算科目.名称", "ControlMessageEnum_9", "epm-eb-common");

    }
    private static MultiLangEnumBridge getVersion(){
        return new MultiLangEnumBridge("版本", "ControlMessageEnum_10", "epm-eb-common");

    }
    private static MultiLangEnumBridge getVersionNumber(){
        return new MultiLangEnumBridge("版本.编码", "ControlMessageEnum_11", "epm-eb-common");

    }
    private static MultiLangEnumBridge getVersionName(){
        return new MultiLangEnumBridge("版本.名称", "ControlMessageEnum_12", "epm-eb-common");

    }
    private static MultiLangEnumBridge getCurrency(){
        return new MultiLangEnumBridge("币别", "ControlMessageEnum_13", "epm-eb-common");

    }
    private static MultiLangEnumBridge getCurrencyNumber(){
        return new MultiLangEnumBridge("币别.编码", "ControlMessageEnum_14", "epm-eb-common");

    }
    private static MultiLangEnumBridge getCurrencyName(){
        return new MultiLangEnumBridge("币别.名称", "ControlMessageEnum_15", "epm-eb-common");

    }
    private static MultiLangEnumBridge getPeriod(){
        return new MultiLangEnumBridge("期间", "ControlMessageEnum_16", "epm-eb-common");

    }
    private static MultiLangEnumBridge getPeriodNumber(){
        return new MultiLangEnumBridge("期间.编码", "ControlMessageEnum_17", "epm-eb-common");

    }
    private static MultiLangEnumBridge getPeriodName(){
        return new MultiLangEnumBridge("期间.名称", "ControlMessageEnum_18", "epm-eb-common");

    }
    private static MultiLangEnumBridge getChangeType(){
        return new MultiLangEnumBridge("变动类型", "ControlMessageEnum_19", "epm-eb-common");

    }
    private static MultiLangEnumBridge getChangeTypeNumber(){
        return new MultiLangEnumBridge("变动类型.编码", "ControlMessageEnum_20", "epm-eb-common");

    }
    private static MultiLangEnumBridge getChangeTypeName(){
        return new MultiLangEnumBridge("变动类型.名称", "ControlMessageEnum_21", "epm-eb-common");

    }
    private static MultiLangEnumBridge getAuditTrail(){
        return new MultiLangEnumBridge("线索", "ControlMessageEnum_22", "epm-eb-common");

    }
    private static MultiLangEnumBridge getAuditTrailNumber(){
        return new MultiLangEnumBridge("线索.编码", "ControlMessageEnum_23", "epm-eb-common");

    }
    private static MultiLangEnumBridge getAuditTrailName(){
        return new MultiLangEnumBridge("线索.名称", "ControlMessageEnum_24", "epm-eb-common");

    }
    private static MultiLangEnumBridge getUserDefinedDim(){
        return new MultiLangEnumBridge("自定义维度", "ControlMessageEnum_25", "epm-eb-common");

    }
    private static MultiLangEnumBridge getUserDefinedDimAll(){
        return new MultiLangEnumBridge("所有受控自定义维度", "ControlMessageEnum_26", "epm-eb-common");

    }
    private static MultiLangEnumBridge getUserDefinedDimAllNumber(){
        return new MultiLangEnumBridge("所有受控自定义维度.编码", "ControlMessageEnum_54", "epm-eb-common");

    }
    private static MultiLangEnumBridge getUserDefinedDimAllName(){
        return new MultiLangEnumBridge("所有受控自定义维度.名称", "ControlMessageEnum_55", "epm-eb-common");

    }
    private static MultiLangEnumBridge getBudget(){
        return new MultiLangEnumBridge("预算数", "ControlMessageEnum_28", "epm-eb-common");

    }
    private static MultiLangEnumBridge getRealBudget(){
        return new MultiLangEnumBridge("预算编制数", "ControlMessageEnum_29", "epm-eb-common");

    }
    private static MultiLangEnumBridge getActual(){
        return new MultiLangEnumBridge("实际数", "ControlMessageEnum_30", "epm-eb-common");

    }
    private static MultiLangEnumBridge getOccupation(){
        return new MultiLangEnumBridge("实际数.占用", "ControlMessageEnum_31", "epm-eb-common");

    }
    private static MultiLangEnumBridge getExecute(){
        return new MultiLangEnumBridge("实际数.执行", "ControlMessageEnum_32", "epm-eb-common");

    }
    private static MultiLangEnumBridge getActualChanges(){
        return new MultiLangEnumBridge("实际数.初始化实际数", "ControlMessageEnum_33", "epm-eb-common");

    }
    private static MultiLangEnumBridge getBudgetOccupation(){
        return new MultiLangEnumBridge("实际数.在途调减数", "ControlMessageEnum_34", "epm-eb-common");

    }
    private static MultiLangEnumBridge getBalance(){
        return new MultiLangEnumBridge("可用预算余额", "ControlMessageEnum_35", "epm-eb-common");

    }
    private static MultiLangEnumBridge getBeyondMessage(){
        return new MultiLangEnumBridge("超额信息", "ControlMessageEnum_36", "epm-eb-common");

    }

    /**
     * Arguments are parentId, id, number, name in that order. Both ids are strings, so swapping
     * them still compiles but breaks the tree.
     */
    ControlMessageEnum(String parentId, String id, String number, MultiLangEnumBridge name) {
        this.parentId = parentId;
        this.id = id;
        this.number = number;
        this.name = name;
    }

    /**
     * Match this against another constant's getId to find the parent; the root returns an empty
     * string.
     */
    public String getParentId() {
        return parentId;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Loads the text through the bridge on every call. Unlike BizModelEnum, this enum has no
     * getter that returns the bridge itself.
     */
    public String getName() {
        return name.loadKDString();
    }
}
