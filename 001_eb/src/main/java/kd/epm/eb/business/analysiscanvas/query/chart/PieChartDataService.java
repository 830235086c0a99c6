package kd.epm.eb.business.analysiscanvas.query.chart;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;

public class PieChartDataService {

    public PieChartDataService() {
        // GAP: body to write
    }

    public PieChartDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        // GAP: body to write
    }
}
