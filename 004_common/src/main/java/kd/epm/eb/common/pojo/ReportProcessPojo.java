/*
 * Carries one report or task run: the run id and its type, the report or task id, the task list,
 * the chosen members, the template, and a status and an assignment id. The chosen members are held
 * both as sets of member numbers per dimension and as MemberPojo objects. The class implements
 * Serializable, so an instance can be serialized only if every object held in its lists, map and
 * template is serializable too.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 报表或任务 负荷 类
 */

public class ReportProcessPojo implements Serializable {
    private Long reportProcessIdLong;// 本次任务Id,或是报表执行流Id
    private String reportProcessTypeString;//eb_report是报表,eb_task是系统任务,eb_workflow是用户任务
    private Long reportOrTaskIdLong;

    private Long taskListIdLong;

    /**
     * This map and memberPojoList hold the chosen members in two forms. They are set separately,
     * and nothing in this class keeps them in sync.
     */
    private Map<String, Set<String>> dimensionAndMemberSetNumberMap;
    private List<MemberPojo> memberPojoList;// 维度,币种,组织等信息
    private TemplatePojo templatePojo;//模板信息

    /**
     * This field and taskOrAssignId are stored independently of reportProcessTypeString; the class
     * does not tie them to any particular run type.
     */
    private String statusString;//用户任务状态
    private Long taskOrAssignId;


    public Long getReportProcessIdLong() {
        return reportProcessIdLong;
    }

    public void setReportProcessIdLong(Long reportProcessIdLong) {
        this.reportProcessIdLong = reportProcessIdLong;
    }

    public String getReportProcessTypeString() {
        return reportProcessTypeString;
    }

    public void setReportProcessTypeString(String reportProcessTypeString) {
        this.reportProcessTypeString = reportProcessTypeString;
    }

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public void setMemberPojoList(List<MemberPojo> memberPojoList) {
        this.memberPojoList = memberPojoList;
    }

    public Long getReportOrTaskIdLong() {
        return reportOrTaskIdLong;
    }

    public void setReportOrTaskIdLong(Long reportOrTaskIdLong) {
        this.reportOrTaskIdLong = reportOrTaskIdLong;
    }

    public Long getTaskListIdLong() {
        return taskListIdLong;
    }

    public void setTaskListIdLong(Long taskListIdLong) {
        this.taskListIdLong = taskListIdLong;
    }

    public Map<String, Set<String>> getDimensionAndMemberSetNumberMap() {
        return dimensionAndMemberSetNumberMap;
    }

    public void setDimensionAndMemberSetNumberMap(Map<String, Set<String>> dimensionAndMemberSetNumberMap) {
        this.dimensionAndMemberSetNumberMap = dimensionAndMemberSetNumberMap;
    }

    public TemplatePojo getTemplatePojo() {
        return templatePojo;
    }

    public void setTemplatePojo(TemplatePojo templatePojo) {
        this.templatePojo = templatePojo;
    }

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    public Long getTaskOrAssignId() {
        return taskOrAssignId;
    }

    public void setTaskOrAssignId(Long taskOrAssignId) {
        this.taskOrAssignId = taskOrAssignId;
    }
}
