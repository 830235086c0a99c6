/*
 * Carries the context for running a rule against a report or a task. It holds the model, report
 * process, business model, task list and report schema ids, a type, a title, an
 * enable-match-report flag, and optional budget period, version and data type ids. Every setter
 * returns this, so the object can be built in one chained expression.
 */
package kd.epm.eb.common.pojo;

/**
 * 规则 报表或任务 负荷 类
 */

public class ReportOrTaskPojo {
    private Long modelIdLong;
    private Long reportProcessIdLong;
    /**
     * This is a free-form string; the class does not restrict it to any fixed set of values.
     */
    private String typeString;
    private String titleString;
    private Long businessModelIdLong;
    private Long taskListIdLong;
    private Long rptSchemaIdLong;
    /**
     * These three fields are public and start as null. They can be read or written directly as
     * well as through their getters and setters.
     */
    public Long budgetPeriodIdLong = null;// 额外放入预算期间
    public Long versionIdLong = null;// 额外放入版本
    public Long dataTypeIdLong = null;//额外放入数据类型
    /**
     * This is a boxed Boolean, so unboxing it in a condition throws NullPointerException if it was
     * never set.
     */
    private Boolean enableMatchReportBoolean;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public ReportOrTaskPojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public Long getReportProcessIdLong() {
        return reportProcessIdLong;
    }

    public ReportOrTaskPojo setReportProcessIdLong(Long reportProcessIdLong) {
        this.reportProcessIdLong = reportProcessIdLong;
        return this;
    }

    public String getTypeString() {
        return typeString;
    }

    public ReportOrTaskPojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }

    public String getTitleString() {
        return titleString;
    }

    public ReportOrTaskPojo setTitleString(String titleString) {
        this.titleString = titleString;
        return this;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public ReportOrTaskPojo setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
        return this;
    }

    public Long getTaskListIdLong() {
        return taskListIdLong;
    }

    public ReportOrTaskPojo setTaskListIdLong(Long taskListIdLong) {
        this.taskListIdLong = taskListIdLong;
        return this;
    }

    public Long getRptSchemaIdLong() {
        return rptSchemaIdLong;
    }

    public ReportOrTaskPojo setRptSchemaIdLong(Long rptSchemaIdLong) {
        this.rptSchemaIdLong = rptSchemaIdLong;
        return this;
    }

    public Long getBudgetPeriodIdLong() {
        return budgetPeriodIdLong;
    }

    /**
     * The chaining setters for the three public fields write those same fields, so direct
     * assignment and setter calls have the same effect.
     */
    public ReportOrTaskPojo setBudgetPeriodIdLong(Long budgetPeriodIdLong) {
        this.budgetPeriodIdLong = budgetPeriodIdLong;
        return this;
    }

    public Long getVersionIdLong() {
        return versionIdLong;
    }

    public ReportOrTaskPojo setVersionIdLong(Long versionIdLong) {
        this.versionIdLong = versionIdLong;
        return this;
    }

    public Long getDataTypeIdLong() {
        return dataTypeIdLong;
    }

    public ReportOrTaskPojo setDataTypeIdLong(Long dataTypeIdLong) {
        this.dataTypeIdLong = dataTypeIdLong;
        return this;
    }

    public Boolean getEnableMatchReportBoolean() {
        return enableMatchReportBoolean;
    }

    public ReportOrTaskPojo setEnableMatchReportBoolean(Boolean enableMatchReportBoolean) {
        this.enableMatchReportBoolean = enableMatchReportBoolean;
        return this;
    }
}
