package kd.epm.eb.business.analysiscanvas;

public class AnalysisLogService {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
