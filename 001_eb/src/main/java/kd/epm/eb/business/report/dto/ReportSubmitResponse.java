/*
 * Carries the result of a report submission: an overall status, the approval bill ids, message
 * sets for success, error and warning, and two lists of check reports. The message sets are
 * HashSets, so identical text is stored once and insertion order is lost. The status starts at
 * SUCCESS and changes only through setStatus. Adding messages never touches it, so callers set it
 * alongside the messages.
 */
package kd.epm.eb.business.report.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;

import org.apache.commons.collections4.CollectionUtils;

public class ReportSubmitResponse implements Serializable {

    /**
     * Fixed at -1L, so serialized forms are matched against this constant rather than a computed
     * id.
     */
    private static final long serialVersionUID = -1L;

    public enum SubmitStatusEnum{
        SUCCESS,WARN,ERROR
    }
    private Set<Long> approveBillIds = new HashSet<>(16);
    private SubmitStatusEnum status = SubmitStatusEnum.SUCCESS;
    private Set<String> successInfoList = new HashSet<>(16);
    private Set<String> errorInfoList = new HashSet<>(16);
    private Set<String> warningInfoList = new HashSet<>(16);
    private List<ExamineCheckReport> examineCheckReports = new ArrayList<>(16);
    private List<ExamineCheckReport> metricNotNullCheckReports = new ArrayList<>(16);

    public SubmitStatusEnum getStatus() {
        return status;
    }

    public void setStatus(SubmitStatusEnum status) {
        this.status = status;
    }

    public Set<Long> getApproveBillIds() {
        return approveBillIds;
    }

    public void setApproveBillIds(Set<Long> approveBillIds) {
        this.approveBillIds = approveBillIds;
    }

    public Set<String> getErrorInfoList() {
        return errorInfoList;
    }

    /**
     * Adds to whichever set is current, including one installed by setErrorInfoList.
     */
    public void addErrorInfo(String errorInfo) {
        this.errorInfoList.add(errorInfo);
    }

    public Set<String> getWarningInfoList() {
        return warningInfoList;
    }

    public void addWarningInfo(String warningInfo) {
        this.warningInfoList.add(warningInfo);
    }

    public Set<String> getSuccessInfoList() {
        return successInfoList;
    }

    public void addSuccessInfo(String successInfo) {
        this.successInfoList.add(successInfo);
    }

    public List<ExamineCheckReport> getExamineCheckReports() {
        return examineCheckReports;
    }

    public void setExamineCheckReports(List<ExamineCheckReport> examineCheckReports) {
        this.examineCheckReports = examineCheckReports;
    }

    public void setSuccessInfoList(Set<String> successInfoList) {
        this.successInfoList = successInfoList;
    }

    public void setErrorInfoList(Set<String> errorInfoList) {
        this.errorInfoList = errorInfoList;
    }

    public void setWarningInfoList(Set<String> warningInfoList) {
        this.warningInfoList = warningInfoList;
    }

    /**
     * CollectionUtils.isNotEmpty treats null as empty, so this returns false both for an empty set
     * and for a null one set through setErrorInfoList.
     */
    public boolean hasErrorInfo(){
        return CollectionUtils.isNotEmpty(errorInfoList);
    }

    public List<ExamineCheckReport> getMetricNotNullCheckReports() {
        return metricNotNullCheckReports;
    }

    public void setMetricNotNullCheckReports(List<ExamineCheckReport> metricNotNullCheckReports) {
        this.metricNotNullCheckReports = metricNotNullCheckReports;
    }
}
