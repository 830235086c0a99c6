package kd.epm.eb.formplugin.analysiscanvas.report;

import kd.epm.eb.spread.template.ITemplateModel;
import org.apache.commons.lang3.tuple.Pair;

public interface IReportHelper {

    static Pair<ITemplateModel, String> getTemplateModel(String temId) {
        // GAP: body to write
        return null;
    }
}
