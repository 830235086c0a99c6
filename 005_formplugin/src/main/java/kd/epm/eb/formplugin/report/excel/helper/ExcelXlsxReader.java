/*
 * Reads one sheet XML part of an xlsx through SAX and turns it into rows of ImportCell text.
 * startElement takes the row and column from the r attributes and sets the cell's type and number
 * format from its t and s attributes. characters keeps text only inside a v element or an
 * inline-string t element. endElement turns that text into display text and hands it to addCell,
 * which stores it. Type and format are set when a c element opens and read when its v closes, and
 * curCol moves on after each stored cell, so a cell without an r attribute lands right after the
 * previous one. The caller sets the styles table and shared strings before parsing, and resets the
 * counters between sheets.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.report.excel.entity.ImportCell;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX 方式读取 xlsx 的一个页签（sheet XML），把单元格按行列放入 currentSheetTableData。
 * 读到的单元格超过 maxReadCellCount 时抛出 KDBizException。
 * 同一个实例依次读取多个页签，每个页签开始前由调用方重置 curRow、curCol 等计数。
 */
public class ExcelXlsxReader extends DefaultHandler {

    /**
     * Taken from the c element's t attribute: s is a shared-string index, inlineStr is text in an
     * is/t element, str is a formula string, b is a boolean and e is an error; no t (or any other
     * value) is read as a number.
     */
    private enum CellType { SST, INLINE_STR, STRING, BOOL, ERROR, NUMBER }

    private StylesTable stylesTable;

    private SharedStrings sst;

    /**
     * Used only for numbers whose format is a date format.
     */
    private final DataFormatter formatter = new DataFormatter();

    /** 当前读到的行（从 0 开始） */
    private int curRow = 0;

    /** 当前读到的列（从 0 开始） */
    private int curCol = 0;

    /** 是否在 inlineStr 的 t 元素中 */
    private boolean tElement = false;

    /** 当前页签已读的单元格数 */
    private int totalCellSize = 0;

    /**
     * addCell compares totalCellSize with this limit; with the default there is in effect no
     * limit.
     */
    private int maxReadCellCount = Integer.MAX_VALUE;

    private List<List<ImportCell>> currentSheetTableData = new ArrayList<>(16);

    /**
     * SAX may deliver one value's text over several characters calls, so the text is appended here
     * and read only when the element ends.
     */
    private final StringBuilder lastContents = new StringBuilder();

    private boolean inValue = false;

    private CellType cellType = CellType.NUMBER;

    /**
     * Number format of the current cell, reset for each cell; -1 and null mean no style was found,
     * and the number is then written as its plain value.
     */
    private short formatIndex = -1;

    private String formatString = null;

    public void setStylesTable(StylesTable stylesTable) {
        this.stylesTable = stylesTable;
    }

    public void setSst(SharedStrings sharedStringsTable) {
        this.sst = sharedStringsTable;
    }

    public void setCurCol(int curCol) {
        this.curCol = curCol;
    }

    public void setCurRow(int curRow) {
        this.curRow = curRow;
    }

    public void setTElement(boolean tElement) {
        this.tElement = tElement;
    }

    public void setTotalCellSize(int totalCellSize) {
        this.totalCellSize = totalCellSize;
    }

    public void setMaxReadCellCount(int maxCellCount) {
        this.maxReadCellCount = maxCellCount;
    }

    public List<List<ImportCell>> getCurrentSheetTableData() {
        return currentSheetTableData;
    }

    @Override
    public void startDocument() {
        // A fresh list for each parse, so a list fetched earlier keeps the earlier sheet's cells.
        currentSheetTableData = new ArrayList<>(16);
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        if ("row".equals(name)) {
            String r = attributes.getValue("r");
            if (r != null) {
                // The row's r attribute counts from 1, so r="5" gives curRow 4; a row without r
                // keeps the previous row number.
                curRow = Integer.parseInt(r) - 1;
            }
            // Starts at the first column so that cells without their own reference count from
            // column 0.
            curCol = 0;
        } else if ("c".equals(name)) {
            String ref = attributes.getValue("r");
            if (ref != null) {
                // The reference's x is used as the column and its y as the row.
                Point point = ExcelUtils.pos2Point(ref);
                curCol = point.x;
                curRow = point.y;
            }
            setCellType(attributes);
            // Cleared so text from the previous cell cannot leak into this one.
            lastContents.setLength(0);
        } else if ("v".equals(name)) {
            inValue = true;
            lastContents.setLength(0);
        } else if ("t".equals(name) && cellType == CellType.INLINE_STR) {
            tElement = true;
            lastContents.setLength(0);
        }
    }

