/*
 * Maps each analysis canvas chart type key to the form that configures it. Several types share one
 * form: bar, sortbar and line all use eb_analysiscanvas_bar, and pie and annular both use
 * eb_analysiscanvas_pie.
 */
package kd.epm.eb.formplugin.analysiscanvas.constant;

/**
 * 分析画布图表类型枚举
 */
public enum AnalysisCanvasChartEnum {

	bar("bar", "eb_analysiscanvas_bar"),
	sortBar("sortbar", "eb_analysiscanvas_bar"),
	line("line", "eb_analysiscanvas_bar"),
	pie("pie", "eb_analysiscanvas_pie"),
	annular("annular", "eb_analysiscanvas_pie"),
	progress("progress", "eb_analysiscanvas_progres"),
	barLine("barLine", "eb_analysiscanvas_barline"),
	map("map", "eb_analysiscanvas_map"),
	gauge("gauge", "eb_analysiscanvas_gauge");


	private final String type;
    private final String formName;


    AnalysisCanvasChartEnum(String type, String formName) {
        this.type = type;
        this.formName = formName;
    }

    public String getType() {
        return type;
    }

    public String getFormName() {
        return formName;
    }


    /**
     * Scans the constants in declaration order with a case-sensitive match. An unknown key, a
     * differently cased key such as barline, or null all fall back to bar instead of returning
     * null, because equals(null) is false.
     */
    public static AnalysisCanvasChartEnum getAnalysisCanvasChartEnumByType(String type) {
        for (AnalysisCanvasChartEnum item : AnalysisCanvasChartEnum.values()) {
            if (item.type.equals(type)) {
                return item;
            }
        }
        return AnalysisCanvasChartEnum.bar;
    }
}
