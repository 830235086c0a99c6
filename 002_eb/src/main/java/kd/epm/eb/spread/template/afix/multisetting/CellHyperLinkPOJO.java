package kd.epm.eb.spread.template.afix.multisetting;

import java.io.Serializable;
import java.util.Objects;

/**
 * A hyperlink cell of a fixed area: row r and column c relative to the area's data start. Two
 * links are equal when they point at the same cell.
 */
public class CellHyperLinkPOJO implements Serializable {

    private static final long serialVersionUID = 1L;

    private int r;

    private int c;

    public CellHyperLinkPOJO() {
    }

    public CellHyperLinkPOJO(int r, int c) {
        this.r = r;
        this.c = c;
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

    @Override
    public int hashCode() {
        return Objects.hash(r, c);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CellHyperLinkPOJO)) {
            return false;
        }
        CellHyperLinkPOJO other = (CellHyperLinkPOJO) obj;
        return r == other.r && c == other.c;
    }
}
