package kd.epm.eb.formplugin.report.mob;

import kd.bos.form.IFormView;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class MobReportSettingPlugin {

    public void setView(IFormView childFormView) {
        // GAP: body to write
    }

    public void fillSpreadAp(ISheet sheet) {
        // GAP: body to write
    }
}
