package kd.epm.eb.formplugin.analysiscanvas.helper;

public class AnalysisCanvasRememberHelper {

    public static Object getSelectName(String canvasId, String selectorId) {
        // GAP: body to write
        return null;
    }
}
