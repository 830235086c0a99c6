package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * A cell shown as a button on the client: row r and column c.
 */
public class ButtonCell implements Serializable {

    private static final long serialVersionUID = 1L;

    private int r;
    private int c;

    public ButtonCell(int r, int c) {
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
