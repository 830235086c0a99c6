package kd.epm.eb.business.combinoffset;

import java.util.Stack;
import java.util.Date;
import java.util.List;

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

    public OffsetExecuteParam(long modelID, long busmodelid, String datatype, String version, Date date, Date date2, List orgs) {
        // GAP: body to write
    }

    public Date getStartDate() {
        // GAP: body to write
        return null;
    }

    public Date getEndDate() {
        // GAP: body to write
        return null;
    }
}
