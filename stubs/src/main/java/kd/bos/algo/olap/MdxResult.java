/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap;

import java.util.Iterator;

public class MdxResult {

    public Iterator<Cell> getCellIterator() {
        return null;
    }
}
