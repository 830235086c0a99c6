package kd.epm.eb.formplugin.analysiscanvas;

public class AnalysisCanvasI18N {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
