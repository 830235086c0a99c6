package kd.epm.eb.business.userselect;

public class WholeUserSelect {

    public Long getModel() {
        // GAP: body to write
        return null;
    }
}
