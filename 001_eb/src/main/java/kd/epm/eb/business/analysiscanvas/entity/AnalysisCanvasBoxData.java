package kd.epm.eb.business.analysiscanvas.entity;

public class AnalysisCanvasBoxData {

    public void setCanvasId(Long canvasId) {
        // GAP: body to write
    }

    public void setSanboxId(Long sanboxId) {
        // GAP: body to write
    }

    public void setItemId(String itemId) {
        // GAP: body to write
    }

    public void setData(String data) {
        // GAP: body to write
    }

    public void setId(Long id) {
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

    public Object getSanboxId() {
        // GAP: body to write
        return null;
    }

    public Object getItemId() {
        // GAP: body to write
        return null;
    }

    public Object getData() {
        // GAP: body to write
        return null;
    }
}
