package kd.epm.eb.business.analysiscanvas.model;

public class SplitConfig {

    public SplitModel getSplitModel() {
        // GAP: body to write
        return null;
    }

    public void setNum(Object value) {
        // GAP: body to write
    }
}
