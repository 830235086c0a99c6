package kd.epm.eb.spread.template.spreadmanager.list;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

public class SPArrayList<T> extends ArrayList<List<CellDimMember>> {

    public SPArrayList(T value) {
        // GAP: body to write
    }

    public SPArrayList() {
        // GAP: body to write
    }

    public SPArrayList(int value) {
        // GAP: body to write
    }
}
