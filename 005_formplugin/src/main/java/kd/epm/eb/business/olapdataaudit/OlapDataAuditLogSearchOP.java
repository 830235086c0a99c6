/*
 * Searches the multidimensional data audit logs kept in Elasticsearch in two steps and returns one
 * page of AuditLogBill rows. searchEvents first selects up to the newest 10000 business events by
 * cube, time range, user and operation type. search then pages through the data log entries of
 * those events, optionally narrowed by dimension members, and joins each entry with its event, its
 * user record and its dimension member records. Both indexes are chosen by model number and time
 * range, and users and members are cached within one call. AuditLogQueryParam carries the
 * conditions and compares them by value.
 */
package kd.epm.eb.business.olapdataaudit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.Page;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.elasticsearch.ESDateUtils;
import kd.epm.eb.common.elasticsearch.ElasticSearchService;
import kd.epm.eb.common.elasticsearch.OlapDataAuditESIndexStrategy;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 多维数据审计日志查询：先在业务事件索引中按时间、操作人、事务找出事件，
 * 再在数据日志索引中按事件和维度成员分页查询修改过的单元格.
 */
public class OlapDataAuditLogSearchOP {

    /**
     * Field that links a data log entry to its business event in both indexes.
     */
    private static final String EVENT_ID = "eventId";

    private static final String NEW_VALUE = "newValue";

    /**
     * Cap on events read in one search. With the newest-first sort, older events beyond it are
     * dropped, and their cell changes never show up.
     */
    private static final int MAX_EVENTS = 10000;

    private OlapDataAuditLogSearchOP() {
    }

    /**
     * Pages are 1-based: current 3 with size 20 starts at hit 40, and any current below 1 starts
     * at 0. A missing model or a null condition yields an empty page with no total.
     */
    public static Page<AuditLogBill> search(Long modelId, Long dataSetId, OlapDataAuditLogSearchOP.AuditLogQueryParam queryParam, int current, int size) {
        Page<AuditLogBill> page = new Page<>(current, size);
        DynamicObject modelObj = QueryServiceHelper.queryOne("epm_model", "shownumber",
                new QFilter("id", "=", modelId).toArray());
        if (modelObj == null || queryParam == null) {
            return page;
        }
        String modelNumber = modelObj.getString("shownumber");
        // Without an end time the search ends now; without a start time it starts at the end time.
        // With neither set, only events stamped at that very millisecond match.
        Date endTime = queryParam.getEndTime() == null ? new Date() : queryParam.getEndTime();
        Date startTime = queryParam.getStartTime() == null ? endTime : queryParam.getStartTime();

        Map<String, Map<String, Object>> events = searchEvents(modelNumber, queryParam, startTime, endTime);
        if (events.isEmpty()) {
            return page;
        }

        BoolQueryBuilder olapQuery = QueryBuilders.boolQuery();
        // Each dimension filter is an extra AND condition that uses the map key directly as the
        // document field name.
        olapQuery.filter(QueryBuilders.termsQuery(EVENT_ID, events.keySet()));
        if (queryParam.getDimMemberMap() != null) {
            for (Map.Entry<String, Set<String>> entry : queryParam.getDimMemberMap().entrySet()) {
                olapQuery.filter(QueryBuilders.termsQuery(entry.getKey(), entry.getValue()));
            }
        }
        // trackTotalHits asks for an exact total instead of a capped estimate.
        SearchSourceBuilder olapSource = new SearchSourceBuilder().query(olapQuery)
                .from(Math.max(current - 1, 0) * size).size(size).trackTotalHits(true);
        String olapIndex = OlapDataAuditESIndexStrategy.decideSearchIndexName(modelNumber,
                OlapDataAuditESIndexStrategy.OlapDataAuditIndexType.olap, startTime, endTime);
        SearchHits olapHits = ElasticSearchService.getInstance().search(olapIndex, olapSource);
        if (olapHits == null) {
            return page;
        }
        // A missing total counts as 0; the long total is narrowed to int.
        page.setTotal(olapHits.getTotalHits() == null ? 0 : (int) olapHits.getTotalHits().value);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Maps dimension number to bill key; each hit is read by dimension number, and the member
        // is stored under the key.
        Map<String, String> dimFieldKeys = getDimFieldKeys(modelCache, dataSetId);
        // Per-call caches, so each user and member is loaded at most once per page. A load that
        // returned null is retried, because computeIfAbsent stores no null.
        Map<String, DynamicObject> users = new HashMap<>(16);
        Map<String, Map<String, DynamicObject>> memberCache = new HashMap<>(16);
        List<AuditLogBill> records = new ArrayList<>(olapHits.getHits().length);
        for (SearchHit hit : olapHits.getHits()) {
            Map<String, Object> source = hit.getSourceAsMap();
            String eventId = toStr(source.get(EVENT_ID));
            Map<String, Object> event = events.get(eventId);
            AuditLogBill bill = new AuditLogBill();
            bill.setEventId(eventId);
            bill.setNewValue(toStr(source.get(NEW_VALUE)));
            // A hit whose event is not in the found set still becomes a row, only without user,
            // IP, type and time.
            if (event != null) {
                bill.setIp(toStr(event.get("ip")));
                bill.setOperateType(toStr(event.get("operateType")));
                Object operateTime = event.get("operateTime");
                // The event time may be stored as epoch milliseconds or as a UTC date string; both
                // forms are accepted.
                if (operateTime instanceof Number) {
                    bill.setOperateTime(new Date(((Number) operateTime).longValue()));
                } else if (operateTime != null) {
                    bill.setOperateTime(ESDateUtils.parseUTCDate(operateTime.toString()));
                }
                String userId = toStr(event.get("userId"));
                if (StringUtils.isNotEmpty(userId)) {
                    bill.setUserDy(users.computeIfAbsent(userId, OlapDataAuditLogSearchOP::loadUser));
                }
            }
            for (Map.Entry<String, String> dimField : dimFieldKeys.entrySet()) {
                String memberNumber = toStr(source.get(dimField.getKey()));
                // Dimensions absent from the hit, or blank, are left out of the member map.
                if (StringUtils.isEmpty(memberNumber)) {
                    continue;
                }
                DynamicObject member = memberCache.computeIfAbsent(dimField.getKey(), k -> new HashMap<>(16))
                        .computeIfAbsent(memberNumber, n -> loadMember(modelId, modelCache, dimField.getKey(), n));
                if (member != null) {
                    bill.getDimMemberToDojMap().put(dimField.getValue(), member);
                }
            }
            records.add(bill);
        }
        page.setRecords(records);
        return page;
    }

