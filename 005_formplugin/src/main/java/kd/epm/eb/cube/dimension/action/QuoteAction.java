package kd.epm.eb.cube.dimension.action;

import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

public class QuoteAction {

    public static QuoteAction getInstance(DimManagerInfo info) {
        // GAP: body to write
        return null;
    }

    public boolean checkLeafDataForEb() {
        // GAP: body to write
        return false;
    }

    public boolean checkData() {
        // GAP: body to write
        return false;
    }
}
