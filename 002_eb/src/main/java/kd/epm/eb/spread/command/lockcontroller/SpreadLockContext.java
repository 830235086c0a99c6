/*
 * Locks cells of the first sheet of the spread manager's Ebook. It writes the lock and colours
 * straight into each StyleCell and records every locked position in lockCells as row index to
 * column set. It can also produce AreasStyle range descriptions through getAreaStyle, which
 * registers each style in areasStyles. Lock positions can also be fed in from outside, either by
 * replacing the map or by merging row/column pairs. The remaining fields are only stored for use
 * by other code.
 */
package kd.epm.eb.spread.command.lockcontroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

import org.apache.commons.collections4.CollectionUtils;

public class SpreadLockContext {
    private  boolean stopcommand=false;

    private  IEbSpreadManager ebSpreadManager;
    private  ITemplateModel templateModel;

    private  List<AreasStyle> areasStyles = new ArrayList<>();


    private Map<String, Object> params = new HashMap<>(16);

    private Long processId;

    private String processType;


    /**
     * Row index to set of locked column indexes, using the same sheet indexes that lockAllData
     * visits. A row appears only once it has at least one column.
     */
    private Map<Integer, Set<Integer>> lockCells = new HashMap<>(16);

    private boolean isImportData = false;

    public boolean isImportData() {
        return isImportData;
    }

    public void setImportData(boolean importData) {
        isImportData = importData;
    }

    public Map<Integer, Set<Integer>> getLockCells() {
        return lockCells;
    }

    /**
     * Replaces the whole map rather than merging, and returns this so calls can be chained.
     */
    public SpreadLockContext setLockCells(Map<Integer, Set<Integer>> lockCells) {
        this.lockCells = lockCells;
        return this;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public SpreadLockContext(
                               IEbSpreadManager ebSpreadManager, ITemplateModel templateModel) {
       this.ebSpreadManager=ebSpreadManager;
        this.templateModel=templateModel;
    }

    public boolean isStopcommand() {
        return stopcommand;
    }

    public void setStopcommand(boolean stopcommand) {
        this.stopcommand = stopcommand;
    }

    public IEbSpreadManager getEbSpreadManager() {
        return ebSpreadManager;
    }

    public void setEbSpreadManager(IEbSpreadManager ebSpreadManager) {
        this.ebSpreadManager = ebSpreadManager;
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    public List<AreasStyle> getAreasStyles() {
        return areasStyles;
    }


    /**
     * Walks sheet 0 from the value area start up to, but excluding, the real max row and column.
     * Each cell is locked, gets the colours and is recorded in lockCells. A null backColor becomes
     * #FFF8E1, and the fore colour is left untouched when foreColor is null.
     */
    public void lockAllData(String foreColor,String backColor) {
        if(backColor==null){
            backColor = "#FFF8E1";
        }
        ISheet sheet = getEbSpreadManager().getEbook().getSheet(0);
        for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
            for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                // Assumes every cell in the value area is a StyleCell; the cast fails otherwise.
                StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
                styleCell.setLocked(true);
                if(foreColor!=null){
                    styleCell.setForeColor(foreColor);
                }
                styleCell.setBackColor(backColor);
                // The set is created lazily for each row, so repeated calls only add columns that
                // are not there yet.
                Set<Integer> cols = getLockCells().computeIfAbsent(row, t -> new HashSet<>(16));
                cols.add(col);
            }
        }
    }

    /**
     * Same rules as FixSpreadLockContext.getAreaStyle: the default background is #FFF8E1, the fore
     * colour is set only if non-null, and the style is registered in areasStyles with an empty
     * range list.
     */
    public AreasStyle getAreaStyle(String foreColor,String backColor) {
        if(backColor==null){
            backColor = "#FFF8E1";
        }
        AreasStyle areasStyle = new AreasStyle();
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setBkc(backColor);
        if(foreColor!=null){
            cellStyleInfo.setFrc(foreColor);
        }
        cellStyleInfo.setL(true);
        areasStyle.setStyle(cellStyleInfo);
        areasStyle.setRange(new ArrayList<>());
        areasStyles.add(areasStyle);
        return areasStyle;
    }




    /**
     * Merges [row, col] pairs into the existing lockCells map and never removes anything. A null
     * or empty list is a no-op.
     */
    public void setLockCells(List<Integer[]> lockIndex) {
         if(CollectionUtils.isEmpty(lockIndex)){
             return;
         }
             for(Integer[] index:lockIndex){
                 // Entries that are null or do not hold exactly two elements are skipped silently.
                 if(index==null||index.length!=2){
                     continue;
                 }
                 Integer rowIndex = index[0];
                 Integer colIndex = index[1];
                 Set<Integer> colIndexs = this.lockCells.computeIfAbsent(rowIndex, t->new HashSet<>(16));
                 colIndexs.add(colIndex);
             }
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * Locks and records the same cells as the coloured overload, but leaves the cell colours
     * unchanged.
     */
    public void lockAllData() {
        ISheet sheet = getEbSpreadManager().getEbook().getSheet(0);
        for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
            for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
                styleCell.setLocked(true);
                Set<Integer> cols = getLockCells().computeIfAbsent(row, t -> new HashSet<>(16));
                cols.add(col);
            }
        }
    }
}
