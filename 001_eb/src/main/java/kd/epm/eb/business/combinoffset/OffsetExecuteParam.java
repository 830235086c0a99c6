package kd.epm.eb.business.combinoffset;

import java.util.Stack;

public class OffsetExecuteParam {

    public Stack getModelID() {
        // GAP: body to write
        return null;
    }

    public Long getBusmodelID() {
        // GAP: body to write
        return null;
    }

    public Object getOrgs() {
        // GAP: body to write
        return null;
    }

    public Object getYearPeriodMap() {
        // GAP: body to write
        return null;
    }

    public String getVersion() {
        // GAP: body to write
        return null;
    }

    public String getDatatype() {
        // GAP: body to write
        return null;
    }
}
