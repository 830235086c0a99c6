/*
 * An export column for a dimension that owns its own list of member ranges; the constructor and
 * the setter copy entries into that list.
 */
package kd.epm.eb.common.applybill.exportcol;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;

public class DimensionExportCol extends BaseExportCol {

    private final List<DimensionMemberRange> dimRange = new ArrayList<>(16);

    public DimensionExportCol(){}

    public DimensionExportCol(List<DimensionMemberRange> dimRange){
        this.dimRange.addAll(dimRange);
    }

    public List<DimensionMemberRange> getDimRange() {
        return dimRange;
    }

    /**
     * Appends instead of replacing, so two calls add up both lists; a null argument throws from
     * addAll.
     */
    public void setDimRange(List<DimensionMemberRange> dimRange) {
        this.dimRange.addAll(dimRange);
    }

}
