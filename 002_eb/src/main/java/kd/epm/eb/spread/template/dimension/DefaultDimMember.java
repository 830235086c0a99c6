package kd.epm.eb.spread.template.dimension;

public class DefaultDimMember {

    public DefaultDimMember() {
        // GAP: body to write
    }

    public DefaultDimMember(Long id, String name, String number, int index) {
        // GAP: body to write
    }

    public DefaultDimMember(Long id, String name, String number, int index, boolean leaf) {
        // GAP: body to write
    }

    public String getType() {
        // GAP: body to write
        return null;
    }

    public String getLongNumber() {
        // GAP: body to write
        return null;
    }

    public void setNumber(String number) {
        // GAP: body to write
    }

    public void setType(String type) {
        // GAP: body to write
    }

    public void setLongNumber(String longNumber) {
        // GAP: body to write
    }

    public void setScope(int scope) {
        // GAP: body to write
    }
}
