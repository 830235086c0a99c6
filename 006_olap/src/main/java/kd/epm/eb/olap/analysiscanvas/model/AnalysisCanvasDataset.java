package kd.epm.eb.olap.analysiscanvas.model;

public class AnalysisCanvasDataset {

    public Object getSeq() {
        // GAP: body to write
        return null;
    }

    public Object getAnalysisCubeId() {
        // GAP: body to write
        return null;
    }

    public long getDataset() {
        // GAP: body to write
        return 0L;
    }

    public Object getAnalysisCubeNum() {
        // GAP: body to write
        return null;
    }
}
