/*
 * Holds one entry of a central approval bill: the source report and summary bill numbers, report
 * type, template, entity, approving entity, reporter and report date. Callers fill and read it
 * through getters and setters. The three id fields are primitive longs, while reporter stays a
 * nullable Long.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.Date;

/**
 * 中央审批单据分录：来源申报单/汇总单、模板、组织、审批机构与上报信息。
 * Ids that are not set read as 0.
 */
public class ApproveBillEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 申报单编码，无来源时为 "0"
     */
    private String reportBillNo;
    /**
     * 汇总单编码
     */
    private String sumBillNo;
    /**
     * 上报类型
     */
    private String reportType;
    /**
     * Primitive, like entity and centralEntity, so the getter never returns null, and a caller
     * cannot tell a null passed to the setter from an explicit 0.
     */
    private long template;
    private long entity;
    /**
     * 审批机构
     */
    private long centralEntity;
    private Long reporter;
    private Date reportDate;

    public String getReportBillNo() {
        return reportBillNo;
    }

    public void setReportBillNo(String reportBillNo) {
        this.reportBillNo = reportBillNo;
    }

    public String getSumBillNo() {
        return sumBillNo;
    }

    public void setSumBillNo(String sumBillNo) {
        this.sumBillNo = sumBillNo;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public long getTemplate() {
        return template;
    }

    /**
     * Takes a Long so a null from a query can be passed straight in; without the null check,
     * unboxing null into the long field would throw NullPointerException.
     */
    public void setTemplate(Long template) {
        this.template = template == null ? 0L : template;
    }

    public long getEntity() {
        return entity;
    }

    public void setEntity(Long entity) {
        this.entity = entity == null ? 0L : entity;
    }

    public long getCentralEntity() {
        return centralEntity;
    }

    public void setCentralEntity(Long centralEntity) {
        this.centralEntity = centralEntity == null ? 0L : centralEntity;
    }

    public Long getReporter() {
        return reporter;
    }

    public void setReporter(Long reporter) {
        this.reporter = reporter;
    }

    public Date getReportDate() {
        return reportDate;
    }

    public void setReportDate(Date reportDate) {
        this.reportDate = reportDate;
    }
}
