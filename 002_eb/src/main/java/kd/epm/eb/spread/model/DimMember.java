package kd.epm.eb.spread.model;

public class DimMember {

    public DimMember() {
        // GAP: body to write
    }

    public DimMember(String name, String number, String simpleName, Dimension dim) {
        // GAP: body to write
    }

    public void setId(Long id) {
        // GAP: body to write
    }

    public double getId() {
        // GAP: body to write
        return 0;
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
