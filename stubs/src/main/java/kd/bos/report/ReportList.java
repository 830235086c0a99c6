/** Stand-in for the host platform's class of this name: only the members the project calls. A report form's list: it
 * shows the rows its report view's query returned. */
package kd.bos.report;

public class ReportList extends kd.bos.form.control.AbstractGrid {

    public void addHyperClickListener(Object reportQueryListPagePlugin) {
    }

    public kd.bos.form.control.AbstractGrid.GridState getEntryState() {
        return new kd.bos.form.control.AbstractGrid.GridState();
    }

    private final ReportListModel reportModel = new ReportListModel();

    public ReportListModel getReportModel() {
        return reportModel;
    }

    /** The rows a report list shows: those of the report's last query. */
    public static class ReportListModel {

        private java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = new java.util.ArrayList<>();

        /** The report's query returned these rows. */
        public void setRows(java.util.List<kd.bos.dataentity.entity.DynamicObject> rows) {
            this.rows = rows;
        }

        public kd.bos.dataentity.entity.DynamicObject getRowData(int row) {
            return row >= 0 && row < rows.size() ? rows.get(row) : null;
        }

        public int getRowCount() {
            return rows.size();
        }
    }
}
