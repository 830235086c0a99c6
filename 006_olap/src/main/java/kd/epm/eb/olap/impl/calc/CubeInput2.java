package kd.epm.eb.olap.impl.calc;

import java.util.Iterator;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

/**
 * Fact rows of a cube referred to by a rule's right side, already mapped to the selected
 * dimensions by a {@link CubeInputIterator}.
 */
public class CubeInput2 extends Input implements Iterable<Object[]>, AutoCloseable {

    private final RowMeta rowMeta;

    private final CubeInputIterator iterator;

    public CubeInput2(RowMeta rowMeta, CubeInputIterator iterator) {
        this.rowMeta = rowMeta;
        this.iterator = iterator;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * The rows can be read once.
     */
    @Override
    public Iterator<Object[]> iterator() {
        return iterator;
    }

    @Override
    public void close() {
        iterator.close();
    }
}
