package kd.epm.eb.common.applyTemplate;

public class TempDimConfig {

    public boolean isVar() {
        // GAP: body to write
        return false;
    }

    public String getDimensionNumber() {
        // GAP: body to write
        return null;
    }

    public String getMemberNumber() {
        // GAP: body to write
        return null;
    }

    public Object getPanel() {
        // GAP: body to write
        return null;
    }

    public String getMemberId() {
        // GAP: body to write
        return null;
    }

    public Object getDimensionId() {
        // GAP: body to write
        return null;
    }
}
