package kd.epm.eb.business.analyzeReport.service;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AnalyseDimShowForDimBaseCtrl {

    public String getDimJson(AbstractFormPlugin plugin, IDataModel thisModel) {
        // GAP: body to write
        return null;
    }
}
