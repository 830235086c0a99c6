/*
 * Serializable bean for one component comment as handed to the page, with a getter and setter per
 * field.
 */
package kd.epm.eb.business.analysiscanvas.entity;

import java.io.Serializable;

/**
 * A comment on a canvas component as shown on the page; delFlag tells whether the current user may
 * delete it.
 */
public class AnalysisCanvasComment implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Every id here, and also the creation date, is held as a String rather than as a number or
     * Date.
     */
    private String id;

    private String canvasId;

    private String sandboxId;

    private String itemId;

    private String comment;

    private String creatorId;

    /**
     * 评论人名称
     */
    private String creator;

    private String createDate;

    /**
     * 当前用户可删除
     */
    private boolean delFlag;

    /**
     * Ids are stored as given; no format check is made.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(String canvasId) {
        this.canvasId = canvasId;
    }

    public String getSandboxId() {
        return sandboxId;
    }

    public void setSandboxId(String sandboxId) {
        this.sandboxId = sandboxId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /**
     * The comment text itself; no length or blank check is made here.
     */
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getCreateDate() {
        return createDate;
    }

    /**
     * Any text is accepted; no date format is checked.
     */
    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    /**
     * The getter for the primitive flag is named getDelFlag rather than isDelFlag; a comment whose
     * flag is never set reads false, that is, not deletable.
     */
    public boolean getDelFlag() {
        return delFlag;
    }

    public void setDelFlag(boolean delFlag) {
        this.delFlag = delFlag;
    }
}
