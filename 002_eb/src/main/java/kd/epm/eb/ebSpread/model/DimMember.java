package kd.epm.eb.ebSpread.model;

public class DimMember {

    public DimMember() {
        // GAP: body to write
    }

    public DimMember(String dmNam, String dmNum, Object value, Dimension dim) {
        // GAP: body to write
    }

    public DimMember(String value, String value2, String value3, Dimension currency) {
        // GAP: body to write
    }

    public DimMember(Object value, String p2, Object value2, IDimension dim) {
        // GAP: body to write
    }

    public double getId() {
        // GAP: body to write
        return 0;
    }

    public void setId(Object id) {
        // GAP: body to write
    }

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public String getName() {
        // GAP: body to write
        return null;
    }

    public String getSimpleName() {
        // GAP: body to write
        return null;
    }
}
