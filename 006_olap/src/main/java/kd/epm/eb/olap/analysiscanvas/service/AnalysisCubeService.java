package kd.epm.eb.olap.analysiscanvas.service;

public class AnalysisCubeService {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
