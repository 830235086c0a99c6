/*
 * Holds one reject log row together with its detail rows. Scalar fields are set one by one through
 * setters and stay null until then. The detail list starts empty and only grows through
 * addRejectLogDetail. The row data and modified-row data travel as JSON text that this class
 * neither parses nor checks.
 */
package kd.epm.eb.business.rejectbill.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 拒绝记录（eb_billrejectlog）
 */
public class RejectLog {

    private Long id;
    /**
     * spbillNumber and bhbillNumber are two separate bill numbers kept as plain strings; no link
     * between them is enforced here.
     */
    private String spbillNumber;
    private String bhbillNumber;
    private Long templateId;
    private String dataJson;
    private String afterDataJson;
    private String summaryDataJson;
    /**
     * Status code as text; RejectStatusEnum.getCode supplies "1" for reject and "2" for handled,
     * but any string is accepted.
     */
    private String rejectStatus;
    private String rejectTxt;
    /**
     * User id held apart from creator; neither is filled automatically, and they may differ.
     */
    private Long rejectuser;
    private String modifyrowdatajson;
    private String aftermodifyrowdatajson;
    private Long creator;
    private Date createdate;
    /**
     * Created empty with room for four entries, so a log with no details still yields an empty
     * list rather than null. There is no setter, so this one list serves for the object's whole
     * life.
     */
    private List<RejectLogDetail> rejectLogDetails = new ArrayList<>(4);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSpbillNumber() {
        return spbillNumber;
    }

    public void setSpbillNumber(String spbillNumber) {
        this.spbillNumber = spbillNumber;
    }

    public String getBhbillNumber() {
        return bhbillNumber;
    }

    public void setBhbillNumber(String bhbillNumber) {
        this.bhbillNumber = bhbillNumber;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getDataJson() {
        return dataJson;
    }

    public void setDataJson(String dataJson) {
        this.dataJson = dataJson;
    }

    public String getAfterDataJson() {
        return afterDataJson;
    }

    public void setAfterDataJson(String afterDataJson) {
        this.afterDataJson = afterDataJson;
    }

    public String getSummaryDataJson() {
        return summaryDataJson;
    }

    public void setSummaryDataJson(String summaryDataJson) {
        this.summaryDataJson = summaryDataJson;
    }

    public String getRejectStatus() {
        return rejectStatus;
    }

    public void setRejectStatus(String rejectStatus) {
        this.rejectStatus = rejectStatus;
    }

    public String getRejectTxt() {
        return rejectTxt;
    }

    public void setRejectTxt(String rejectTxt) {
        this.rejectTxt = rejectTxt;
    }

    public Long getRejectuser() {
        return rejectuser;
    }

    public void setRejectuser(Long rejectuser) {
        this.rejectuser = rejectuser;
    }

    public String getModifyrowdatajson() {
        return modifyrowdatajson;
    }

    public void setModifyrowdatajson(String modifyrowdatajson) {
        this.modifyrowdatajson = modifyrowdatajson;
    }

    public String getAftermodifyrowdatajson() {
        return aftermodifyrowdatajson;
    }

    public void setAftermodifyrowdatajson(String aftermodifyrowdatajson) {
        this.aftermodifyrowdatajson = aftermodifyrowdatajson;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }

    /**
     * Returns the live list, not a copy, so callers that add or remove through it change this log
     * directly.
     */
    public List<RejectLogDetail> getRejectLogDetails() {
        return rejectLogDetails;
    }

    /**
     * Appends without any check, so null entries and repeated details are both kept, in insertion
     * order.
     */
    public void addRejectLogDetail(RejectLogDetail rejectLogDetail) {
        rejectLogDetails.add(rejectLogDetail);
    }
}
