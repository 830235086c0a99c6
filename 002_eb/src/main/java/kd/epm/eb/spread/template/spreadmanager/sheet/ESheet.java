/*
 * Stores a sheet as a table of ECell rows kept by AbstractESheet and writes it as spreadsheet
 * JSON. getECell widens realMaxRows and realMaxCols to cover every cell asked for, and
 * getSpreadJson uses them as the row and column counts, falling back to the defaults while they
 * are 0. The isStyleCell flag decides whether createECell makes plain ECell or StyleCell
 * instances. Cells handed out by getECellNotAdd and packageIntoECells are restamped with their
 * table position, because a cell's coordinates are not serialized.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 一般sheet表包括多行多列,每个子元素为普通的{@link ECell },
 * 但某些情况下为了快速插入模型的维度信息,也可为{@link StyleCell}.
 *
 */
public class ESheet extends AbstractESheet {

    //并发问题: 将maxRows和maxRols设置为volatile
    private volatile int realMaxRows = 0;    //cell实际最大行
    /**
     * Both hold counts, one past the highest row or column index read through getECell, so 0 means
     * none yet.
     */
    private volatile int realMaxCols = 0;    //cell实际最大列

    /**
     * The value-area and dimension start positions here and below stay -1 until a setter runs;
     * this class only stores and returns them.
     */
    private int valueAreaRowStart = -1;
    private int valueAreaColStart = -1;

    private boolean isdatachanged = false;

    
    // StyleCell 保存模型的维度/成员信息
    private boolean isStyleCell;

    private int dimRowStart = -1;

    private int dimColStart = -1;

    public ESheet() {
    }

    public ESheet(String sheetName) {
        super.setSheetName(sheetName);
    }

    public ESheet(String sheetName, int rows, int cols) {
        super(rows, cols);
        setSheetName(sheetName);
    }

    //TODO 临时代码
    @Override
    public ECell getECell(int row, int col) {
        // Passes counts, not indices: getECell(4, 2) raises realMaxRows to at least 5 and
        // realMaxCols to at least 3 before the superclass lookup.
        ensureRealMaxRowCol(row + 1, col + 1);
        return super.getECell(row,col);
    }
    
    @Override
    public ECell createECell(boolean isCreated){
        if (isStyleCell) {
            // isCreated false yields null for either cell type.
            return isCreated ? new StyleCell() : null;
        } else {
            return isCreated ? new ECell() : null;
        }
    }

    /**
     * 只取不添加. 用于不改变单元格获取原始内容.
     *
     * @param row
     * @param col
     * @return
     */
    @Override
    public ECell getECellNotAdd(int row, int col) {
        // Returns null for any position outside the table or a missing row, without growing the
        // table or the real maxima.
        if (row < 0 || col < 0) return null;
        if (row >= super.getTable().size()) return null;
        List<ECell> cols = super.getTable().get(row);
        if (cols == null) return null;
        if (col >= cols.size()) return null;
        ECell cell = cols.get(col);
        if (null != cell){
            // Stamps the position the cell was found at, so getRow, getCol and getExcelAxis match
            // the table.
            cell.setRowAndCol(row,col);
        }
        return cell;
    }


    @Override
    public void getSpreadJson(JsonGenerator jsonSS) throws IOException {

        jsonSS.writeObjectFieldStart(getSheetName());
        jsonSS.writeStringField("name", getSheetName());      //sheet名称
        // Uses the real extent once any getECell call has raised it, otherwise the superclass
        // defaults.
        jsonSS.writeNumberField("rowCount", realMaxRows > 0 ? realMaxRows : getDefaultMaxRow());  //sheet最大行
        jsonSS.writeNumberField("columnCount", realMaxCols > 0 ? realMaxCols : getDefaultMaxCol()); //sheet最大列

        getTableJSon(jsonSS);//单元格信息
        //sheet默认值设置
        if (null != getSheetDefaults() && !getSheetDefaults().isEmpty()) {
            jsonSS.writeObjectFieldStart("defaults");
            for (Map.Entry<String, Object> entry : getSheetDefaults().entrySet()) {
                // Only String defaults are written; other value types are skipped, so a map
                // holding none yields an empty defaults object.
                if (entry.getValue() instanceof String){
                    jsonSS.writeStringField(entry.getKey(), (String) entry.getValue());
                }
            }
            jsonSS.writeEndObject();//默认值结束
        }
        // The sheet is marked protected, with every listed resize, insert, delete and filter
        // option allowed.
        jsonSS.writeBooleanField("isProtected", true);
        jsonSS.writeObjectFieldStart("protectionOptions");
        jsonSS.writeBooleanField("allowResizeRows", true);
        jsonSS.writeBooleanField("allowResizeColumns", true);
        jsonSS.writeBooleanField("allowInsertRows", true);
        jsonSS.writeBooleanField("allowInsertColumns", true);
        jsonSS.writeBooleanField("allowDeleteRows", true);
        jsonSS.writeBooleanField("allowDeleteColumns", true);
        jsonSS.writeBooleanField("allowFilter", true);
        jsonSS.writeEndObject();
        // The previous writeEndObject closes protectionOptions; this one closes the sheet object
        // opened at the start.
        jsonSS.writeEndObject(); //sheet对象结束

    }

