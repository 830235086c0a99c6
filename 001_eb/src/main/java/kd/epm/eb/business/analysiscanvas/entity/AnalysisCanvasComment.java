package kd.epm.eb.business.analysiscanvas.entity;

public class AnalysisCanvasComment {

    public void setId(String id) {
        // GAP: body to write
    }

    public void setCanvasId(String canvasId) {
        // GAP: body to write
    }

    public void setSandboxId(String sandboxId) {
        // GAP: body to write
    }

    public void setComment(String comment) {
        // GAP: body to write
    }

    public void setCreatorId(String creatorId) {
        // GAP: body to write
    }

    public void setCreator(String creator) {
        // GAP: body to write
    }

    public void setCreateDate(String createDate) {
        // GAP: body to write
    }

    public void setDelFlag(boolean delFlag) {
        // GAP: body to write
    }

    public void setItemId(String itemId) {
        // GAP: body to write
    }

    public Object getCreatorId() {
        // GAP: body to write
        return null;
    }

    public String getCreateDate() {
        // GAP: body to write
        return null;
    }
}
