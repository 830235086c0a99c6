package kd.epm.eb.business.qinganalysis.model;

import java.util.Collection;

public class DimensionDto {

    public Collection<?> getMembers() {
        // GAP: body to write
        return null;
    }

    public String getDimNumber() {
        // GAP: body to write
        return null;
    }
}
