package kd.epm.eb.common.analysereport.constants;

public class AnalyseReportTemplate {

    public Object getModelid() {
        // GAP: body to write
        return null;
    }

    public Long getId() {
        // GAP: body to write
        return null;
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }

    public Object getDescription() {
        // GAP: body to write
        return null;
    }

    public Object getNumber() {
        // GAP: body to write
        return null;
    }

    public Object getBizModelid() {
        // GAP: body to write
        return null;
    }
}
