package kd.epm.eb.olap.impl.calc;

import java.util.Collections;
import java.util.Iterator;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

/**
 * A cube input without rows, standing in when no right-side query yields a reader.
 */
public class EmptyCubeInput extends Input implements Iterable<Object[]> {

    public RowMeta getRowMeta() {
        return new RowMeta();
    }

    @Override
    public Iterator<Object[]> iterator() {
        return Collections.emptyIterator();
    }
}
