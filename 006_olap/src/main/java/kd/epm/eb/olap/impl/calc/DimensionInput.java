package kd.epm.eb.olap.impl.calc;

import java.util.Collection;
import java.util.List;
import kd.bos.algo.RowMeta;

public class DimensionInput {

    public void setRowMeta(RowMeta rowMeta) {
        // GAP: body to write
    }

    public void setMembers(List allMemberRows) {
        // GAP: body to write
    }

    public Collection<? extends Object[]> getMembers() {
        // GAP: body to write
        return null;
    }
}
