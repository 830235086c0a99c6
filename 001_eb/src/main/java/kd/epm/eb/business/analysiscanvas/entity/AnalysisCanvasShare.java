package kd.epm.eb.business.analysiscanvas.entity;

import java.util.Date;

public class AnalysisCanvasShare {

    public Object getId() {
        // GAP: body to write
        return null;
    }

    public Object getCanvasId() {
        // GAP: body to write
        return null;
    }

    public Object getSharers() {
        // GAP: body to write
        return null;
    }

    public Object getReceiver() {
        // GAP: body to write
        return null;
    }

    public Object getLook() {
        // GAP: body to write
        return null;
    }

    public Object getStatus() {
        // GAP: body to write
        return null;
    }

    public Object getReason() {
        // GAP: body to write
        return null;
    }

    public void setId(Long id) {
        // GAP: body to write
    }

    public void setCanvasId(Long canvasId) {
        // GAP: body to write
    }

    public void setSharers(Long sharers) {
        // GAP: body to write
    }

    public void setReceiver(Long receiver) {
        // GAP: body to write
    }

    public void setLook(String look) {
        // GAP: body to write
    }

    public void setStatus(String status) {
        // GAP: body to write
    }

    public void setReason(String reason) {
        // GAP: body to write
    }

    public void setCreatorId(Long creatorId) {
        // GAP: body to write
    }

    public void setCreateDate(Date createDate) {
        // GAP: body to write
    }

    public void setShareDate(Date shareDate) {
        // GAP: body to write
    }
}
