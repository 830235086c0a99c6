package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

public class CompareHead {

    public void setFieldKey(Object fieldKey) {
        // GAP: body to write
    }

    public void setName(Object name) {
        // GAP: body to write
    }

    public void setChild(List child) {
        // GAP: body to write
    }
}
