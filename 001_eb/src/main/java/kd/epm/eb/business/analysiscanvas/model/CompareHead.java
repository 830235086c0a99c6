package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;
import java.util.Collection;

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

    public Collection<?> getChild() {
        // GAP: body to write
        return null;
    }

    public String getName() {
        // GAP: body to write
        return null;
    }

    public String getFieldKey() {
        // GAP: body to write
        return null;
    }
}
