/*
 * Loads the enabled centralized-allocation settings of a model, optionally limited to one business
 * model, and builds Centralized objects whose CentEntry children hold organization and
 * business-dimension member ranges. Each query row is one range entry; rows with the same setting
 * id merge into one Centralized, and account strings are parsed once per distinct value. Ranges
 * that already hold plain comma-separated numbers are copied directly, while the rest are queued
 * per entry and dimension. A second pass, parse, resolves the queued ranges through the model
 * cache and member property values, writes the resolved numbers back to t_eb_centralized_range,
 * and hands them back to be merged into the entries.
 */
package kd.epm.eb.common.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.control.Centralized;

import org.jetbrains.annotations.NotNull;

/**
 * Holds only static members, so it keeps no state between calls; each query builds its own working
 * maps.
 */
public class CentralizedServiceHelper {

    /**
     * The orgrange paths pull the range entry columns alongside the setting columns, so the query
     * returns one row per range entry and setting fields repeat across rows.
     */
    public static final String FIELDS =
            "id, account, version, dimension, dimension.number, bussmodel.id, orgrange.id, orgrange.entity, " +
                    "orgrange.entity.number, orgrange.entity.name, orgrange.rangenumbers, orgrange.entityrange, " +
                    "orgrange.entityrangenumbers, orgrange.dimensionrange";


