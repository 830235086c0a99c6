package kd.epm.eb.olap.service;

import java.util.List;
import kd.epm.eb.olap.service.request.QueryRequest;

public class DiffAnalyzeParam {

    public List<QueryRequest> getQueryRequestList() {
        // GAP: body to write
        return null;
    }

    public Object getLeads() {
        // GAP: body to write
        return null;
    }

    public Object getCacheMap() {
        // GAP: body to write
        return null;
    }
}
