package kd.epm.eb.formplugin.template.templateview;

import java.util.Map;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class DrillThroughHelper {

    public DrillThroughHelper() {
        // GAP: body to write
    }

    public DrillThroughHelper(SpreadSelector spreadSelector, IEbSpreadManager spreadManager, ITemplateModel templateModel) {
        // GAP: body to write
    }

    public Object getTemplateModel() {
        // GAP: body to write
        return null;
    }

    public Map<String, String> getDefaultMember() {
        // GAP: body to write
        return null;
    }
}
