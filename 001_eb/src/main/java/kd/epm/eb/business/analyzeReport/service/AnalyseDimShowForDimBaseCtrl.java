package kd.epm.eb.business.analyzeReport.service;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import java.util.Map;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.formplugin.analysereport.webOffice.AnalyseRptGenWebOfficePlugin;

public class AnalyseDimShowForDimBaseCtrl {

    public String getDimJson(AbstractFormPlugin plugin, IDataModel thisModel) {
        // GAP: body to write
        return null;
    }

    public static final AnalyseDimShowForDimBaseCtrl ALL_DIM_KEYS = null;

    public boolean checkDimHasValue(Model model, AnalyseRptGenWebOfficePlugin analyseRptGenWebOfficePlugin) {
        // GAP: body to write
        return false;
    }

    public void loadDimValues(AnalyseRptGenWebOfficePlugin analyseRptGenWebOfficePlugin, Model model, Map dimValues) {
        // GAP: body to write
    }

    public String getDimJson(AbstractFormPlugin analyseRptGenWebOfficePlugin, Object model) {
        // GAP: body to write
        return null;
    }

    public void setDimCtrlVisible(AnalyseRptGenWebOfficePlugin analyseRptGenWebOfficePlugin) {
        // GAP: body to write
    }

    public Long getDimViewId(AnalyseRptGenWebOfficePlugin analyseRptGenWebOfficePlugin, String dimKey) {
        // GAP: body to write
        return null;
    }

    public void cacheDimViewId(AnalyseRptGenWebOfficePlugin analyseRptGenWebOfficePlugin, String dimKey, Long viewId) {
        // GAP: body to write
    }

    public String getCurrentDimNumber(AnalyseRptGenWebOfficePlugin analyseRptGenWebOfficePlugin, String controlKey) {
        // GAP: body to write
        return null;
    }

    public Map<String, String> getUserDimNumKeyMapping(AnalyseRptGenWebOfficePlugin analyseRptGenWebOfficePlugin) {
        // GAP: body to write
        return null;
    }

    public Object toArray(String[] values) {
        // GAP: body to write
        return null;
    }

    public boolean checkDimHasValue(Object model, AnalyseRptGenWebOfficePlugin analyseRptGenWebOfficePlugin) {
        // GAP: body to write
        return false;
    }

    public void loadDimValues(AnalyseRptGenWebOfficePlugin analyseRptGenWebOfficePlugin, Object model, Map dimValues) {
        // GAP: body to write
    }
}
