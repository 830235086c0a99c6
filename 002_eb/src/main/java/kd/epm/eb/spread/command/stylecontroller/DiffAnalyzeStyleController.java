/*
 * Applies number formats to the value columns of a difference-analysis spreadsheet and switches
 * the visibility of its value rows. setColumnFormat builds one format string per scheme column. It
 * uses the column's own display format first, then a per-metric decimal count from the scheme's
 * config JSON, then the first member of a common Metric dimension. It then scans the header row of
 * sheet 0 for cells that carry an "index" user object and styles the rows below each one.
 * hideEmptyRows and showEmptyRows both work on the value row range that the spread manager
 * reports.
 */
package kd.epm.eb.spread.command.stylecontroller;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * @description : 差异分析表的样式设置
 */
public class DiffAnalyzeStyleController {

    /**
     * Only delegates to setColumnFormat.
     */
    public static void setCellStyles(int startRow, int endRow, IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer){
        setColumnFormat(startRow, endRow, spreadManager, spreadContainer);
    }

    public static void setColumnFormat(int startRow, int endRow, IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer){
        if (spreadManager == null || spreadManager.getDiffAnalyzeScheme() == null || spreadContainer == null) {
            return;
        }

        DiffAnalyzeScheme scheme = spreadManager.getDiffAnalyzeScheme();
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        // The header row holding the column indexes is row 1 when column dimension members exist,
        // otherwise row 0.
        int schemeRowIndex = spreadManager.getColCellDimMembers() != null && spreadManager.getColCellDimMembers().size() > 0 ? 1 : 0;
        Map<Integer, String> indexFm = new HashMap<>(16);
        List<DiffAnalyzeScheme.DiffAnalyzeColumn> columns = scheme.getAnalyzeColumns();

        Map<String, Integer> metricDisplay = getMetricDisplay(scheme.getConfigJson());
        String metric = null;
        String commonMetric = null;
        // The common metric is looked up only when a metric display map exists, and only the first
        // member of the dimension numbered "Metric" is taken.
        if (metricDisplay != null && spreadManager.getCommonDimension() != null) {
            for (Dimension dimension : spreadManager.getCommonDimension()) {
                if ("Metric".equals(dimension.getNumber()) && dimension.getMembers() != null && dimension.getMembers().size() > 0) {
                    Member metricMember = dimension.getMembers().get(0);
                    commonMetric = metricMember.getNumber();
                    break;
                }
            }
        }
        for (int i = 0; i < columns.size(); i++) {
            DiffAnalyzeScheme.DiffAnalyzeColumn column = columns.get(i);
            String displayFormat = column.getDisplayFormat();
            // A display format set on the column wins, and metric decimals apply only to DATA
            // rows.
            if (displayFormat == null && metricDisplay != null) {
                if (DataRowEnum.DATA == column.getDataRow().getDataRowType()) {
                    metric = column.getDataRow().getMetas().get("Metric");
                    if (metric != null && metricDisplay.get(metric) != null) {
                        displayFormat = MetricUtils.decimal2FormatStr(metricDisplay.get(metric));
                    } else if (commonMetric != null) {
                        displayFormat = MetricUtils.decimal2FormatStr(metricDisplay.get(commonMetric));
                    }
                }
            }
            // Keyed by position in the scheme's column list, which is matched below against each
            // header cell's "index" user object; a null value falls back to the default format
            // later.
            indexFm.put(i, displayFormat);
        }
        // The range is inclusive at both ends, so startRow 5 and endRow 9 give 5 rows.
        int rows = endRow - startRow + 1;
        List<AreasStyle> areasStyles = new LinkedList<>();
        for (int col = 0; col < sheet.getRealMaxCols(); col++) {
            ECell colCell = sheet.getECellNotAdd(schemeRowIndex, col);
            if (colCell != null) {
                Integer indexInGroup = (Integer) colCell.getUserObject("index");
                if (indexInGroup != null) {
                    String fm = indexFm.get(indexInGroup);
                    if (fm == null) {
                        fm = "#,##0.00";
                    }
                    AreasStyle areasStyle = new AreasStyle();
                    CellStyleInfo cellStyleInfo = new CellStyleInfo();
                    cellStyleInfo.setFm(fm);
                    areasStyle.setStyle(cellStyleInfo);
                    // The area starts at startRow unless that would reach the header row, in which
                    // case it starts just below it; for example, startRow 0 with header row 1
                    // starts at row 2. The height stays rows and the width is one column.
                    areasStyle.setRange(Collections.singletonList(new CellArea(startRow > schemeRowIndex ? startRow : schemeRowIndex + 1, col, rows, 1)));
                    areasStyles.add(areasStyle);
                }

            }
        }
        // All column styles are sent to the container in one call.
        spreadContainer.setCellStyle(areasStyles);

    }
    /**
     * Returns a map from metric number to decimal count, parsed from the "metricdisplay" string
     * inside the config JSON, which is itself JSON; null when either one is empty.
     */
    private static Map<String, Integer> getMetricDisplay(String configJson) {
        if (StringUtils.isNotEmpty(configJson)) {
            Map configMap = SerializationUtils.fromJsonString(configJson, Map.class);
            String metricDisplayStr = (String)configMap.get("metricdisplay");
            if(StringUtils.isNotEmpty(metricDisplayStr)){
               return SerializationUtils.fromJsonString(metricDisplayStr, Map.class);
            }
        }
        return null;
    }
    public static void hideEmptyRows(IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer){
        if (spreadManager == null || spreadManager.getEbook()== null || spreadContainer == null) {
            return;
        }
        List<Integer> emptyRows = new LinkedList<>();
        List<Integer> dataRows = new LinkedList<>();
        List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
        if (rowCellDimMembers != null) {
            // Goes from valueRowStart up to valueRowEnd, excluding the end, and also stops at the
            // size of the row member list because each row number indexes straight into it.
            for (int row = spreadManager.getValueRowStart(), valueRowEnd = spreadManager.getValueRowEnd(); row < valueRowEnd && row < rowCellDimMembers.size(); row++) {
                // A row counts as data only when its row dimension member has been refreshed;
                // every other row in range is hidden.
                boolean isRefreshedWithRow = rowCellDimMembers.get(row).isRefreshed();
                if (isRefreshedWithRow) {
                    dataRows.add(row);
                } else {
                    emptyRows.add(row);
                }
            }
        }
        // Hiding and showing are done as two batches, so a row hidden earlier becomes visible
        // again once it is refreshed.
        if(emptyRows.size() > 0) {
            spreadContainer.setRowsVisible(emptyRows, false);
        }
        if(dataRows.size() > 0){
            spreadContainer.setRowsVisible(dataRows, true);
        }
    }

    public static void showEmptyRows(IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer){
        if (spreadManager == null || spreadContainer == null) {
            return ;
        }
        List<Integer> rows = new LinkedList<>();
        // Uses the same exclusive end but has no cap from the row member list, so every value row
        // is made visible.
        for (int row = spreadManager.getValueRowStart(),  valueRowEnd = spreadManager.getValueRowEnd(); row < valueRowEnd; row++) {
            rows.add(row);
        }

        spreadContainer.setRowsVisible(rows, true);
    }

}
