package kd.epm.eb.formplugin.rulebatch;

public class RuleBatchListPageContextPojo {

    public void setModelIdLong(Object modelId) {
        // GAP: body to write
    }

    public Long getModelIdLong() {
        // GAP: body to write
        return null;
    }
}
