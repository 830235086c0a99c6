/*
 * Serializable holder for twelve int values: begin and end rows and columns with row and column
 * counts, a second c-prefixed begin and end set, and real move counts for rows and columns. Values
 * come from the full constructor or individual setters; with the empty constructor every field is
 * 0.
 */
package kd.epm.eb.common.dao;

import java.io.Serializable;

public class TaskPojo implements Serializable {

    /**
     * Values are stored as given; nothing checks that a begin is not after its end or that counts
     * match the spans.
     */
    private int beginRow;

    private int endRow;

    private int beginCol;

    private int endCol;

    private int rowCount;

    private int colCount;

    private int cBeginRow;

    private int cEndRow;

    private int cBeginCol;

    private int cEndCol;

    private int realMoveColCount;

    private int realMoveRowCount;

    /**
     * The last two parameters are realMoveColCount then realMoveRowCount, column first, the
     * reverse of the row-then-column order earlier in the signature.
     */
    public TaskPojo(int beginRow, int endRow, int beginCol, int endCol, int rowCount,int colCount, int cBeginRow, int cEndRow, int cBeginCol, int cEndCol, int realMoveColCount, int realMoveRowCount) {
        this.beginRow = beginRow;
        this.endRow = endRow;
        this.beginCol = beginCol;
        this.endCol = endCol;
        this.rowCount = rowCount;
        this.colCount = colCount;
        this.cBeginRow = cBeginRow;
        this.cEndRow = cEndRow;
        this.cBeginCol = cBeginCol;
        this.cEndCol = cEndCol;
        this.realMoveRowCount = realMoveRowCount;
        this.realMoveColCount = realMoveColCount;
    }

    /**
     * Leaves every field 0 until setters fill it.
     */
    public TaskPojo() {
    }

    public int getRealMoveColCount() {
        return realMoveColCount;
    }

    public void setRealMoveColCount(int realMoveColCount) {
        this.realMoveColCount = realMoveColCount;
    }

    public int getRealMoveRowCount() {
        return realMoveRowCount;
    }

    public void setRealMoveRowCount(int realMoveRowCount) {
        this.realMoveRowCount = realMoveRowCount;
    }

    public int getBeginRow() {
        return beginRow;
    }

    public void setBeginRow(int beginRow) {
        this.beginRow = beginRow;
    }

    public int getEndRow() {
        return endRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public int getBeginCol() {
        return beginCol;
    }

    public void setBeginCol(int beginCol) {
        this.beginCol = beginCol;
    }

    public int getEndCol() {
        return endCol;
    }

    public void setEndCol(int endCol) {
        this.endCol = endCol;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getColCount() {
        return colCount;
    }

    public void setColCount(int colCount) {
        this.colCount = colCount;
    }

    /**
     * Accessor names keep the lower-case c, as in getcBeginRow and setcBeginRow.
     */
    public int getcBeginRow() {
        return cBeginRow;
    }

    public void setcBeginRow(int cBeginRow) {
        this.cBeginRow = cBeginRow;
    }

    public int getcEndRow() {
        return cEndRow;
    }

    public void setcEndRow(int cEndRow) {
        this.cEndRow = cEndRow;
    }

    public int getcBeginCol() {
        return cBeginCol;
    }

    public void setcBeginCol(int cBeginCol) {
        this.cBeginCol = cBeginCol;
    }

    public int getcEndCol() {
        return cEndCol;
    }

    public void setcEndCol(int cEndCol) {
        this.cEndCol = cEndCol;
    }
}
