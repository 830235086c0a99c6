package kd.epm.eb.business.qinganalysis.model;

public class DataCell {

    public DataCell() {
        // GAP: body to write
    }

    public DataCell(Integer row, int colIndex, Object value) {
        // GAP: body to write
    }

    public DataCell(int value, int andIncrement, long value2) {
        // GAP: body to write
    }

    public DataCell(int value, int andIncrement, String value2) {
        // GAP: body to write
    }

    public int getRow() {
        // GAP: body to write
        return 0;
    }

    public int getCol() {
        // GAP: body to write
        return 0;
    }

    public Object getValue() {
        // GAP: body to write
        return null;
    }
}
