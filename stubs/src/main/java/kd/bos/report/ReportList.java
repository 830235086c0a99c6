/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.report;

public class ReportList {

    public void addHyperClickListener(Object reportQueryListPagePlugin) {
    }

    public Object getEntryState() {
        return null;
    }

    public Object getReportModel() {
        return null;
    }
}
