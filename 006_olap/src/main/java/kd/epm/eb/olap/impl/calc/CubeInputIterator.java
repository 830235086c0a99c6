package kd.epm.eb.olap.impl.calc;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.olapdao.BgmdOlapReader;

/**
 * Turns rows read over all dimensions of a dataset into rows over the selected dimensions: the
 * value first, then each selected dimension's member taken from its position in the read row, or
 * the dimension's default (none) member when the dataset lacks it or the member is empty.
 */
public class CubeInputIterator implements Iterator<Object[]>, AutoCloseable {

    private final List<String> selectDim;

    /**
     * Position of each dataset dimension in the read rows, from 1 (0 holds the value).
     */
    private final Map<String, Integer> indexMap;

    private final Map<String, String> defaultMemberMap;

    private final BgmdOlapReader reader;

    public CubeInputIterator(List<String> selectDim, Map<String, Integer> indexMap, Map<String, String> defaultMemberMap,
                             BgmdOlapReader reader) {
        this.selectDim = selectDim;
        this.indexMap = indexMap;
        this.defaultMemberMap = defaultMemberMap;
        this.reader = reader;
    }

    @Override
    public boolean hasNext() {
        return reader.hasNext();
    }

    @Override
    public Object[] next() {
        Object[] row = reader.next();
        Object[] result = new Object[selectDim.size() + 1];
        result[0] = row == null ? null : row[0];
        for (int i = 0; i < selectDim.size(); i++) {
            String dimNumber = selectDim.get(i);
            Integer index = indexMap.get(dimNumber);
            Object member = row != null && index != null && index < row.length ? row[index] : null;
            if (member == null || member.toString().isEmpty()) {
                member = defaultMemberMap.get(dimNumber);
            }
            result[i + 1] = member;
        }
        return result;
    }

    @Override
    public void close() {
        reader.close();
    }
}