    /**
     * 业务事件：事件 id -> 事件内容.
     */
    private static Map<String, Map<String, Object>> searchEvents(String modelNumber, AuditLogQueryParam queryParam,
                                                                 Date startTime, Date endTime) {
        // All conditions are filters, so they restrict without scoring. Cube and operation type
        // are exact term matches and are skipped when blank.
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        if (StringUtils.isNotEmpty(queryParam.getCubeNumber())) {
            query.filter(QueryBuilders.termQuery("cubeNumber", queryParam.getCubeNumber()));
        }
        // Inclusive bounds in epoch milliseconds.
        query.filter(QueryBuilders.rangeQuery("operateTime").gte(startTime.getTime()).lte(endTime.getTime()));
        if (queryParam.getUserIds() != null && queryParam.getUserIds().length > 0) {
            // User ids are matched as strings, so the numeric ids are converted first.
            List<String> userIds = new ArrayList<>(queryParam.getUserIds().length);
            for (long userId : queryParam.getUserIds()) {
                userIds.add(String.valueOf(userId));
            }
            query.filter(QueryBuilders.termsQuery("userId", userIds));
        }
        if (StringUtils.isNotEmpty(queryParam.getTransactionTag())) {
            query.filter(QueryBuilders.termQuery("operateType", queryParam.getTransactionTag()));
        }
        // Newest first. The LinkedHashMap keeps that order, putIfAbsent keeps the newest document
        // when an event id repeats, and hits without an event id are dropped.
        SearchSourceBuilder source = new SearchSourceBuilder().query(query).size(MAX_EVENTS)
                .sort("operateTime", SortOrder.DESC);
        String index = OlapDataAuditESIndexStrategy.decideSearchIndexName(modelNumber,
                OlapDataAuditESIndexStrategy.OlapDataAuditIndexType.business, startTime, endTime);
        SearchHits hits = ElasticSearchService.getInstance().search(index, source);
        Map<String, Map<String, Object>> events = new LinkedHashMap<>(16);
        if (hits != null) {
            for (SearchHit hit : hits.getHits()) {
                Map<String, Object> event = hit.getSourceAsMap();
                String eventId = toStr(event.get(EVENT_ID));
                if (StringUtils.isNotEmpty(eventId)) {
                    events.putIfAbsent(eventId, event);
                }
            }
        }
        return events;
    }

