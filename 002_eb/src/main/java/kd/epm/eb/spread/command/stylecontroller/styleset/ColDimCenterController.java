/*
 * Centers the dimension header areas of sheet 0. Every cell in the column-dimension band (rows
 * from the dimension start row up to the value area, columns from the dimension start column to
 * the last column) is centered horizontally. Every cell in the row-dimension band (rows from the
 * dimension start row to the last row, columns up to the value area) is centered vertically. The
 * corner where the two bands overlap gets both alignments.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset;

import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.command.style.VerticalAlignEnum;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/**
 * 列维度区域水平居中，行维度区域垂直居中
 */
public class ColDimCenterController implements ISpreadStyleControl {

    @Override
    public void control(SpreadStyleControlContext styleControlContext) {
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        int maxcol = ebSpreadManager.getEbook().getSheet(0).getRealMaxCols(),
                maxrow = ebSpreadManager.getEbook().getSheet(0).getRealMaxRows(),
                startcol = ebSpreadManager.getEbook().getSheet(0).getValueAreaColStart(),
                startrow = ebSpreadManager.getEbook().getSheet(0).getValueAreaRowStart(),
                dimStartcol = ebSpreadManager.getEbook().getSheet(0).getDimColStart(),
                dimStartrow = ebSpreadManager.getEbook().getSheet(0).getDimRowStart();
        // All upper bounds are exclusive: rows stop before the value-area start row, and columns
        // stop before the real column count.
        for(int row = dimStartrow;row < startrow;row++){
            for(int col = dimStartcol;col < maxcol;col++){
                // The cast needs each cell from getECell to be a StyleCell; any other type throws
                // ClassCastException.
                StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
                styleCell.sethAlign(HorizontalAlignEnum.Center.getIndex());
            }
        }
        for(int row = dimStartrow;row < maxrow;row++){
            for(int col = dimStartcol;col < startcol;col++){
                StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
                styleCell.setvAlign(VerticalAlignEnum.Center.getIndex());
            }
        }
    }
}
