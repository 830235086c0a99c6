package kd.epm.eb.spread.template.spreadmanager.sheet;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * sheet表接口类
 *
 */
public interface ISheet extends Serializable{

    /**
     * 添加一行
     */
    void addRow();

    /**
     * 添加rowCount行
     *
     * @param rowCount 要添加的行数
     */
    void addRows(int rowCount);

    /**
     * rows行，cols列
     */
    void addRange(int rows, int cols);
    /**
     * 根据行标和列标获取一个Eleft值 缺省返回null
     *
     * @param row 行标
     * @param col 列标
     * @return 得到的Eleft
     */
    ECell getECell(int row, int col);

    /**
     * 根据行标和列标设置一个Eleft
     *
     * @param row 行标
     * @param col 列标
     * @param aEleft 要设置到指定单元格的Eleft值
     */
    void setECell(int row, int col, ECell aEleft);

    /**
     * 插入一行数据
     *
     * @param row 要插入行之前已经插入的行数
     */
    void insertRow(int row);

    /**
     * 插入一行数据
     *
     * @param row 要插入行之前已经插入的行数
     */
    void insertRow(int row, boolean below);


    /**
     * 插入一片数据
     *
     * @param row 行标
     * @param rowCount 行数
     * @param col 列标
     * @param colCount 列数
     */
    void insertRangeRows(int row, int rowCount, int col, int colCount);

    /**
     * Removes a block of rowCount rows by colCount columns starting at row, col.
     */
    void delRangeRows(int row, int rowCount, int col, int colCount);

    /**
     * Column-first counterpart of delRangeRows: colCount columns by rowCount rows starting at col,
     * row.
     */
    void delRangeCols(int col, int colCount, int row, int rowCount);

    /**
     * Column-first counterpart of insertRangeRows: colCount columns by rowCount rows inserted at
     * col, row.
     */
    void insertRangeCols(int col, int colCount, int row, int rowCount);

    /**
     * 删除一行
     *
     * @param row 要删除的行下标
     */
    void delRow(int row);

    /**
     * 删除一列
     *
     * @param col 列标
     */
    void delColumn(int col);

    /**
     * 根据行标取得一行
     *
     * @param row 行标
     * @return 一行
     */
    List<ECell> getRow(int row);

    /**
     * 根据列标取得一列
     *
     * @param col 列标
     * @return 一列
     */
    List<ECell> getCol(int col);

    /**
     * 遍历所有eleft
     * @param consumer
     */
    void iteratorECells(Consumer<ECell> consumer);

    /**
     * 依据Predicate结果的"真假"情况,执行不同事件流转
     * @param predicate
     */
    void iteratorECellsByPredicateBreak(Predicate<ECell> predicate);

    /**
     * 遍历某些行的单元格
     *
     * @param rowStart 开始行
     * @param rowEnd 结束行
     * @param consumer
     */
    void iteratorRowRangeECells(int rowStart, int rowEnd, Consumer<ECell> consumer);

    /**
     * 遍历某些列的单元格
     *
     * @param colStart 开始列
     * @param colEnd 结束列
     * @param consumer
     */
    void iteratorColRangeECells(int colStart, int colEnd, Consumer<ECell> consumer);

    /**
     * 遍历某个范围的单元格
     *
     * @param rowStart 开始行
     * @param rowEnd 结束行
     * @param colStart 开始列
     * @param colEnd 结束列
     * @param consumer
     */
    void iteratorRangeECells(int rowStart, int rowEnd, int colStart, int colEnd, Consumer<ECell> consumer);

    /**
     * 遍历某个范围的单元格
     *
     * @param rowStart 开始行
     * @param rowEnd 结束行
     * @param colStart 开始列
     * @param colEnd 结束列
     * @param includeEnd 是否包含结束行和列
     * @param consumer
     */
    void iteratorRangeECells(int rowStart, int rowEnd, int colStart, int colEnd, boolean includeEnd, Consumer<ECell> consumer);


    /**
     * 插入一个新列
     *
     * @param col 列标
     */
    void insertColumn(int col);


