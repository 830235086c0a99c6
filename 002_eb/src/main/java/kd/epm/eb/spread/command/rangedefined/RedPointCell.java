/*
 * Records one sheet cell, copying its row and column from a domain Cell, with st taken from mark
 * and a pos list built from the two position flags. left_top adds 0 and right_buttom adds 2, in
 * that order. pos therefore holds zero, one or two entries, for example [0, 2] when both flags are
 * true.
 */
package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.ebSpread.domain.Cell;

public class RedPointCell implements Serializable {
    private int r;
    private int c;
    private boolean st;
    /**
     * There is no setter. Changes after construction can only go through the list returned by
     * getPos.
     */
    private List<Integer> pos = new ArrayList<>();

    public RedPointCell(Cell cell, boolean mark, boolean left_top, boolean right_buttom) {
        this.r = cell.getRow();
        this.c = cell.getCol();
        this.st = mark;
        if (left_top) {
            pos.add(0);
        }
        if (right_buttom) {
            pos.add(2);
        }
    }

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public boolean isSt() {
        return st;
    }

    public List<Integer> getPos() {
        return pos;
    }
}
