package kd.epm.eb.common.applytemplatecolumn;

public class DimensionMemberRange {

    public boolean isVar() {
        // GAP: body to write
        return false;
    }

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public String getScope() {
        // GAP: body to write
        return null;
    }

    public void setId(String id) {
        // GAP: body to write
    }

    public void setName(String name) {
        // GAP: body to write
    }

    public void setNumber(String number) {
        // GAP: body to write
    }

    public Long getId() {
        // GAP: body to write
        return null;
    }
}
