package kd.epm.eb.olap.impl.calc;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.olapdao.BgmdOlapReader;

public class CubeInputIterator {

    public CubeInputIterator() {
        // GAP: body to write
    }

    public CubeInputIterator(List selectDim, Map indexMap, Map defaultMemberMap, BgmdOlapReader reader) {
        // GAP: body to write
    }
}
