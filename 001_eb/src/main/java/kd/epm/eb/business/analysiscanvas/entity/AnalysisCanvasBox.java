package kd.epm.eb.business.analysiscanvas.entity;

public class AnalysisCanvasBox {

    public Long getId() {
        // GAP: body to write
        return null;
    }

    public void setCanvasId(Long canvasId) {
        // GAP: body to write
    }

    public void setId(Long id) {
        // GAP: body to write
    }

    public void setType(String type) {
        // GAP: body to write
    }

    public void setName(String name) {
        // GAP: body to write
    }

    public void setSeq(int seq) {
        // GAP: body to write
    }

    public void setStatus(String status) {
        // GAP: body to write
    }

    public long getCanvasId() {
        // GAP: body to write
        return 0L;
    }

    public String getName() {
        // GAP: body to write
        return null;
    }

    public Object getType() {
        // GAP: body to write
        return null;
    }

    public Object getSeq() {
        // GAP: body to write
        return null;
    }

    public Object getStatus() {
        // GAP: body to write
        return null;
    }
}
