/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap;

import java.util.Iterator;
import java.util.List;

public class MdxResult {

    private final List<Cell> cells;

    public MdxResult(List<Cell> cells) {
        this.cells = cells;
    }

    public Iterator<Cell> getCellIterator() {
        return cells.iterator();
    }
}
