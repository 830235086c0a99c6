/*
 * Buffers OLAP cell writes for one cube and sends them in batches through
 * OlapServiceHelper.saveData. open fixes the cube, the save command, the dimension order and the
 * measure. add resolves each cell's member codes from a BgData, puts the value into the current
 * CellSet, and flushes automatically at 10000 cells. flush writes whatever is left and starts a
 * fresh CellSet with the same layout. After close, add throws IllegalStateException and flush does
 * nothing until open is called again.
 */
package kd.epm.eb.business.servicehelper;

import java.util.List;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

/**
 * OLAP 分批保存：add 累积单元格，达到批量大小或调用 flush 时写入多维数据库。
 * 用法：open -> add... -> flush -> close（close 放在 finally 中）。
 */
public class EbBatchSave {

    /**
     * 每批写入的单元格数
     */
    private static final int BATCH_SIZE = 10000;

    private String cubeNumber;

    private SaveCommandInfo saveCommandInfo;

    private String[] dimensions;

    private String measure;

    private CellSet cellSet;

    /**
     * 打开批量保存
     *
     * @param cubeNumber      多维数据库编码
     * @param saveCommandInfo 保存命令（维度、度量、是否增量）
     */
    public void open(String cubeNumber, SaveCommandInfo saveCommandInfo) {
        this.cubeNumber = cubeNumber;
        this.saveCommandInfo = saveCommandInfo;
        this.dimensions = saveCommandInfo.getDimensions().toArray(new String[0]);
        List<String> measures = saveCommandInfo.getMeasures();
        // Only the first measure is written; if there are no measures, measure stays null and is
        // passed as null to CellSet.set.
        this.measure = measures.isEmpty() ? null : measures.get(0);
        this.cellSet = new CellSet(this.dimensions, measures.toArray(new String[0]));
    }

    /**
     * 按 bgData 的值添加一个单元格
     */
    public void add(List<String> dimesnionNums, BgData bgData) {
        add(dimesnionNums, bgData, bgData.getValue());
    }

    /**
     * 添加一个单元格，成员取自 bgData，值为 value（null 表示清空该单元格）
     *
     * @param dimesnionNums 维度编码；未打开保存命令维度时按此顺序取成员
     */
    public void add(List<String> dimesnionNums, BgData bgData, Object value) {
        if (cellSet == null) {
            throw new IllegalStateException("EbBatchSave is not opened.");
        }
        // The save command's dimensions take precedence. The caller's list is used only when the
        // command defines none, and its order then decides the order of member codes taken from
        // bgData.
        String[] dims = dimensions.length > 0 ? dimensions : dimesnionNums.toArray(new String[0]);
        String[] rowKeys = bgData.getMembers(dims);
        cellSet.set(rowKeys, measure, value);
        // Checked after each insert, so a batch is written as soon as it reaches 10000 cells; for
        // example, 25000 distinct cells trigger two writes here and leave 5000 for the final
        // flush.
        if (cellSet.getCount() >= BATCH_SIZE) {
            flush();
        }
    }

    /**
     * 写入已累积的单元格
     */
    public void flush() {
        if (cellSet == null || cellSet.getCount() == 0) {
            return;
        }
        OlapServiceHelper.saveData(saveCommandInfo, cellSet, cubeNumber);
        // A new CellSet with the same dimensions and measures replaces the written one, so the
        // next batch starts empty instead of resending cells already saved.
        cellSet = new CellSet(cellSet.getDimensions(), cellSet.getMeasures());
    }

    /**
     * 关闭批量保存，未 flush 的单元格被丢弃
     */
    public void close() {
        // Dropping the CellSet makes later add calls throw IllegalStateException and makes flush
        // return without writing.
        cellSet = null;
        saveCommandInfo = null;
        dimensions = null;
        measure = null;
        cubeNumber = null;
    }
}
