package kd.epm.eb.business.analysiscanvas.entity;

public class AnalysisCanvasShareRel {

    public void setCanvasId(Long canvasId) {
        // GAP: body to write
    }

    public void setAncestor(Object ancestor) {
        // GAP: body to write
    }

    public void setDescendant(Long receiver) {
        // GAP: body to write
    }

    public void setDistance(Object distance) {
        // GAP: body to write
    }

    public Long getId() {
        // GAP: body to write
        return null;
    }

    public Object getCanvasId() {
        // GAP: body to write
        return null;
    }

    public Object getAncestor() {
        // GAP: body to write
        return null;
    }

    public Object getDescendant() {
        // GAP: body to write
        return null;
    }

    public Object getDistance() {
        // GAP: body to write
        return null;
    }

    public void setId(Long id) {
        // GAP: body to write
    }
}