    /**
     * 插入一个新列
     *
     * @param col 列标
     * @param below 是否需要加载到下面（包括样式）
     */
    void insertColumn(int col, boolean below);

    /**
     * 添加一列
     */
    void addColumn();

    /**
     * 添加columnCount列
     *
     * @param columnCount 要添加的列数
     */
    void addColumns(int columnCount);

    /**
     * 清除Table
     */
    void clear();

    /**
     * 得到表中的最大行数
     *
     * @return 最大行数
     */
    int getMaxRowCount();

    /**
     * 获取某行总共拥有域的个数
     * @param row
     * @return
     */
    int getCountOnRow(int row);

    /**
     * 得到表中的最大列数
     *
     * @return 最大列数
     */
    int getMaxColumnCount();

    /**
     * 获取此电子表的名字
     *
     * @return 电子表名字
     */
    String getSheetName();

    /**
     * 设置此电子表的名字
     *
     * @param aSheetName 要命名的电子表表名
     */
    void setSheetName(String aSheetName);

    /**
     * 只取不添加. 用于不改变单元格获取原始内容.
     * @param row
     * @param col
     * @return
     */
    ECell getECellNotAdd(int row, int col);

    /**
     * 将sheet封装成json
     * @param jsonGenerator
     */
    void getSpreadJson(JsonGenerator jsonGenerator) throws IOException;

    /**
     * 获取真实的cell最大行
     * @return
     */
    int getRealMaxRows();

    /**
     * 获取真实的cell最大列
     * @return
     */
    int getRealMaxCols();

    /**
     * 数值域的起始行
     * @return
     */
    int getValueAreaRowStart();

    /**
     * 设置数值域的起始行
     * @param valueAreaRowStart
     */
    void setValueAreaRowStart(int valueAreaRowStart);

    /**
     * 数值域的起始列
     * @return
     */
    int getValueAreaColStart();

    /**
     * 设置数值域的起始列
     * @param valueAreaColStart
     */
    void setValueAreaColStart(int valueAreaColStart);

    /**
     * 将sheet包装成一个list
     * @return
     */
    List<ECell> packageIntoECells();

    /**
     * 是否数据改变过
     * @return
     */
    boolean isIsdatachanged();

    /**
     * 设置数据是否有改变过
     * @param isdatachanged
     */
    void setIsdatachanged(boolean isdatachanged);

    /**
     * 获取底层的表格数据
     * @return
     */
    List<List<ECell>> getTable();


    /**
     * 将row行，col列单元格的所有内容清空
     * @param row
     * @param col
     */
    void setECellToNULL(int row, int col);

    /**
     * 设置指定行的单元格
     * @param rowIndex
     * @param cells
     */
    void setRow(int rowIndex, List<ECell> cells);

    /**
     * 设置是否为styleCell
     * @param styleCell
     */
    void setStyleCell(boolean styleCell);

    /**
     * 获取styleCell状态.
     * @return
     */
    boolean isStyleCell();

    /**
     * Returns a JSON fragment for a sheet with no cells, keyed by the sheet name, without
     * enclosing braces.
     */
    String getEmptySheetJson();

    /**
     * 数据域在维度起始行
     * @return
     */
    int getDimRowStart();

    /**
     * 设置数据域在维度起始行
     * @param dimRowStart
     */
    void setDimRowStart(int dimRowStart);

    /**
     * 维度的起始列
     * @return
     */
    int getDimColStart();

    /**
     * 设置维度起始列
     * @param dimColStart
     */
    void setDimColStart(int dimColStart);

    /**
     * 向sheet中添加dataNode相关的样式信息.主要是锁定,颜色等等
     * 
     * @param dataNodeStyle
     */
    void setDefaultDataNodeStyle(Map<String,Object> dataNodeStyle);

    /**
     * 设置sheet表的defaultStyle属性，存储为json
     * @param sheetDefaultStyle
     */
    void setSheetDefaults(Map<String, Object> sheetDefaultStyle);

    /**
     * 获取sheet的default
     * @return
     */
    Map<String,Object> getSheetDefaults();
}
