package kd.epm.eb.formplugin.rulebatch;

public class OpenRuleBatchPojo {

    public void setModelIdLong(Object modelIdLong) {
        // GAP: body to write
    }

    public void setRuleBatchIdLong(Long ruleBatchIdLong) {
        // GAP: body to write
    }

    public void setTypeString(Object typeString) {
        // GAP: body to write
    }

    public Object getTypeString() {
        // GAP: body to write
        return null;
    }

    public Long getRuleBatchIdLong() {
        // GAP: body to write
        return null;
    }

    public Long getModelIdLong() {
        // GAP: body to write
        return null;
    }
}