    /**
     * 查询集中分配配置
     */
    public static List<Centralized> queryCentralized(@NotNull Long modelId, @NotNull Long busModelId,
            LogStats stats){
        // A null stats returns an empty list before any query runs, because account parsing needs
        // stats to log bad data.
        if(stats==null){
            return Collections.emptyList();
        }

        // Linked maps keep query order, so the returned list follows the order rows arrive in.
        Map<Long,Centralized> centralizedMap =Maps.newLinkedHashMap();
        // Keyed by orgrange.id so a repeated entry id reuses the same CentEntry instead of
        // creating a second one.
        Map<Long,Centralized.CentEntry> centEntryMap =Maps.newLinkedHashMap();

        // Maps each entry id back to its owning setting; both parse and the merge loop below need
        // this to tell org ranges from business ranges.
        Map<Long,Centralized> entryMappingMap =Maps.newLinkedHashMap();
        // Pending raw range strings, keyed by entry id and then by dimension number, for ranges
        // that cannot be read as plain numbers.
        Map<Long,Map<String,String>> parseRangMap =Maps.newLinkedHashMap();
        // Shared account parse cache, so settings with identical account strings parse it only
        // once.
        Map<String, Set<String>> accountCache =Maps.newLinkedHashMap();
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model" ,"=",modelId));
        // Without a valid busModelId the business model filter is dropped and settings of every
        // business model in the model are loaded.
        if(IDUtils.isNotNull(busModelId)) {
            builder.add(new QFilter("bussmodel.id" ,"=",busModelId));
        }
        builder.add(new QFilter("status" ,"=","1"));
        try(DataSet ds = QueryServiceHelper.queryDataSet("query centralized", "eb_centralized_entity",FIELDS,
                builder.toArrays(), null)){
            if(ds!=null){
                for(Row row:ds){
                    // Only the first row of a setting runs this builder, so accounts, business
                    // model, dimension number and version come from that row and later rows of the
                    // same id reuse the object.
                    Centralized centralized = centralizedMap.computeIfAbsent(row.getLong("id"),
                            key->{
                        Centralized _centralized = new Centralized();
                        _centralized.setId(row.getLong("id"));
                        _centralized.setBusModelId(row.getLong("bussmodel.id"));
                                Set<String> accounts = parseAccount(row.getString("account"), accountCache, stats);
                                // A setting with unparseable or empty accounts is logged and still
                                // kept, with no accounts.
                                if (accounts == null || accounts.isEmpty()) {
                                    //数据异常
                                    stats.addInfo("parse Centralized account error."+row.getString("account"));
                                }else{
                                    _centralized.getAccounts().addAll(accounts);
                                }

                                _centralized.setDimNumber(row.getString("dimension.number"));
                                _centralized.setVersion(row.getLong("version"));
                                return _centralized;
                            });

                    Centralized.CentEntry centEntry = centEntryMap.computeIfAbsent(row.getLong("orgrange.id"),
                            key -> new Centralized.CentEntry());
                    centEntry.setEntryId(row.getLong("orgrange.id"));
                    // Each row for the same entry id overwrites the organization member with that
                    // row's values.
                    centEntry.centOrgMember = parseCentOrgMember(row);

                    entryMappingMap.put(centEntry.getEntryId(),centralized);
                    // An empty dimension number is treated as the organization dimension, and it
                    // is written back onto the setting so the merge loop and parse can compare
                    // against it.
                    if(StringUtils.isEmpty(centralized.getDimNumber()) ||
                            SysDimensionEnum.Entity.getNumber().equals(centralized.getDimNumber())){
                        //默认组织维度或指定组织维度
                        if(StringUtils.isEmpty(centralized.getDimNumber())){
                            centralized.setDimNumber(SysDimensionEnum.Entity.getNumber());
                        }
                        String orgRange = row.getString("orgrange.rangenumbers");
                        // For example "E01,E02" becomes {E01, E02}; an empty value or one
                        // containing "##" is deferred, storing the dimensionrange JSON under the
                        // setting's dimension number.
                        if(StringUtils.isNotEmpty(orgRange) && !orgRange.contains("##")){
                            centEntry.getOrgRange().addAll(parseRange(orgRange));
                        }else{
                            //后面还需要解析
                            Map<String, String> rangeMap = parseRangMap.computeIfAbsent(centEntry.getEntryId(), key -> Maps.newHashMap());
                            rangeMap.put(centralized.getDimNumber(),row.getString("orgrange.dimensionrange"));
                        }
                    }else{
                        //业务维度
                        String orgRange = row.getString("orgrange.entityrangenumbers");
                        String orgrangeJson = row.getString("orgrange.entityrange");
                        // For a business-dimension setting the org range is read directly only
                        // when entityrangenumbers is present and the entityrange JSON has no "pro"
                        // marker; otherwise the JSON is deferred under the Entity key.
                        if(StringUtils.isNotEmpty(orgRange) && orgrangeJson!=null && !orgrangeJson.contains("\"pro\"")){
                            centEntry.getOrgRange().addAll(parseRange(orgRange));
                        }else{
                            Map<String, String> rangeMap = parseRangMap.computeIfAbsent(centEntry.getEntryId(), key -> Maps.newHashMap());
                            rangeMap.put(SysDimensionEnum.Entity.getNumber(),orgrangeJson);
                        }

                        // The business-dimension range uses rangenumbers; when empty,
                        // dimensionrange is deferred under the setting's own dimension number.
                        String bizRange = row.getString("orgrange.rangenumbers");
                        if(StringUtils.isNotEmpty(bizRange)){
                            centEntry.getBizRange().addAll(parseRange(bizRange));
                        }else{
                            Map<String, String> rangeMap = parseRangMap.computeIfAbsent(centEntry.getEntryId(), key -> Maps.newHashMap());
                            rangeMap.put(centralized.getDimNumber(),row.getString("orgrange.dimensionrange"));
                        }
                    }
                    // Keyed by entry id, so an entry seen again is stored once per setting.
                    centralized.getEntries().put(centEntry.getEntryId(),centEntry);
                }
            }
        }

        // The second pass runs only when some range was deferred, so fully resolved settings cost
        // no cache or database work.
        if (!parseRangMap.isEmpty()) {
            Map<Long, Map<String, Set<String>>> centRangeMap = parse(modelId, busModelId, parseRangMap, centEntryMap,
                    entryMappingMap);

            // Entity-keyed results go to the org range and the setting's own dimension goes to the
            // biz range; any other key is ignored.
            for (Map.Entry<Long, Map<String, Set<String>>> entry : centRangeMap.entrySet()) {
                Centralized.CentEntry centEntry = centEntryMap.get(entry.getKey());
                if (centEntry != null) {
                    Centralized centralized = entryMappingMap.get(centEntry.getEntryId());
                    for (Map.Entry<String, Set<String>> dimMember : entry.getValue().entrySet()) {
                        if (SysDimensionEnum.Entity.getNumber().equals(dimMember.getKey())) {
                            centEntry.getOrgRange().addAll(dimMember.getValue());
                        } else if (centralized.getDimNumber().equals(dimMember.getKey())) {
                            centEntry.getBizRange().addAll(dimMember.getValue());
                        }
                    }
                }
            }
        }
        return new ArrayList<>(centralizedMap.values());

    }

