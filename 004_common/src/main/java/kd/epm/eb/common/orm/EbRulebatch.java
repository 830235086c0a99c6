package kd.epm.eb.common.orm;

public class EbRulebatch {

    public Long getModelLong() {
        // GAP: body to write
        return null;
    }

    public Long getBizctrlrangeLong() {
        // GAP: body to write
        return null;
    }

    public Long getDatasetLong() {
        // GAP: body to write
        return null;
    }

    public String getNameString() {
        // GAP: body to write
        return null;
    }

    public String getNumberString() {
        // GAP: body to write
        return null;
    }

    public String getRuletemplateString() {
        // GAP: body to write
        return null;
    }

    public Object getIdLong() {
        // GAP: body to write
        return null;
    }
}
