package kd.epm.eb.common.orm;

public class EbRulebatchrelation {

    public String getScopeString() {
        // GAP: body to write
        return null;
    }

    public Object getIdLong() {
        // GAP: body to write
        return null;
    }

    public Long getRuleLong() {
        // GAP: body to write
        return null;
    }
}
