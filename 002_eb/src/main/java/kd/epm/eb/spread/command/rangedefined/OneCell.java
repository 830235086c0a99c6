package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * One cell position sent to the client: row r and column c.
 */
public class OneCell implements Serializable {

    private static final long serialVersionUID = 1L;

    private int r;
    private int c;

    public OneCell(int r, int c) {
        this.r = r;
        this.c = c;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }
}
