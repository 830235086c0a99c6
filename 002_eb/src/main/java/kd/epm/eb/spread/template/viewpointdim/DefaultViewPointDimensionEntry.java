package kd.epm.eb.spread.template.viewpointdim;

import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;

public class DefaultViewPointDimensionEntry {

    public void setDimension(DefaultDimension dimension) {
        // GAP: body to write
    }

    public void setMember(DefaultDimMember member) {
        // GAP: body to write
    }
}
