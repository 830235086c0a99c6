package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

public class BizModel {

    public Object getModel() {
        // GAP: body to write
        return null;
    }

    public List<BizValue> getBizConfig() {
        // GAP: body to write
        return null;
    }

    public Object getDataset() {
        // GAP: body to write
        return null;
    }
}
