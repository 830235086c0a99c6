package kd.epm.eb.spread.command.rangedefined;

import java.util.Iterator;

public class CellArea implements Iterable {

    public CellArea() {
        // GAP: body to write
    }

    public CellArea(int data_row_start, int data_col_start, int value, int value2) {
        // GAP: body to write
    }

    public CellArea(Integer value, Integer value2, int value3, int value4) {
        // GAP: body to write
    }

    public CellArea(Integer rowcol, int valueAreaColStart, int value, int realMaxCols) {
        // GAP: body to write
    }

    public CellArea(int valueAreaRowStart, Integer rowcol, int realMaxRows, int value) {
        // GAP: body to write
    }

    public CellArea(Object r, Object c, Object rc, Object cc) {
        // GAP: body to write
    }

    public Iterator iterator() {
        // GAP: body to write
        return null;
    }

    public int getR() {
        // GAP: body to write
        return 0;
    }

    public int getC() {
        // GAP: body to write
        return 0;
    }

    public int getRc() {
        // GAP: body to write
        return 0;
    }

    public int getCc() {
        // GAP: body to write
        return 0;
    }

    public CellArea(String value) {
        // GAP: body to write
    }
}
