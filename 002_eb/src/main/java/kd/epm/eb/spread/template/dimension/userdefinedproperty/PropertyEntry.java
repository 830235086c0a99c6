package kd.epm.eb.spread.template.dimension.userdefinedproperty;

public class PropertyEntry {

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public Long getId() {
        // GAP: body to write
        return null;
    }

    public String getName() {
        // GAP: body to write
        return null;
    }

    public Object getDseq() {
        // GAP: body to write
        return null;
    }
}
