package kd.epm.eb.business.billimpexp.col;

public class ItemClassCol {

    public Object getKey() {
        // GAP: body to write
        return null;
    }

    public String getItemClassTypeName() {
        // GAP: body to write
        return null;
    }
}
