package kd.epm.eb.business.analysiscanvas.model;

public class DimensionDto {

    public String getDim() {
        // GAP: body to write
        return null;
    }

    public Object getMembers() {
        // GAP: body to write
        return null;
    }
}
