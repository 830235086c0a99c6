package kd.epm.eb.olap.impl.calc;

import java.util.Iterator;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.epm.eb.common.olapdao.BgmdOlapReader;

/**
 * Fact rows of the calculation cube read straight from the OLAP reader: the value first, then the
 * members in the order of the row meta.
 */
public class CubeInput extends Input implements Iterable<Object[]>, AutoCloseable {

    private final RowMeta rowMeta;

    private final BgmdOlapReader reader;

    public CubeInput(RowMeta rowMeta, BgmdOlapReader reader) {
        this.rowMeta = rowMeta;
        this.reader = reader;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * The rows can be read once; reading advances the reader.
     */
    @Override
    public Iterator<Object[]> iterator() {
        return new Iterator<Object[]>() {
            @Override
            public boolean hasNext() {
                return reader.hasNext();
            }

            @Override
            public Object[] next() {
                return reader.next();
            }
        };
    }

    @Override
    public void close() {
        reader.close();
    }
}
