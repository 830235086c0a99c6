package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.biztemplate.QueryBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * Data of report templates: reading a report's cells with the business rules that apply to it
 * calculated on the fly, the floating rows of a report, and saving a report's cells.
 */
public class OlapReportService {

    private static final Log log = LogFactory.getLog(OlapReportService.class);

    /** Template setting under which floating rows also come from calculated values. */
    private static final String FLOAT_CALCULATE = "1";

    private static class InnerClass {
        private static final OlapReportService instance = new OlapReportService();
    }

    public static OlapReportService getInstance() {
        return InnerClass.instance;
    }

    private OlapReportService() {
    }

    /**
     * Cells of a template's requests, with the enabled rules of the business model whose left side
     * meets each request's members calculated in.
     */
    public List<BGCell> reportQuery(Long templateId, List<QueryRequest> requests) {
        log.info("reportQuery template:" + templateId);
        List<BGCell> cells = new ArrayList<>(16);
        for (QueryRequest request : requests) {
            cells.addAll(query(request, getRules(request, null)));
        }
        return cells;
    }

    /**
     * Cells of the requests, with only the given rules calculated in.
     */
    public List<BGCell> reportQuery(Set<Long> ruleIds, List<QueryRequest> requests) {
        List<BGCell> cells = new ArrayList<>(16);
        for (QueryRequest request : requests) {
            cells.addAll(query(request, getRules(request, ruleIds)));
        }
        return cells;
    }

    /**
     * Cells of a template's requests for export: the same values as shown in the report.
     */
    public List<BGCell> export(Long templateId, List<QueryRequest> requests) {
        return reportQuery(templateId, requests);
    }

    /**
     * The floating rows of each request: the combinations of members of the floating dimensions
     * that hold data, leaving out the fixed items. With the template's float calculation on, the
     * data includes the values the rules calculate.
     */
    public List<FloatRows> getFloatMember(Long templateId, List<FloatQueryRequest> requests, String floatCalculate) {
        log.info("getFloatMember template:" + templateId);
        List<FloatRows> result = new ArrayList<>(requests.size());
        for (FloatQueryRequest floatRequest : requests) {
            QueryRequest request = new QueryRequest(floatRequest.getModelId(), floatRequest.getDatasetId(),
                    floatRequest.getMemberInfo());
            List<RuleDto> rules = FLOAT_CALCULATE.equals(floatCalculate) ? getRules(request, null) : new ArrayList<>(0);
            List<BGCell> cells = query(request, rules);

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(floatRequest.getModelId());
            Map<String, Long> viewMap = modelCache.getViewsByDataSet(floatRequest.getDatasetId());
            List<String> floatDims = floatRequest.getFloatDims();
            Map<List<String>, FloatRows.FloatRow> rows = new LinkedHashMap<>(16);
            for (BGCell cell : cells) {
                if (cell.getValue() == null) {
                    continue;
                }
                List<String> items = new ArrayList<>(floatDims.size());
                for (String dim : floatDims) {
                    items.add(cell.getMemberMap().get(dim));
                }
                if (rows.containsKey(items) || isFixed(floatRequest.getFixedDim(), floatDims, items)) {
                    continue;
                }
                List<String> names = new ArrayList<>(floatDims.size());
                for (int i = 0; i < floatDims.size(); i++) {
                    Member member = modelCache.getMember(floatDims.get(i), viewMap.get(floatDims.get(i)), items.get(i));
                    names.add(member == null ? items.get(i) : member.getName());
                }
                FloatRows.FloatRow row = new FloatRows.FloatRow();
                row.setColItems(items);
                row.setColItemNames(names);
                row.setSeq(rows.size());
                rows.put(items, row);
            }
            FloatRows floatRows = new FloatRows(floatRequest.getNumber(), floatRequest.getSeq(), floatDims);
            floatRows.setRangeType(floatRequest.getRangeType());
            floatRows.setFloatRows(new ArrayList<>(rows.values()));
            result.add(floatRows);
        }
        return result;
    }

    /**
     * Saves a report's cells; the rules the saved cells feed are run by the business layer that
     * holds the template.
     */
    public List<BGCell> reportSave(RuleTemplateInfo ruleTemplateInfo, SaveRequest request) {
        log.info("reportSave template:" + ruleTemplateInfo.getTemplateId() + ", " + request);
        return OlapCommService.getInstance().save(request);
    }

    private List<BGCell> query(QueryRequest request, List<RuleDto> rules) {
        AlgoCalcRequest calcRequest = AlgoCalcRequest.of(request);
        calcRequest.setRules(rules);
        return QueryBizTemplate.newInstance().doService(calcRequest);
    }

    /**
     * Enabled rules of the request's business model that meet its members; limited to the given
     * ids when there are any.
     */
    private List<RuleDto> getRules(QueryRequest request, Collection<Long> ruleIds) {
        if (ruleIds != null && ruleIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        Long bizModelId = modelCache.getBusModelByDataSet(request.getDatasetId());
        List<RuleDto> rules = new ArrayList<>(16);
        for (RuleDto rule : RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList()) {
            if (ruleIds == null || ruleIds.contains(rule.getId())) {
                rules.add(rule);
            }
        }
        return AlgoCalcUtils.filterRuleByScope(request.getMemberInfo(), rules, null);
    }

    /**
     * Whether the row is one of the fixed items: the members of the fixed dimensions, in their
     * order, equal one of the fixed member lists.
     */
    private static boolean isFixed(FloatQueryRequest.FixedDim fixedDim, List<String> floatDims, List<String> items) {
        if (fixedDim == null || fixedDim.getDimNumbers() == null || fixedDim.getMemberNumbers() == null) {
            return false;
        }
        Map<String, String> rowMembers = new HashMap<>(floatDims.size());
        for (int i = 0; i < floatDims.size(); i++) {
            rowMembers.put(floatDims.get(i), items.get(i));
        }
        for (List<String> fixedMembers : fixedDim.getMemberNumbers()) {
            boolean same = fixedMembers != null && fixedMembers.size() == fixedDim.getDimNumbers().size();
            for (int i = 0; same && i < fixedMembers.size(); i++) {
                same = fixedMembers.get(i).equals(rowMembers.get(fixedDim.getDimNumbers().get(i)));
            }
            if (same) {
                return true;
            }
        }
        return false;
    }
}