    /**
     * Resolves deferred range JSON into member numbers per entry and dimension, persisting them
     * per entry, and returns entry id to dimension number to numbers.
     */
    private static Map<Long, Map<String, Set<String>>> parse(Long modelId, Long busModelId,
            Map<Long, Map<String, String>> rangeMap,
            Map<Long, Centralized.CentEntry> centralizedMap, final Map<Long, Centralized> entryMappingMap){
        // Missing model, ranges or entries produce an empty map, which leaves the queried entries
        // unchanged.
        if(modelId==null || rangeMap==null || rangeMap.isEmpty() ||
                centralizedMap==null){
            return Collections.emptyMap();
        }

        Map<Long,Map<String,Set<String>>> centRangeMap = new HashMap<>(rangeMap.size());

        // Dimensions from the model cache are indexed by number so each deferred dimension key can
        // find its member tree.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension > dimensions = modelCacheHelper.getDimensionList();//所有维度数据
        Map<String, Dimension> dimensionMap = Maps.newHashMapWithExpectedSize(dimensions.size());
        for(Dimension dimension:dimensions){
            dimensionMap.put(dimension.getNumber(),dimension);
        }
        // Views of the requested business model are loaded once; when none was requested, each
        // setting's own business model views are fetched lazily and cached in busModelViews.
        Map<String, Long> views = busModelId != null ? BusinessModelServiceHelper.getViewIds(busModelId,false) : null;//维度与视图
        Map<Long, Map<String, Long>> busModelViews = new HashMap<>();

        List<Object[]> orgParams = new ArrayList<>(rangeMap.size());
        List<Object[]> bizParams = new ArrayList<>(rangeMap.size());
        for(Map.Entry<Long,Map<String,String>> range:rangeMap.entrySet()) {
            Long entryId = range.getKey();
            Map<String,String> dimRange =  range.getValue();
            Centralized.CentEntry entry = centralizedMap.get(entryId);
            if (entry == null) {
                continue;
            }

            Centralized centralized = entryMappingMap.get(entryId);
            if(centralized==null){
                continue;
            }
            // The shared views are used when present or when the setting has no business model;
            // only otherwise is the per-model cache consulted.
            Map<String, Long> entryViews = views != null || centralized.getBusModelId() == null ? views :
                    busModelViews.computeIfAbsent(centralized.getBusModelId(),
                            key -> BusinessModelServiceHelper.getViewIds(key, false));

            if (dimRange == null || dimRange.isEmpty()) {
                continue;
            }
            // The parameter lists are reused across entries and cleared here so each batch update
            // only carries the current entry's values.
            orgParams.clear();
            bizParams.clear();

            for (Map.Entry<String, String> dimEntry : dimRange.entrySet()) {
                String dimNumber = dimEntry.getKey();
                String rangeStr = dimEntry.getValue();
                Dimension dimension = dimensionMap.get(dimNumber);
                Long viewId = entryViews != null ? entryViews.get(dimNumber) : null;
                if (rangeStr == null) {
                    continue;
                }

                // Each "@"-separated piece is a JSON object: pieces with both "pro" and "id" name
                // a property value, and pieces with "number" name a member whose whole subtree is
                // added.
                String[] split = rangeStr.split("@");
                if(split==null || split.length==0){
                    continue;
                }

                Set<String> all = Sets.newLinkedHashSet();
                List<Long> propertyIds = new ArrayList<>(16);
                for (String e : split) {
                    Map<String, Object> _rangeMap = (Map<String, Object>) JSON.parse(e);
                    if (_rangeMap == null) {
                        continue;
                    }
                    if (_rangeMap.containsKey("pro") && _rangeMap.containsKey("id")) {
                        propertyIds.add(IDUtils.toLong(_rangeMap.get("id")));
                        continue;
                    }
                    String rangeNumber = (String) _rangeMap.get("number");
                    if (StringUtils.isNotEmpty(rangeNumber)) {
                        // Members are looked up in the dimension's view for this business model; a
                        // number not found there is skipped silently.
                        Member member = dimension.getMember(viewId,rangeNumber);
                        if (member != null) {//成员
                            List<Member> members = member.getAllMembers();
                            all.addAll(members.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                            continue;
                        }
                    }

                }

                // Property value ids are expanded into "memberNumber#valueNumber" strings from
                // getOrgNumber.
                if (!propertyIds.isEmpty()) {
                    all.addAll(getOrgNumber(propertyIds, dimension.getId()));
                }
                if (!all.isEmpty()) {
                    if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                        // The numbers are stored as one comma-joined string; passing through a
                        // HashSet means the stored order is not the collected order.
                        orgParams.add(new Object[]{String.join(",", new HashSet<>(all)), entryId});
                    } else {
                        bizParams.add(new Object[]{String.join(",", new HashSet<>(all)), entryId});
                    }
                }

                // The entry is recorded even when nothing resolved, in which case the merge adds
                // an empty set.
                Map<String, Set<String>> dimMember = centRangeMap.computeIfAbsent(entryId, key -> Maps.newHashMap());
                dimMember.put(dimNumber, all);
            }
            // Entries with nothing resolved for either side skip the database write.
            if (orgParams.size() <= 0 && bizParams.size() <= 0) {
                continue;
            }
            // Each entry is written in its own new transaction, so it commits independently of any
            // caller transaction; on failure it is rolled back and rethrown as KDBizException
            // carrying only the message.
            try (TXHandle th = TX.requiresNew()) {
                try {
                    // For an organization setting the org numbers go into frangenumbers and
                    // fentityrangenumbers is blanked; for a business-dimension setting business
                    // numbers go into frangenumbers and org numbers into fentityrangenumbers,
                    // matching the columns the query reads.
                    if (SysDimensionEnum.Entity.getNumber().equals(centralized.getDimNumber())) {
                        if(!orgParams.isEmpty()) {
                            DB.executeBatch(BgBaseConstant.epm,
                                   "update t_eb_centralized_range set frangenumbers = ?, fentityrangenumbers = ' ' where fentryid = ?",
                                    orgParams);
                        }
                    } else {
                        if(!bizParams.isEmpty()) {
                            DB.executeBatch(BgBaseConstant.epm, "update t_eb_centralized_range set frangenumbers = ? where fentryid = ?",
                                    bizParams);
                        }
                        if(!orgParams.isEmpty()) {
                            DB.executeBatch(BgBaseConstant.epm,
                                    "update t_eb_centralized_range set fentityrangenumbers = ? where fentryid = ?",
                                    orgParams);
                        }
                    }
                } catch (Exception ex) {
                    th.markRollback();
                    throw new KDBizException(ex.getMessage());
                }
            }
        }

        return centRangeMap;
    }

