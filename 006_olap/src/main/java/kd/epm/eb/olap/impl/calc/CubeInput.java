package kd.epm.eb.olap.impl.calc;

import kd.bos.algo.RowMeta;
import kd.epm.eb.common.olapdao.BgmdOlapReader;

public class CubeInput {

    public CubeInput() {
        // GAP: body to write
    }

    public CubeInput(RowMeta rowMeta, BgmdOlapReader bgmdOlapReader) {
        // GAP: body to write
    }
}
