/*
 * Approval-flow trigger events, each with a localized name, a localized keyword, a code string and
 * a form id. getTriggerEventEnum maps a code back to its constant by exact match and throws rather
 * than returning null. The bridges are built once per constant when the enum loads, and their text
 * is loaded on each getter call.
 */
package kd.epm.eb.common.enums;

/**
 * 审批流触发事件
 */
public enum TriggerEventEnum {

    /**
     * Codes run 1, 3, 4, 5, 6, 7; no constant uses 2, so getTriggerEventEnum("2") throws.
     */
    TASK_LIST_BATCH_CHECK(getTASK_LIST_BATCH_CHECK(),getTASK_LIST_BATCH_CHECK_KEY(), "1",""),
    PREPARING_CHECK(getPREPARING_CHECK(), getPREPARING_CHECK_KEY(), "3",""),
    BUDGET_TABLE_SUBMIT(getBUDGET_TABLE_SUBMIT(),getBUDGET_TABLE_SUBMIT_KEY(), "4",""),
    /**
     * Only the two examine events set a form id, eb_examine.
     */
    EXAMINE_CHECK(getEXAMINE_CHECK(), getEXAMINE_CHECK_KEY(), "5","eb_examine"),
    EXAMINE_PLAN_CHECK(getEXAMINE_PLAN_CHECK(),getEXAMINE_PLAN_CHECK_KEY(), "6","eb_examine"),
    WORKFLOW_TRIGGER(getWORKFLOW_TRIGGER(), getWORKFLOW_TRIGGER_KEY(), "7","")
    ;

    private MultiLangEnumBridge name;
    private MultiLangEnumBridge keyword;
    private String number;
    private String formId;


    private static MultiLangEnumBridge getWORKFLOW_TRIGGER_KEY() {
        return new MultiLangEnumBridge("工作流","TriggerEventEnum_12","epm-eb-common");
    }

    private static MultiLangEnumBridge getEXAMINE_PLAN_CHECK_KEY() {
        return new MultiLangEnumBridge("勾稽方案","TriggerEventEnum_10","epm-eb-common");
    }

    private static MultiLangEnumBridge getEXAMINE_CHECK_KEY() {
        return new MultiLangEnumBridge("勾稽关系","TriggerEventEnum_8","epm-eb-common");
    }

    /**
     * Uses the same default text and resource key as the preparing-check keyword, so
     * BUDGET_TABLE_SUBMIT and PREPARING_CHECK show the same keyword.
     */
    private static MultiLangEnumBridge getBUDGET_TABLE_SUBMIT_KEY() {
        return new MultiLangEnumBridge("报表","TriggerEventEnum_5","epm-eb-common");
    }

    private static MultiLangEnumBridge getPREPARING_CHECK_KEY() {
        return new MultiLangEnumBridge("报表","TriggerEventEnum_5","epm-eb-common");
    }

    private static MultiLangEnumBridge getTASK_LIST_BATCH_CHECK_KEY() {
        return new MultiLangEnumBridge("任务","TriggerEventEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getWORKFLOW_TRIGGER() {
        return new MultiLangEnumBridge("工作流审批触发","TriggerEventEnum_11","epm-eb-common");
    }

    private static MultiLangEnumBridge getEXAMINE_PLAN_CHECK() {
        return new MultiLangEnumBridge("勾稽检查方案执行","TriggerEventEnum_9","epm-eb-common");
    }

    private static MultiLangEnumBridge getEXAMINE_CHECK() {
        return new MultiLangEnumBridge("勾稽关系检查","TriggerEventEnum_7","epm-eb-common");
    }

    private static MultiLangEnumBridge getBUDGET_TABLE_SUBMIT() {
        return new MultiLangEnumBridge("预算表提交、上报","TriggerEventEnum_6","epm-eb-common");
    }

    private static MultiLangEnumBridge getPREPARING_CHECK() {
        return new MultiLangEnumBridge("编制中勾稽检查","TriggerEventEnum_4","epm-eb-common");
    }

    private static MultiLangEnumBridge getTASK_LIST_BATCH_CHECK() {
        return new MultiLangEnumBridge("任务列表批量勾稽检查","TriggerEventEnum_0","epm-eb-common");
    }

    private TriggerEventEnum(MultiLangEnumBridge name, MultiLangEnumBridge keyword, String number,String formId) {
        this.name = name;
        this.keyword = keyword;
        this.number = number;
        this.formId = formId;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    /**
     * Keyword texts repeat across events, so a keyword can't identify an event; getNumber is the
     * distinct key.
     */
    public String getKeyword() {
        return keyword.loadKDString();
    }

    public String getFormId() {
        return formId;
    }

    /**
     * Exact, case-sensitive match on code. A null or unknown value such as "9" makes every
     * comparison false and ends in a RuntimeException whose message includes the value.
     */
    public static TriggerEventEnum getTriggerEventEnum(String value){
        for (TriggerEventEnum e : TriggerEventEnum.values()){
            if(e.getNumber().equals(value)){
                return e;
            }
        }
        throw new RuntimeException("TriggerEventEnum error value:"+value);
    }

}
