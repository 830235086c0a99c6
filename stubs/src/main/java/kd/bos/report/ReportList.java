/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.report;

public class ReportList extends kd.bos.form.control.AbstractGrid {

    public void addHyperClickListener(Object reportQueryListPagePlugin) {
    }

    public kd.bos.form.control.AbstractGrid.GridState getEntryState() {
        return new kd.bos.form.control.AbstractGrid.GridState();
    }

    public ReportListModel getReportModel() {
        return new ReportListModel();
    }

    /** The rows a report list shows. */
    public static class ReportListModel {

        public kd.bos.dataentity.entity.DynamicObject getRowData(int row) {
            return null;
        }

        public int getRowCount() {
            return 0;
        }
    }
}
