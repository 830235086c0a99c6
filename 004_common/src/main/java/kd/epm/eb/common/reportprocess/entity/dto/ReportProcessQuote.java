/*
 * Value object naming one reference held by a report process: a process type, the report process
 * id, up to three source ids and a report-or-task id. Its only behaviour is value equality, so
 * instances can be compared and used as hash keys, and every field takes part in both equals and
 * hashCode.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;

import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

public class ReportProcessQuote implements Serializable {

    private static final long serialVersionUID = 1L;

    private ProcessTypeEnum processTypeEnum;

    private Long reportProcessId;


    /**
     * 源报表、任务id
     */
    private Long sourceId;

    /**
     * 源报表、任务id
     */
    private Long sourceId2;

    /**
     * 源报表、任务id
     */
    private Long sourceId3;

    /**
     * 填报单、配置记录id
     */
    private Long reportOrTaskIdLong;

    /**
     * Each of the three constructors fills source ids only as far as its parameters go and leaves
     * the rest null; reportOrTaskIdLong is set by no constructor, only by its setter.
     */
    public ReportProcessQuote(ProcessTypeEnum processTypeEnum, Long reportProcessId,
        Long sourceId){
        this.processTypeEnum = processTypeEnum;
        this.reportProcessId = reportProcessId;
        this.sourceId = sourceId;
    }

    public ReportProcessQuote(ProcessTypeEnum processTypeEnum, Long reportProcessId,
        Long sourceId, Long sourceId2) {
        this.processTypeEnum = processTypeEnum;
        this.reportProcessId = reportProcessId;
        this.sourceId = sourceId;
        this.sourceId2 = sourceId2;
    }

    public ReportProcessQuote(ProcessTypeEnum processTypeEnum, Long reportProcessId, Long sourceId,
        Long sourceId2, Long sourceId3) {
        this.processTypeEnum = processTypeEnum;
        this.reportProcessId = reportProcessId;
        this.sourceId = sourceId;
        this.sourceId2 = sourceId2;
        this.sourceId3 = sourceId3;
    }

    public ProcessTypeEnum getProcessTypeEnum() {
        return processTypeEnum;
    }

    public void setProcessTypeEnum(ProcessTypeEnum processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Long getSourceId2() {
        return sourceId2;
    }

    public void setSourceId2(Long sourceId2) {
        this.sourceId2 = sourceId2;
    }

    public Long getSourceId3() {
        return sourceId3;
    }

    public void setSourceId3(Long sourceId3) {
        this.sourceId3 = sourceId3;
    }

    public Long getReportOrTaskIdLong() {
        return reportOrTaskIdLong;
    }

    /**
     * Like every field, reportOrTaskIdLong feeds hashCode, so changing it on an instance already
     * stored in a HashSet or HashMap leaves that instance filed under its old hash.
     */
    public void setReportOrTaskIdLong(Long reportOrTaskIdLong) {
        this.reportOrTaskIdLong = reportOrTaskIdLong;
    }

    /**
     * Sums the field hashes and counts a null optional id as 0; processTypeEnum and
     * reportProcessId are dereferenced directly and must be non-null. The sum ignores position, so
     * swapping sourceId and sourceId2 gives the same hash, and equals then tells the two apart.
     */
    @Override
    public int hashCode() {
        return processTypeEnum.hashCode()
                + (sourceId == null ? 0 : sourceId.hashCode())
                + (sourceId2 == null ? 0 : sourceId2.hashCode())
                + (sourceId3 == null ? 0 : sourceId3.hashCode())
                + (reportOrTaskIdLong == null ? 0 : reportOrTaskIdLong.hashCode())
                + reportProcessId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null. The enum is compared by identity, the optional ids through
        // IDUtils.equals, and reportProcessId by calling equals on this instance's value.
        if (!(obj instanceof ReportProcessQuote)) {
            return false;
        }

        ReportProcessQuote from = (ReportProcessQuote) obj;
        return this.processTypeEnum == from.getProcessTypeEnum()
                && IDUtils.equals(this.sourceId, from.getSourceId())
                && IDUtils.equals(this.sourceId2, from.getSourceId2())
                && IDUtils.equals(this.sourceId3, from.getSourceId3())
                && IDUtils.equals(this.reportOrTaskIdLong, from.getReportOrTaskIdLong())
                && this.reportProcessId.equals(from.getReportProcessId());
    }
}