    /**
     * Returns null when the string is empty or cache or stats is null; otherwise the cached set
     * for that exact string, so settings with identical strings get the same set instance.
     */
    private static Set<String> parseAccount(String accountStr, Map<String, Set<String>> cacheMap, LogStats stats) {
        if (!StringUtils.isEmpty(accountStr) && cacheMap != null && stats != null) {
            Set<String> numbers = cacheMap.computeIfAbsent(accountStr, key->{
                Set<String> _numbers = Sets.newLinkedHashSet();
                // For example '{"number":"A1"}@{"number":"A2"}' yields {A1, A2}, in piece order,
                // and pieces without a number add nothing.
                String[] accounts = accountStr.split("@");
                if (accounts != null) {
                    for (String account : accounts) {
                        if (!StringUtils.isEmpty(account)) {
                            try {
                                // A piece that fails to parse is logged and skipped, so one bad
                                // piece does not drop the other accounts.
                                Map<String, String> objMap = JSONUtils.parse(account, Map.class);
                                if (objMap != null) {
                                    String _account = objMap.get("number");
                                    if (StringUtils.isNotEmpty(_account)) {
                                        _numbers.add(_account);
                                    }
                                }
                            } catch (Throwable ex) {
                                stats.addInfo("parse-error:" + account);
                            }
                        }
                    }
                }
                return _numbers;
            });

            return numbers;
        }
        return null;
    }

    /**
     * 解析分配范围行的组织成员
     */
    private static String[] parseCentOrgMember(Row row) {
        // Returns a three-element array of id, name and number, or null for a null row.
        if (row != null) {
            //member:{entity(id),entity.name,entity.number}
            String[] member = new String[3];
            member[0] = row.getString("orgrange.entity");
            member[1] = row.getString("orgrange.entity.name");
            member[2] = row.getString("orgrange.entity.number");
            return member;
        }
        return null;
    }

    /**
     * 解析逗号分隔的分配范围编码
     */
    private static Set<String> parseRange(String range) {
        // "A,B,A" yields {A, B}; the set is a HashSet, so order is not kept, and a null input
        // gives null.
        if (range == null) {
            return null;
        }

        String[] tmpStr = range.split(",");

        return tmpStr != null && tmpStr.length > 0 ? Sets.newHashSet(tmpStr) : null;
    }

    /**
     * Joins entity structure members, their property values and the custom property values,
     * keeping rows for this dimension whose value id is among the given ids; a member with several
     * matching values yields one string per value.
     */
    private static List<String> getOrgNumber(List<Long> propertyIds, Long dimensionId) {
        List<String> orgNumbers = new ArrayList<>();

        StringBuilder sql = new StringBuilder(
                "select a.fnumber ,b.fpropertyvalueid,c.fnumber as propvaluenumber from t_eb_structofent a,t_eb_memberpropertyvalue b,t_eb_custompropertyvalue c ");
        sql.append("where a.fid = b.fid and b.fpropertyvalueid = c.fid and a.fdimensionid = ");
        sql.append(dimensionId).append(" and b.fpropertyvalueid in (");
        sql.append(StringUtils.join(propertyIds, ",")).append(")");

        // Runs on the epm route; no rows leaves the list empty, so the caller adds nothing for
        // those properties.
        try (DataSet ds = DB.queryDataSet("dimensionpropertyById", DBRoute.of("epm"), sql.toString(), null);){
            if (ds != null) {
                Row row = null;
                while (ds.hasNext()) {
                    row = ds.next();
                    orgNumbers.add(row.getString("fnumber") + "#" + row.getString("propvaluenumber"));
                }
            }
        }

        return orgNumbers;
    }
}