    /**
     * Type and format are reset at every cell so nothing carries over from the last cell. A style
     * is looked up only for number cells that have an s attribute. When the style has no format
     * string, the built-in format for its index is used.
     */
    private void setCellType(Attributes attributes) {
        cellType = CellType.NUMBER;
        formatIndex = -1;
        formatString = null;
        String type = attributes.getValue("t");
        if ("s".equals(type)) {
            cellType = CellType.SST;
        } else if ("inlineStr".equals(type)) {
            cellType = CellType.INLINE_STR;
        } else if ("str".equals(type)) {
            cellType = CellType.STRING;
        } else if ("b".equals(type)) {
            cellType = CellType.BOOL;
        } else if ("e".equals(type)) {
            cellType = CellType.ERROR;
        }
        String styleIndex = attributes.getValue("s");
        if (cellType == CellType.NUMBER && styleIndex != null && stylesTable != null) {
            XSSFCellStyle style = stylesTable.getStyleAt(Integer.parseInt(styleIndex));
            if (style != null) {
                formatIndex = style.getDataFormat();
                formatString = style.getDataFormatString();
                if (formatString == null) {
                    formatString = BuiltinFormats.getBuiltinFormat(formatIndex);
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Whitespace and text outside v or inline t elements is dropped.
        if (inValue || tElement) {
            lastContents.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        // A cell with neither v nor t, for example one with only a style, stores nothing and does
        // not advance curCol.
        if ("v".equals(name)) {
            inValue = false;
            addCell(cellValue(lastContents.toString()));
        } else if ("t".equals(name) && tElement) {
            tElement = false;
            addCell(lastContents.toString());
        }
    }

    private String cellValue(String raw) {
        switch (cellType) {
            case SST:
                if (sst == null) {
                    return raw;
                }
                // For shared strings the raw value is an index: "3" gives the text of the fourth
                // shared entry. Without a shared-strings table, the index text itself is returned.
                return new XSSFRichTextString(sst.getItemAt(Integer.parseInt(raw.trim())).getString()).toString();
            case BOOL:
                // Only "0" is false; any other raw text gives TRUE.
                return "0".equals(raw) ? "FALSE" : "TRUE";
            case ERROR:
            case STRING:
            case INLINE_STR:
                return raw;
            default:
                try {
                    double value = Double.parseDouble(raw);
                    // a number is read as its value (2210, 37.75), a date as the text its format shows
                    return formatString != null && DateUtil.isADateFormat(formatIndex, formatString)
                            ? formatter.formatRawCellContents(value, formatIndex, formatString) : NumberToTextConverter.toText(value);
                } catch (NumberFormatException e) {
                    // Text that is not a number is kept as it came.
                    return raw;
                }
        }
    }

    /**
     * Cells are counted before they are stored, so with a limit of 100 the 101st cell throws and
     * the 100 already stored remain. Rows are filled with empty lists up to curRow, and gaps in a
     * row are filled with null-valued cells so a cell's list index equals its column. For example,
     * curCol 3 in an empty row adds null cells at 0, 1 and 2, then the value at 3. A column that
     * is already filled is replaced.
     */
    private void addCell(String value) {
        totalCellSize++;
        if (totalCellSize > maxReadCellCount) {
            throw new KDBizException(ResManager.loadResFormat("单元格数量超过%1，超出部分未读取。",
                    "ExcelXlsxReader_0", "epm-eb-formplugin", maxReadCellCount));
        }
        while (currentSheetTableData.size() <= curRow) {
            currentSheetTableData.add(new ArrayList<>(16));
        }
        List<ImportCell> rowData = currentSheetTableData.get(curRow);
        while (rowData.size() < curCol) {
            rowData.add(new ImportCell(curRow, rowData.size(), null));
        }
        ImportCell cell = new ImportCell(curRow, curCol, value);
        if (rowData.size() == curCol) {
            rowData.add(cell);
        } else {
            rowData.set(curCol, cell);
        }
        curCol++;
    }
}
