/*
 * Builds lock styling for the value areas of each MultiAreaManager of the spread manager. The
 * locking methods do not touch cells. Each one describes locked regions as CellArea ranges grouped
 * under an AreasStyle. Each AreasStyle comes from a getAreaStyle overload, which appends it to
 * areasStyles when it is created. A manager flagged isUserStyle gets a style with no colours. Any
 * other manager gets the given colours, or the defaults where they are missing. All row and column
 * arguments are offsets from the value area's data start, not absolute sheet positions.
 */
package kd.epm.eb.spread.command.lockcontroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class FixSpreadLockContext {
    private boolean stopcommand = false;
    private IEbSpreadManager ebSpreadManager;
    private ITemplateModel templateModel;
    /**
     * Every style created by getAreaStyle lands here, and callers read the accumulated list
     * through getAreasStyles.
     */
    private List<AreasStyle> areasStyles = new ArrayList<>();



    /**
     * Free-form key/value bag with no internal reader here; setParams replaces the whole map.
     */
    private Map<String, Object> params = new HashMap<>(16);

    private Long processId;

    private String processType;

    private boolean isImportData = false;

    public boolean isImportData() {
        return isImportData;
    }

    public void setImportData(boolean importData) {
        isImportData = importData;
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

    public FixSpreadLockContext(
            IEbSpreadManager ebSpreadManager, ITemplateModel templateModel) {
        this.ebSpreadManager = ebSpreadManager;
        this.templateModel = templateModel;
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
     * Adds one rectangle per manager that runs from its data start to the area's end, all under a
     * single shared AreasStyle.
     */
    public void lockAllData(String foreColor,String backColor) {
        MultiAreaManager.ValueArea valueAreaPoint;
        CellArea cellArea;
        AreasStyle areasStyle=null;

        for (MultiAreaManager multiAreaManager : this.ebSpreadManager.getMultiAreaManager()) {
            valueAreaPoint = multiAreaManager.getValueAreaStart();
            // Inclusive span, so a data row start of 3 and a y_end of 10 give 10 - 3 + 1 = 8 rows.
            // The column count is worked out the same way from x_end.
            int rows = multiAreaManager.getAreaRange().getY_end() - valueAreaPoint.getData_row_start() + 1;
            int cols = multiAreaManager.getAreaRange().getX_end() - valueAreaPoint.getData_col_start() + 1;
            cellArea = new CellArea(valueAreaPoint.getData_row_start(),valueAreaPoint.getData_col_start(), rows, cols);
            // Only the first manager's isUserStyle chooses the style; later managers reuse it
            // whatever their own flag is.
            if(areasStyle==null){
                if(multiAreaManager.isUserStyle()){
                    areasStyle = getAreaStyle();
                }else{
                    areasStyle = getAreaStyle(foreColor,backColor);
                }

            }
            areasStyle.getRange().add(cellArea);
        }
      // Stays null when there are no managers, and then nothing is added.
      if(areasStyle!=null){
           areasStyles.add(areasStyle);
      }


    }

    /**
     * Same as the two-colour overload, but a non-user-style area gets no fore colour and a
     * background of #E6E8EE.
     */
    public void lockAllData() {
        MultiAreaManager.ValueArea valueAreaPoint;
        CellArea cellArea;
        AreasStyle areasStyle=null;

        for (MultiAreaManager multiAreaManager : this.ebSpreadManager.getMultiAreaManager()) {
            valueAreaPoint = multiAreaManager.getValueAreaStart();
            int rows = multiAreaManager.getAreaRange().getY_end() - valueAreaPoint.getData_row_start() + 1;
            int cols = multiAreaManager.getAreaRange().getX_end() - valueAreaPoint.getData_col_start() + 1;
            cellArea = new CellArea(valueAreaPoint.getData_row_start(),valueAreaPoint.getData_col_start(), rows, cols);
            if(areasStyle==null){
                if(multiAreaManager.isUserStyle()){
                    areasStyle = getAreaStyle();
                }else{
                    areasStyle = getAreaStyle(null,"#E6E8EE");
                }

            }
            areasStyle.getRange().add(cellArea);
        }
        if(areasStyle!=null){
            areasStyles.add(areasStyle);
        }

    }


    /**
     * Locks one whole row or column of a single manager's value area under a new AreasStyle. With
     * isrow set, rowcol offsets the row and the range is 1 row by the full width. Otherwise it
     * offsets the column and the range is the full height by 1 column. For example, a data row
     * start of 3 and rowcol 2 lock sheet row 5.
     */
    public void lockRowCol(String foreColor,String backColor,int rowcol,MultiAreaManager multiAreaManager,boolean isrow){
        CellArea cellArea;
        AreasStyle areasStyle;


        if(multiAreaManager.isUserStyle()){
            areasStyle = getAreaStyle();
        }else{
            areasStyle = getAreaStyle(foreColor,backColor);
        }
        MultiAreaManager.ValueArea valueAreaPoint = multiAreaManager.getValueAreaStart();



            // Both spans are computed, but only the one matching isrow is used, as the length of
            // the locked line.
            int rows = multiAreaManager.getAreaRange().getY_end() - valueAreaPoint.getData_row_start() + 1;
            int cols = multiAreaManager.getAreaRange().getX_end() - valueAreaPoint.getData_col_start() + 1;
            if(isrow){
                cellArea = new CellArea(valueAreaPoint.getData_row_start()+rowcol, valueAreaPoint.getData_col_start(), 1, cols);
            }else{
                cellArea = new CellArea(valueAreaPoint.getData_row_start(), valueAreaPoint.getData_col_start()+rowcol, rows, 1);
            }

            areasStyle.getRange().add(cellArea);

    }

    /**
     * Locks cells one by one as 1x1 ranges, all under a single new AreasStyle. Each value in locks
     * is a row offset (isrow) or a column offset, and it locks every cell along that line.
     * lockRowCols maps such an offset to the chosen cross offsets, so only those cells are locked.
     * Either collection may be null and is then skipped.
     */
    public void lockRowCol(String foreColor,String backColor, MultiAreaManager multiAreaManager, boolean isrow, Set<Integer> locks, Map<Integer, Set<Integer>> lockRowCols){
        CellArea cellArea;
        AreasStyle areasStyle;


        if(multiAreaManager.isUserStyle()){
            areasStyle = getAreaStyle();
        }else{
            areasStyle = getAreaStyle(foreColor,backColor);
        }
        MultiAreaManager.ValueArea valueAreaPoint = multiAreaManager.getValueAreaStart();

        int rows = multiAreaManager.getAreaRange().getY_end() - valueAreaPoint.getData_row_start() + 1;
        int cols = multiAreaManager.getAreaRange().getX_end() - valueAreaPoint.getData_col_start() + 1;

        // A locked row runs across all columns, and a locked column runs down all rows.
        int size;
        if(isrow){
            size = cols;
        }else{
            size = rows;
        }

        if(locks!=null){
            for(Integer lock:locks){
                for(int i=0;i<size;i++){
                    // With isrow, data start (3, 2) and lock 1, the cells go from (4, 2) to (4, 2
                    // + cols - 1).
                    cellArea = new CellArea(valueAreaPoint.getData_row_start()+(isrow?lock:i), valueAreaPoint.getData_col_start()+(isrow?i:lock), 1, 1);
                    areasStyle.getRange().add(cellArea);
                }
            }
        }

        // Here the key is the line offset and the set holds the cross offsets. For example, isrow
        // with {0: {1, 4}} locks the cells at data row start and data col start + 1 and + 4.
        if(lockRowCols!=null){
            for(Map.Entry<Integer,Set<Integer>> entry:lockRowCols.entrySet()){
                Integer lock = entry.getKey();
                Set<Integer> set = entry.getValue();
                for(Integer i:set){
                    cellArea = new CellArea(valueAreaPoint.getData_row_start()+(isrow?lock:i), valueAreaPoint.getData_col_start()+(isrow?i:lock), 1, 1);
                    areasStyle.getRange().add(cellArea);
                }
            }
        }


    }

    /**
     * Locks a single cell, with row and col as offsets from the manager's data start, under a new
     * AreasStyle.
     */
    public void lockRowCol(String foreColor,String backColor, int row,int col, MultiAreaManager multiAreaManager) {
        CellArea  cellArea;
        AreasStyle areasStyle;

        if(multiAreaManager.isUserStyle()){
            areasStyle = getAreaStyle();
        }else{
            areasStyle = getAreaStyle(foreColor,backColor);
        }
        MultiAreaManager.ValueArea valueAreaPoint = multiAreaManager.getValueAreaStart();

        cellArea = new CellArea(valueAreaPoint.getData_row_start()+row,
                 valueAreaPoint.getData_col_start()+col, 1, 1);
        areasStyle.getRange().add(cellArea);
    }





    /**
     * A null backColor falls back to #FFF8E1, and foreColor is applied only when it is non-null.
     * The style is registered in areasStyles with an empty range list before it is returned.
     * Callers must therefore fill its range and must not add it to areasStyles again.
     */
    public AreasStyle getAreaStyle(String foreColor, String backColor) {
        if (backColor == null) {
            backColor = "#FFF8E1";
        }
        AreasStyle areasStyle = new AreasStyle();
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setBkc(backColor);
        if (foreColor != null) {
            cellStyleInfo.setFrc(foreColor);
        }
        cellStyleInfo.setL(true);
        areasStyle.setStyle(cellStyleInfo);
        areasStyle.setRange(new ArrayList<>());
        areasStyles.add(areasStyle);
        return areasStyle;
    }


    /**
     * The colourless variant used for user-styled areas, which sets only the L flag and registers
     * itself with an empty range list.
     */
    public AreasStyle getAreaStyle() {
        AreasStyle areasStyle = new AreasStyle();
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setL(true);
        areasStyle.setStyle(cellStyleInfo);
        areasStyle.setRange(new ArrayList<>());
        areasStyles.add(areasStyle);
        return areasStyle;
    }


    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
