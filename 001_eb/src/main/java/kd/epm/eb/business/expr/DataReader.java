package kd.epm.eb.business.expr;

public class DataReader {

    public DataReader() {
        // GAP: body to write
    }

    public DataReader(Coordy coordy) {
        // GAP: body to write
    }

    public Object size() {
        // GAP: body to write
        return null;
    }

    public void addData(Member[] members, Object value) {
        // GAP: body to write
    }

    public boolean isEmpty() {
        // GAP: body to write
        return false;
    }
}