    /**
     * 维度编码 -> 日志分录字段：预置维度用小写编码，自定义维度依次用 c1..c11.
     */
    private static Map<String, String> getDimFieldKeys(IModelCacheHelper modelCache, Long dataSetId) {
        // Preset dimensions and the internal company dimension map to their lower-cased number;
        // every other dimension gets the next c-number in dataset order. Example: a preset
        // dimension numbered Entity followed by two custom ones gives entity, c1, c2.
        Map<String, String> keys = new LinkedHashMap<>(16);
        int index = 1;
        for (Dimension dimension : modelCache.getDimensionList(dataSetId)) {
            if (dimension.isPreset() || SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                keys.put(dimension.getNumber(), dimension.getNumber().toLowerCase());
            } else {
                keys.put(dimension.getNumber(), "c" + index++);
            }
        }
        return keys;
    }

    /**
     * Returns null when the dimension is not in the model cache or no member with that number
     * exists in the model. The id query goes to the dimension's member entity, and the first match
     * is loaded through the cache.
     */
    private static DynamicObject loadMember(Long modelId, IModelCacheHelper modelCache, String dimNumber, String memberNumber) {
        Dimension dimension = modelCache.getDimension(dimNumber);
        if (dimension == null) {
            return null;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension.number", "=", dimNumber);
        filter.and("number", "=", memberNumber);
        DynamicObjectCollection members = QueryServiceHelper.query(dimension.getMemberModel(), "id", filter.toArray());
        if (members.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(members.get(0).getLong("id"), dimension.getMemberModel());
    }

    /**
     * User ids that are not numeric give null instead of an exception.
     */
    private static DynamicObject loadUser(String userId) {
        try {
            return BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(userId), "bos_user");
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Null stays null; anything else uses its toString.
     */
    private static String toStr(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * 查询条件；序列化后缓存在页面上，用于判断条件是否变化.
     */
    public static class AuditLogQueryParam implements Serializable {

        private static final long serialVersionUID = 1L;

        private Long modelId;

        private String cubeNumber;

        private Date startTime;

        private Date endTime;

        private long[] userIds;

        private String transactionTag;

        /**
         * Starts empty; search treats a null map as no dimension filter.
         */
        private Map<String, Set<String>> dimMemberMap = new HashMap<>(16);

        public AuditLogQueryParam() {
        }

        /**
         * Leaves user ids, operation type and dimension filters at their defaults.
         */
        public AuditLogQueryParam(Long modelId, String cubeNumber, Date startTime, Date endTime) {
            this.modelId = modelId;
            this.cubeNumber = cubeNumber;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public Long getModelId() {
            return modelId;
        }

        public void setModelId(Long modelId) {
            this.modelId = modelId;
        }

        public String getCubeNumber() {
            return cubeNumber;
        }

        public void setCubeNumber(String cubeNumber) {
            this.cubeNumber = cubeNumber;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public long[] getUserIds() {
            return userIds;
        }

        public void setUserIds(long[] userIds) {
            this.userIds = userIds;
        }

        public String getTransactionTag() {
            return transactionTag;
        }

        public void setTransactionTag(String transactionTag) {
            this.transactionTag = transactionTag;
        }

        public Map<String, Set<String>> getDimMemberMap() {
            return dimMemberMap;
        }

        public void setDimMemberMap(Map<String, Set<String>> dimMemberMap) {
            this.dimMemberMap = dimMemberMap;
        }

        public Date getEndTime() {
            return endTime;
        }

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }

        /**
         * Equal when every condition matches. User ids compare element by element in order, and
         * dimension maps compare by content after copying, so a null map equals an empty one.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof AuditLogQueryParam)) {
                return false;
            }
            AuditLogQueryParam that = (AuditLogQueryParam) o;
            return Objects.equals(modelId, that.modelId)
                    && Objects.equals(cubeNumber, that.cubeNumber)
                    && Objects.equals(startTime, that.startTime)
                    && Objects.equals(endTime, that.endTime)
                    && Arrays.equals(userIds, that.userIds)
                    && Objects.equals(transactionTag, that.transactionTag)
                    && Objects.equals(toPlainMap(dimMemberMap), toPlainMap(that.dimMemberMap));
        }

        @Override
        public int hashCode() {
            // Leaves out the dimension map, so conditions that differ only in dimension filters
            // share a hash code but still compare unequal.
            return Objects.hash(modelId, cubeNumber, startTime, endTime, Arrays.hashCode(userIds), transactionTag);
        }

        /**
         * Copies into a HashMap of HashSets; null becomes an empty map, and null member sets stay
         * null.
         */
        private static Map<String, Set<String>> toPlainMap(Map<String, Set<String>> map) {
            Map<String, Set<String>> plain = new HashMap<>(16);
            if (map != null) {
                map.forEach((k, v) -> plain.put(k, v == null ? null : new HashSet<>(v)));
            }
            return plain;
        }
    }
}
