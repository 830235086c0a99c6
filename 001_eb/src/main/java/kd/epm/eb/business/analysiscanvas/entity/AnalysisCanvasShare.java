/*
 * Serializable bean for one share record that links a canvas to a sharer and a receiver, with a
 * getter and setter per field and no checks.
 */
package kd.epm.eb.business.analysiscanvas.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * A share of a canvas from a sharer to a receiver, with its permission, status and failure reason.
 */
public class AnalysisCanvasShare implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long ids, so each reads null until set.
     */
    private Long id;

    private Long canvasId;

    /**
     * 分享人
     */
    private Long sharers;

    /**
     * 接收人
     */
    private Long receiver;

    /**
     * 查看权限
     */
    private String look;

    /**
     * status and reason are free strings; nothing here ties reason to a particular status.
     */
    private String status;

    /**
     * 失败原因
     */
    private String reason;

    /**
     * creatorId is a separate field from sharers; neither is set from the other here.
     */
    private Long creatorId;

    /**
     * createDate and shareDate are separate fields; the setters never derive one from the other.
     */
    private Date createDate;

    private Date shareDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(Long canvasId) {
        this.canvasId = canvasId;
    }

    public Long getSharers() {
        return sharers;
    }

    public void setSharers(Long sharers) {
        this.sharers = sharers;
    }

    public Long getReceiver() {
        return receiver;
    }

    public void setReceiver(Long receiver) {
        this.receiver = receiver;
    }

    /**
     * look is a free string; the setter accepts any value.
     */
    public String getLook() {
        return look;
    }

    public void setLook(String look) {
        this.look = look;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * Returns the stored Date itself, so mutating it changes this record.
     */
    public Date getShareDate() {
        return shareDate;
    }

    public void setShareDate(Date shareDate) {
        this.shareDate = shareDate;
    }
}
