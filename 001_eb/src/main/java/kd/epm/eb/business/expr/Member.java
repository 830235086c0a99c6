package kd.epm.eb.business.expr;

public class Member {

    public Dimension getDimension() {
        // GAP: body to write
        return null;
    }

    public boolean getNumber() {
        // GAP: body to write
        return false;
    }
}
