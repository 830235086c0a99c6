package kd.epm.eb.business.qinganalysis.model;

/**
 * A cell of the data a data source hands over: row, column and value.
 */
public class DataCell {

    private int row;

    private int col;

    private Object value;

    public DataCell() {
    }

    public DataCell(int row, int col, Object value) {
        this.row = row;
        this.col = col;
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public Object getValue() {
        return value;
    }
}
