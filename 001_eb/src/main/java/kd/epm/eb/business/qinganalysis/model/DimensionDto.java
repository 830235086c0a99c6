package kd.epm.eb.business.qinganalysis.model;

import java.util.Collection;
import java.util.List;

public class DimensionDto {

    public Collection<?> getMembers() {
        // GAP: body to write
        return null;
    }

    public String getDimNumber() {
        // GAP: body to write
        return null;
    }

    public void setDimNumber(String dimNumber) {
        // GAP: body to write
    }

    public void setMembers(List memDtoList) {
        // GAP: body to write
    }
}
