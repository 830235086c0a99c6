package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

import kd.epm.eb.common.utils.RangeModel;

/**
 * A rectangular cell area sent to the client: start row r, start column c (zero-based), row count
 * rc and column count cc.
 */
public class CellArea implements Serializable {

    private static final long serialVersionUID = 1L;

    private int r;
    private int c;
    private int rc;
    private int cc;

    public CellArea(int r, int c, int rc, int cc) {
        this.r = r;
        this.c = c;
        this.rc = rc;
        this.cc = cc;
    }

    /**
     * From an area text such as "B2:D5" or a single cell "B2".
     */
    public CellArea(String rect) {
        RangeModel range = new RangeModel(rect);
        this.r = range.getY_start();
        this.c = range.getX_start();
        this.rc = range.getY_end() - range.getY_start() + 1;
        this.cc = range.getX_end() - range.getX_start() + 1;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public int getRc() {
        return rc;
    }

    public int getCc() {
        return cc;
    }

    @Override
    public String toString() {
        return "r:" + r + " c:" + c + " rc:" + rc + " cc:" + cc;
    }
}