    @Override
    public int getRealMaxRows() {
        return realMaxRows;
    }

    @Override
    public int getRealMaxCols() {
        return realMaxCols;
    }

    @Override
    public int getValueAreaRowStart() {
        return valueAreaRowStart;
    }

    @Override
    public void setValueAreaRowStart(int valueAreaRowStart) {
        this.valueAreaRowStart = valueAreaRowStart;
    }

    @Override
    public int getValueAreaColStart() {
        return valueAreaColStart;
    }

    @Override
    public void setValueAreaColStart(int valueAreaColStart) {
        this.valueAreaColStart = valueAreaColStart;
    }

    @Override
    public int getDimRowStart() {
        return dimRowStart;
    }

    @Override
    public void setDimRowStart(int dimRowStart) {
        this.dimRowStart = dimRowStart;
    }

    @Override
    public int getDimColStart() {
        return dimColStart;
    }

    @Override
    public void setDimColStart(int dimColStart) {
        this.dimColStart = dimColStart;
    }

    private void ensureRealMaxRowCol(Integer row, Integer col) {
        // Only grows the maxima; a null argument leaves that dimension unchanged.
        if (row != null && row > realMaxRows) {
            realMaxRows = row;
        }
        if (col != null && col > realMaxCols) {
            realMaxCols = col;
        }
    }

    @Override
    public List<ECell> packageIntoECells() {
        List<ECell> ECells = new ArrayList<>();

        int r = -1;
        for (List<ECell> row : super.getTable()) {
            r++;
            int c = -1;
            for (ECell ECell : row) {
                c++;
                // Walks the table row by row, keeping only non-null cells with a non-null value,
                // so cells holding just a formula or user objects are left out.
                if (ECell != null && ECell.getValue() != null) {
                    ECell.setRowAndCol(r,c);
                    ECells.add(ECell);
                }
            }
        }

        return ECells;
    }

    @Override
    public boolean isIsdatachanged() {
        return isdatachanged;
    }

    @Override
    public void setIsdatachanged(boolean isdatachanged) {
        this.isdatachanged = isdatachanged;
    }

    @Override
    public void setStyleCell(boolean styleCell) {
        isStyleCell = styleCell;
    }

    @Override
    public boolean isStyleCell() {
        return isStyleCell;
    }

    @Override
    public String getEmptySheetJson() {

        StringBuilder json = new StringBuilder();
        // Returns a "name": {...} member for an enclosing object, with fixed counts 1000 and 52
        // written as quoted strings, unlike the numbers getSpreadJson writes.
        json.append("\"").append(getSheetName()).append("\":{");
        json.append("\"name\":\"").append(getSheetName()).append("\",");
        json.append("\"rowCount\":\"").append(1000).append("\",");
        json.append("\"columnCount\":\"").append(52).append("\",");
        json.append(getEmptyTableJson());
        json.append("}");
        return json.toString();
    }

    //默认一个空的table信息
    public String getEmptyTableJson() {

        StringBuilder json = new StringBuilder();
        // Produces "data": {"dataTable": {}}, a table with no cells.
        json.append("\"data\": {").append("\"dataTable\": {");
        json.append("}}");
        return json.toString();
    }

}
