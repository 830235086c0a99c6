/*
 * Looks up collection schemes and execution plans for the data collection feature.
 * getExecuteConfigIds resolves an execution plan to the enabled schemes it references within one
 * model. getExecuteProjectByEntity expands those schemes' organisation ranges into member ids
 * through the currency conversion cache. The remaining methods load plans, expand a single range
 * to member numbers, and split a count of seconds into clock parts.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.currencyConvert.CurrencyConvertCache;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 数据采集方案、执行方案的查询服务.
 */
public class DataCollectionService {

    /**
     * Entity names of the collection scheme and execution plan forms, also used by
     * DataGatherRunService.
     */
    public static final String COLLECTION_CONFIG = "eb_collectionconfig";

    public static final String COLLECTION_EXECUTE = "eb_collectionexecute";

    private static final String EXECUTE_FIELDS = "id,status,executeplan,startdate,enddate,supervisors,remind,lastdate,timefield,settleddate,effday,expday,datetimefield,jobid,scheduleid";

    /**
     * 采集方案适用组织范围（JSON：[{number, scope}]）展开后的组织编码.
     */
    public static List<String> getEntityRang(String entityRang, Long modelId) {
        // A blank range, a missing model or model id 0 gives an empty list without touching the
        // cache.
        if (StringUtils.isEmpty(entityRang) || modelId == null || modelId == 0L) {
            return new ArrayList<>(0);
        }
        List<Member> members = CurrencyConvertCache.getInstance()
                .getSchemeEntityRange(ModelCacheContext.getOrCreate(modelId), entityRang);
        // A LinkedHashSet removes members that the range yields more than once while keeping the
        // expansion order.
        Set<String> numbers = new LinkedHashSet<>(members.size());
        for (Member member : members) {
            numbers.add(member.getNumber());
        }
        return new ArrayList<>(numbers);
    }

    /**
     * 执行方案引用的、已启用的采集方案适用的组织 id.
     */
    public static List<Long> getExecuteProjectByEntity(Long modelId, Long executeId) {
        // Ids are deduplicated across schemes, so an organisation covered by two schemes appears
        // once.
        Set<Long> entityIds = new LinkedHashSet<>(16);
        List<Long> configIds = getExecuteConfigIds(modelId, executeId);
        if (!configIds.isEmpty()) {
            DynamicObjectCollection configs = QueryServiceHelper.query(COLLECTION_CONFIG, "id,entityrang",
                    new QFilter("id", "in", configIds).toArray());
            for (DynamicObject config : configs) {
                for (Member member : CurrencyConvertCache.getInstance()
                        .getSchemeEntityRange(ModelCacheContext.getOrCreate(modelId), config.getString("entityrang"))) {
                    entityIds.add(member.getId());
                }
            }
        }
        return new ArrayList<>(entityIds);
    }

    /**
     * 执行方案引用的、已启用的采集方案 id.
     */
    public static List<Long> getExecuteConfigIds(Long modelId, Long executeId) {
        // Returns an empty list for a null plan id, a plan outside the model, or a plan with no
        // usable entries.
        List<Long> result = new ArrayList<>(16);
        if (executeId == null) {
            return result;
        }
        QFilter executeFilter = new QFilter("id", "=", executeId);
        executeFilter.and("model", "=", modelId);
        DynamicObjectCollection projects = QueryServiceHelper.query(COLLECTION_EXECUTE, "entryentity.project",
                executeFilter.toArray());
        Set<Long> projectIds = new LinkedHashSet<>(projects.size());
        for (DynamicObject project : projects) {
            long projectId = project.getLong("entryentity.project");
            // Entries whose project is not set read as 0 and are dropped.
            if (projectId != 0L) {
                projectIds.add(projectId);
            }
        }
        if (projectIds.isEmpty()) {
            return result;
        }
        QFilter configFilter = new QFilter("id", "in", projectIds);
        // The model and status conditions exclude schemes of other models and disabled ones, so an
        // id the plan references may be absent from the result.
        configFilter.and("model", "=", modelId);
        configFilter.and("status", "=", true);
        DynamicObjectCollection configs = QueryServiceHelper.query(COLLECTION_CONFIG, "id", configFilter.toArray());
        for (DynamicObject config : configs) {
            result.add(config.getLong("id"));
        }
        return result;
    }

    /**
     * 加载执行方案.
     */
    public static DynamicObject[] getQueryExecuteProject(List<Long> executeIds) {
        // Null or empty ids load nothing.
        if (executeIds == null || executeIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(COLLECTION_EXECUTE, EXECUTE_FIELDS,
                new QFilter("id", "in", executeIds).toArray());
    }

    /**
     * 一天中的秒数转换为时、分、秒.
     */
    public static Map<String, String> timeTransformDate(Integer seconds) {
        // Null or negative input counts as 0. Example: 3725 gives hour 1, minute 2, second 5.
        // Hours are not wrapped, so 90000 gives hour 25.
        int total = seconds == null || seconds < 0 ? 0 : seconds;
        Map<String, String> time = new HashMap<>(3);
        time.put("hour", String.valueOf(total / 3600));
        time.put("minute", String.valueOf(total % 3600 / 60));
        time.put("second", String.valueOf(total % 60));
        return time;
    }
}
