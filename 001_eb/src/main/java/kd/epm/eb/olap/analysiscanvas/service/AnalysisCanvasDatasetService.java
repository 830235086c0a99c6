package kd.epm.eb.olap.analysiscanvas.service;

public class AnalysisCanvasDatasetService {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
