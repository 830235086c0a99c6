package kd.epm.eb.common.applytemplatecolumn;

public class FormatColumn {

    public boolean isVisible() {
        // GAP: body to write
        return false;
    }

    public boolean isFreeze() {
        // GAP: body to write
        return false;
    }
}
