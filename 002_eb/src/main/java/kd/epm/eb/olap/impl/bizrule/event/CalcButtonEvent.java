package kd.epm.eb.olap.impl.bizrule.event;

import java.util.List;

public class CalcButtonEvent {

    public CalcButtonEvent() {
        // GAP: body to write
    }

    public CalcButtonEvent(Long modelId, Long datasetId, List leafCells) {
        // GAP: body to write
    }
}
