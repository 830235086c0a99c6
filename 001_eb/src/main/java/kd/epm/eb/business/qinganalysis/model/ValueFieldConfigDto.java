package kd.epm.eb.business.qinganalysis.model;

import java.util.List;

public class ValueFieldConfigDto {

    public String getName() {
        // GAP: body to write
        return null;
    }

    public List<DimensionDto> getDims() {
        // GAP: body to write
        return null;
    }

    public String getKey() {
        // GAP: body to write
        return null;
    }

    public void setDims(List newDto) {
        // GAP: body to write
    }
}
