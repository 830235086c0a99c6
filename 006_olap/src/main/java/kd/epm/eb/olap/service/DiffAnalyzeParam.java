package kd.epm.eb.olap.service;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * The queries a difference-analysis drill needs, with what is needed to read their cells back per
 * analysis column: the period lead of each column and the members each column fixes.
 */
public class DiffAnalyzeParam {

    private final List<QueryRequest> queryRequestList;

    /**
     * Column position to the period lead of that column; columns without a lead are absent.
     */
    private final Map<Integer, PeriodLeadUtils.PeriodLead> leads;

    /**
     * Column position to the members (per dimension) the column fixes.
     */
    private final Map<Integer, Map<String, String>> cacheMap;

    public DiffAnalyzeParam(List<QueryRequest> queryRequestList, Map<Integer, PeriodLeadUtils.PeriodLead> leads,
                            Map<Integer, Map<String, String>> cacheMap) {
        this.queryRequestList = queryRequestList;
        this.leads = leads;
        this.cacheMap = cacheMap;
    }

    public List<QueryRequest> getQueryRequestList() {
        return queryRequestList;
    }

    public Map<Integer, PeriodLeadUtils.PeriodLead> getLeads() {
        return leads;
    }

    public Map<Integer, Map<String, String>> getCacheMap() {
        return cacheMap;
    }
}
