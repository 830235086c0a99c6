package kd.epm.eb.spread.command.rangedefined;

import java.util.Iterator;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public class FormulaCell implements Iterable {

    public FormulaCell() {
        // GAP: body to write
    }

    public FormulaCell(ECell eCell, Object value) {
        // GAP: body to write
    }

    public Iterator iterator() {
        // GAP: body to write
        return null;
    }
}
