package kd.epm.eb.common.orm;

public class EbRulefunction {

    public String getFunctionkeyString() {
        // GAP: body to write
        return null;
    }

    public String getFunctioninfostrString() {
        // GAP: body to write
        return null;
    }

    public String getFunctiontypeString() {
        // GAP: body to write
        return null;
    }

    public long getRuleidLong() {
        // GAP: body to write
        return 0L;
    }

    public String getFunctionshowstrString() {
        // GAP: body to write
        return null;
    }
}
