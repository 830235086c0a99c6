package kd.epm.eb.olap.impl.calc;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class CubeInput2 extends Input {

    public CubeInput2() {
        // GAP: body to write
    }

    public CubeInput2(RowMeta cubeRowMeta, CubeInputIterator cubeInputIterator) {
        // GAP: body to write
    }
}
