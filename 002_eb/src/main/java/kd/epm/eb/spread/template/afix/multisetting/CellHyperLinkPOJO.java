package kd.epm.eb.spread.template.afix.multisetting;

public class CellHyperLinkPOJO {

    public CellHyperLinkPOJO() {
        // GAP: body to write
    }

    public CellHyperLinkPOJO(int r, int c) {
        // GAP: body to write
    }

    public int getR() {
        // GAP: body to write
        return 0;
    }

    public int getC() {
        // GAP: body to write
        return 0;
    }
}
