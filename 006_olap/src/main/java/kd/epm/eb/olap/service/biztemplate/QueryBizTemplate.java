/*
 * Answers a calculation request with result cells. The request first passes a read-permission
 * filter, and a null result ends the call with an empty list. When the options ask for it, the
 * rules are narrowed to those in scope. Cells for non-numeric metrics come from a plain list
 * query, and the other cells come from the algorithm calculation. The two lists are merged,
 * filtered again for read permission, and the timings are logged. The filterPermRead flag switches
 * both permission steps, so setFilterPermRead must be called before doService.
 */
package kd.epm.eb.olap.service.biztemplate;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;

public class QueryBizTemplate {
    private static final Log log = LogFactory.getLog(QueryBizTemplate.class);

    /**
     * Defaults to true. When false, both permission methods return their input unchanged.
     */
    private boolean filterPermRead = true;

    /**
     * One Stats object belongs to each instance, so every doService call on the same object adds
     * its items and messages to it.
     */
    private Stats stats = new Stats("QueryBizTemplate");

    public static QueryBizTemplate newInstance() {
        return new QueryBizTemplate();
    }

    /**
     * Private, so instances are created only through newInstance.
     */
    private QueryBizTemplate() {
    }


    /**
     * 查询业务服务
     */
    public final List<BGCell> doService(AlgoCalcRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        log.info(StrUtils.format("QueryBizTemplate,request: {}", request.toString()));

        Stats.StatItem filterPermRead = stats.createStatItem("filterPermRead");
        AlgoCalcRequest filterReq = filterPermRead(request, modelCache);
        filterPermRead.close();
        // A null from the permission filter means nothing in the request is readable, so neither
        // query runs.
        if (filterReq == null) {
            return Collections.emptyList();
        }

        // The rules are filtered against filterReq, the request that the queries use. An empty scope
        // result still replaces the rules, with the empty list, and only a stats message records
        // it.
        if (request.getOptions().getNeedFilterRule() && CollectionUtils.isNotEmpty(filterReq.getRules())) {
            List<RuleDto> ruleDtos = AlgoCalcUtils.filterRuleByScope(filterReq.getMemberInfo(), filterReq.getRules(), null);
            if (ruleDtos.isEmpty()) {
                filterPermRead.append("rule is not in scope.");
            }
            // 重新设置规则
            filterReq.setRules(ruleDtos);
        }

        Stats.StatItem queryData = stats.createStatItem("queryData");
        // 查询非数值度量
        List<BGCell> bgCells1 = queryNoNumberData(modelCache, filterReq);
        // 查询数值度量
        List<BGCell> bgCells;
        bgCells = queryData(filterReq);
        // The non-numeric cells are appended after the cells returned by the calculation.
        bgCells.addAll(bgCells1);
        queryData.close();
        stats.appendMessage(StrUtils.format("result size:{},results sampling:{}", bgCells.size(), bgCells.isEmpty() ? "null" : bgCells.get(0).toString()));


        Stats.StatItem filterPermReadAfter = stats.createStatItem("filterPermReadAfter");
        // The read check on the results uses the dataset of the caller's original request, not of
        // filterReq.
        bgCells = filterPermReadAfter(bgCells, request.getDatasetId(), modelCache);
        filterPermReadAfter.close();
        log.info(stats.toString("budget-olap-log:"));
        return bgCells;
    }

    /**
     * 过滤请求对象权限
     */
    public AlgoCalcRequest filterPermRead(AlgoCalcRequest request, IModelCacheHelper modelCache) {
        if (this.filterPermRead) {
            return AlgoCalcUtils.filterPermRead(request, modelCache);
        } else {
            return request;
        }
    }

    /**
     * 取到数据后过滤只读权限
     */
    public List<BGCell> filterPermReadAfter(List<BGCell> cells, long datasetId, IModelCacheHelper modelCache) {

        // The results are filtered only when the flag is on, matching the request-side filter.
        if (this.filterPermRead) {
            cells = AlgoCalcUtils.filterPermRead(cells, datasetId, modelCache);
        }
        return cells;
    }

    /**
     * 查询非数值度量相关的单元格 提供默认实现
     */
    private List<BGCell> queryNoNumberData(IModelCacheHelper modelCache, AlgoCalcRequest request) {

        Map<String, Set<String>> queryInfo = request.getMemberInfo();
        // This assumes the member info has a Metric entry and that every listed metric exists in
        // the Metric dimension. Otherwise the stream below fails.
        Set<String> metricNumbers = queryInfo.get(SysDimensionEnum.Metric.getNumber());
        Dimension metricDimension = modelCache.getDimension(SysDimensionEnum.Metric.getNumber());
        // 提取非数值度量
        Set<String> filterSet = metricNumbers.stream().filter(metricNumber -> !MetricDataTypeEnum.isNumber(metricDimension.getMember(metricNumber).getDatatype())).collect(Collectors.toSet());
        if (filterSet.isEmpty()) {
            return Collections.emptyList();
        }
        // The metric set in the request's own map is swapped for the query. For example, metrics
        // {A numeric, B text} are queried as {B}, and then {A, B} is put back for queryData.
        queryInfo.put(SysDimensionEnum.Metric.getNumber(), filterSet);
        List<BGCell> bgCells = OlapCommService.getInstance().queryList(QueryRequest.of(request));
        // The full set must be restored here, because doService passes this same request to the
        // numeric calculation next.
        queryInfo.put(SysDimensionEnum.Metric.getNumber(), metricNumbers);

        return bgCells;
    }

    /**
     * 查询数值度量数据.(提供默认查询逻辑)
     */
    private List<BGCell> queryData(AlgoCalcRequest request) {
        // The request still lists every metric at this point, since queryNoNumberData put the full
        // set back.
        return OlapManager.getInstance().algoCalc(request);
    }


    public void setFilterPermRead(boolean filterPermRead) {
        this.filterPermRead = filterPermRead;
    }
}
