/*
 * Persists member quote relations in two tables: a main record per model, dataset, dimension and
 * member in t_eb_memberquote, and per-resource entry rows in t_eb_memberquoteentry that point at
 * it through fquoteid. save wraps the work with timing logs and turns a KDException into a
 * business error. _save then runs four steps in a fixed order: merge inputs that share a quote
 * key, insert missing main records, read their fids back into a dataset, dimension and member map,
 * and finally delete the resources' old entries and insert new ones. Each step depends on the one
 * before, since entries are only written for members whose main record was found.
 */
package kd.epm.eb.business.quote;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

/**
 * 保存成员引用对象
 */
public class QuoteSave {
    private static final Log log = LogFactory.getLog(QuoteSave.class);

    /**
     * Returns a new instance on every call; the class has no fields besides the static logger, so
     * instances share no state.
     */
    public static QuoteSave get() {
        return new QuoteSave();
    }


    /**
     * 保存引用关系数据
     */
    public void save(List<MemberQuoteDao> quotes) {
        LogStats stats = new LogStats("member-quote-log:");
        stats.addInfo("begin-save-quote.");
        try {
            _save(quotes, stats);
        } catch (KDException ex) {
            log.error("save-member-quote-error:", ex);
            throw new KDBizException(ResManager.loadKDString("保存引用关系数据重复，请稍后再试。",
                    "QuoteSave_0", "epm-eb-business", new Object[0]));
        } catch (Exception ex) {
            // Other exceptions are logged and rethrown unchanged.
            log.error("save-member-quote-error:", ex);
            throw ex;
        } finally {
            // Runs on success and failure alike, so the collected timings are logged either way.
            stats.add("end-save-quote.");
            log.info(stats.toString());
        }

    }

    private void _save(List<MemberQuoteDao> quotes, LogStats stats) {
        // Null or empty input only records a note, and the database is not touched.
        if (quotes == null || quotes.isEmpty()) {
            stats.addInfo("memberQuotes is null.");
            return;
        }
        // 处理相同的关联
        quotes = mergeQuote(quotes);
        // 处理关联对象
        buildQuoteData(quotes, stats);
        // 查询关联主键关系
        Map<Long, Map<Long, Map<Long, Long>>> modelQuote = queryQuoteData(quotes);
        // 保存关联关系
        saveQuote(quotes, modelQuote, stats);
    }

    /**
     * 1.相同关联的记录
     */
    private List<MemberQuoteDao> mergeQuote(List<MemberQuoteDao> quotes) {
        if (quotes == null || quotes.isEmpty()) {
            return quotes;
        }
        // Quotes are grouped by getQuoteKey in first-seen order. The first quote of a key builds a
        // new dao from its model, dataset, dimension, resource, resource id and range map. Every
        // quote of that key, including the first, then adds its member ids and merges its range,
        // view and extension data into it.
        Map<String, MemberQuoteDao> quoteDaoMap = Maps.newLinkedHashMap();
        for (MemberQuoteDao _quote : quotes) {
            MemberQuoteDao quote = quoteDaoMap.computeIfAbsent(_quote.getQuoteKey(),
                    f -> new MemberQuoteDao(_quote.getModelId(), _quote.getDatasetId(),
                            _quote.getDimensionId(), _quote.getResource(), _quote.getResourceId(),
                            _quote.getMemberRangeMap()));
            // Dataset id and member type are overwritten for each quote, so the last quote of a
            // key decides them.
            quote.setDatasetId(_quote.getDatasetId());
            quote.setMemberType(_quote.getMemberType());
            quote.getMemberIds().addAll(_quote.getMemberIds());
            // 合并指标范围属性
            CollectionUtils.merge(quote.getMemberRangeMap(), _quote.getMemberRangeMap());
            // 合并视图属性
            CollectionUtils.merge(quote.getMemberViewMap(), _quote.getMemberViewMap());
            // 合并扩展属性
            quote.mergeExtInfo(_quote.getExtInfo());
        }
        return new ArrayList<>(quoteDaoMap.values());
    }

    /**
     * 2.预先保存所有主表的关系记录
     */
    private void buildQuoteData(List<MemberQuoteDao> quotes, LogStats stats) {
        stats.add("begin-buildQuoteData.");
        // Inserts one main record per member with status '1', but only when no row with the same
        // model, dataset, dimension and member exists. The derived table unions any stored row
        // with the parameter row, and the not exists check then drops both if a row is present, so
        // a member already stored when the batch runs is skipped.
        String insert = "insert into t_eb_memberquote(fid, fmodelid, fdatasetid, fdimensionid, " +
                "fmemberid, ftype, fstatus) select ?, a.fmodelid, a.fdatasetid, a.fdimensionid, a.fmemberid, a.ftype, '1' " +
                "from (select fmodelid, fdatasetid, fdimensionid, fmemberid, ftype  from t_eb_memberquote where fmodelid = ? and fdatasetid = ? " +
                "and fdimensionid = ? and fmemberid = ?" +
                " union select ?, ?, ?, ?, ?) as a where not exists (select fid from t_eb_memberquote where fmodelid = ? and fdatasetid = ? and fdimensionid = ? and fmemberid = ?)";
        List<Object[]> sqlParams = new LinkedList<>();
        int exeCount = 0;
        // Rows are flushed in batches of 1000 counted across all quotes; for example, 2500 new
        // members run as two batches of 1000 inside the loop and the last 500 after it.
        int exeMax = 1000;
        for (MemberQuoteDao quote : quotes) {
            Long modelId = quote.getModelId();
            Long datasetId = quote.getDatasetId();
            Long dimensionId = quote.getDimensionId();
            int index = 0;
            // Ids are reserved for every member of the quote, but index advances only for inserted
            // members, so skipped members leave their ids unused.
            long[] ids = DBServiceHelper.genLongIds("t_eb_memberquote", quote.getMemberIds().size());
            // Members already stored for this model, dataset and dimension are read first, so they
            // are never sent to the insert.
            Set<Long> existData = beforeCheck(quote);
            for (Long memberId : quote.getMemberIds()) {
                if (checkExist(existData, memberId)) {
                    continue;
                }
                // Parameter order follows the placeholders: the new fid, the four keys for the
                // stored-row select, the four keys plus member type for the union row, and the
                // four keys again for the not exists check.
                sqlParams.add(new Object[]{ids[index++], modelId, datasetId, dimensionId, memberId, modelId, datasetId, dimensionId, memberId, quote.getMemberType().getType(), modelId, datasetId, dimensionId, memberId});
                if (++exeCount >= exeMax && !sqlParams.isEmpty()) {
                    DB.executeBatch(BgBaseConstant.epm, insert, sqlParams);
                    sqlParams.clear();
                    exeCount = 0;
                }
            }
        }
        if (!sqlParams.isEmpty()) {
            stats.addInfo("execute size = " + sqlParams.size());
            DB.executeBatch(BgBaseConstant.epm, insert, sqlParams);
        }
        stats.add("end-buildQuoteData.");
    }

    /**
     * 预先检查数据是否已经插入过，如果有返回数据
     */
    private Set<Long> beforeCheck(MemberQuoteDao quote) {
        // With no members there is nothing to query; the empty set means checkExist skips only ids
        // that IDUtils.isNull rejects.
        if (quote.getMemberIds() == null || quote.getMemberIds().isEmpty()) {
            return Collections.emptySet();
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fmemberid from t_eb_memberquote " +
                        "where fmodelid = ? and fdimensionid = ? and fdatasetid = ? and ",
                new Object[]{quote.getModelId(), quote.getDimensionId(), quote.getDatasetId()});
        sql.appendIn("fmemberid", quote.getMemberIds().toArray(new Long[0]));
        Set<Long> existData = new LinkedHashSet<>(1000);
        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    existData.add(row.getLong("fmemberid"));
                }
            }
        }
        return existData;
    }

    /**
     * 检查是否已经存在数据
     */
    private boolean checkExist(Set<Long> existData, Long memberId) {
        // Members for which IDUtils.isNull holds count as existing, so buildQuoteData never
        // inserts a main record for them.
        if (IDUtils.isNull(memberId)) {
            // 成员为空的情况
            return true;
        }
        return existData.contains(memberId);
    }

    /**
     * 3.组织关联键值关系
     */
    private Map<Long, Map<Long, Map<Long, Long>>> queryQuoteData(List<MemberQuoteDao> quotes) {
        if (quotes.isEmpty()) {
            return Collections.emptyMap();
        }
        // Builds a map from dataset id to dimension id to member id to fid. Quotes that have no
        // members, or whose members have no main record, add nothing here, and saveQuote then
        // skips them.
        Map<Long, Map<Long, Map<Long, Long>>> modelQuotes = Maps.newLinkedHashMap();
        for (MemberQuoteDao quote : quotes) {
            // 查询主表的数据
            Map<Long, Long> _memberQuote = queryMemberQuote(quote);
            if (_memberQuote == null || _memberQuote.isEmpty()) {
                continue;
            }
            Map<Long, Map<Long, Long>> dimQuotes = modelQuotes.computeIfAbsent(quote.getDatasetId(), f -> Maps.newLinkedHashMap());
            Map<Long, Long> memberQuotes = dimQuotes.computeIfAbsent(quote.getDimensionId(), f -> Maps.newLinkedHashMap());
            // Members from quotes sharing dataset and dimension land in one map keyed by member id;
            // the outer key is the dataset, so quotes of different datasets keep their own fids.
            memberQuotes.putAll(_memberQuote);
        }
        return modelQuotes;
    }

    /**
     * 查询主表的关联主键关系
     */
    private Map<Long, Long> queryMemberQuote(MemberQuoteDao quote) {
        // Returns null rather than an empty map when there are no members; queryQuoteData handles
        // both cases the same way.
        if (quote == null || quote.getMemberIds() == null || quote.getMemberIds().size() == 0) {
            return null;
        }
        Map<Long, Long> memberQuote = Maps.newHashMapWithExpectedSize(quote.getMemberIds().size());
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fmemberid from ")
                .append("t_eb_memberquote")
                .append(" where fmodelid = ?", new Object[]{quote.getModelId()})
                .append(" and fdatasetid = ?", new Object[]{quote.getDatasetId()})
                .append(" and fdimensionid = ?", new Object[]{quote.getDimensionId()})
                .append(" and ")
                .appendIn("fmemberid", quote.getMemberIds().toArray(new Long[0]));
        try (DataSet ds = DB.queryDataSet("query-member-quote", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    // If several rows share a member id, the fid of the last row read wins.
                    memberQuote.put(row.getLong("fmemberid"), row.getLong("fid"));
                }
            }
        }
        return memberQuote;
    }

    /**
     * 4.提取资源类型的数据统一删除，再保存关联关系
     */
    private void saveQuote(List<MemberQuoteDao> quotes, Map<Long, Map<Long, Map<Long, Long>>> modelQuotes, LogStats stats) {
        if (quotes.isEmpty()) {
            return;
        }
        //提取资源类型的数据，统一删除
        Map<MemberQuoteResourceEnum, Set<Long>> resourceMap = Maps.newLinkedHashMap();
        for (MemberQuoteDao quote : quotes) {
            Set<Long> resourceIds = resourceMap.computeIfAbsent(quote.getResource(), f -> Sets.newLinkedHashSet());
            resourceIds.add(quote.getResourceId());
        }
        //先删除再处理
        QuoteDelete delete = QuoteDelete.get();
        for (Map.Entry<MemberQuoteResourceEnum, Set<Long>> entry : resourceMap.entrySet()) {
            delete.delete(entry.getKey().getType(), entry.getValue());
        }
        //保存
        String sql = "insert into t_eb_memberquoteentry(fid, fquoteid, fsourcetype, fsourceid, frange, fviewid, fext)" +
                " values (?,?,?,?,?,?,?)";
        List<Object[]> sqlParams = Lists.newArrayListWithExpectedSize(quotes.size());
        // Range index written when a member has no ranges of its own.
        final int ONLY = RangeEnum.ONLY.getIndex();
        Set<Long> quoteIds = Sets.newLinkedHashSet();
        String extStr = null;
        for (MemberQuoteDao quote : quotes) {
            // Quotes and members without a fid from queryQuoteData are skipped silently, so they
            // get no entry rows.
            Map<Long, Map<Long, Long>> dimQuotes = modelQuotes.get(quote.getDatasetId());
            if (dimQuotes == null) {
                continue;
            }
            Map<Long, Long> memberQuotes = dimQuotes.get(quote.getDimensionId());
            if (memberQuotes == null) {
                continue;
            }
            Map<Long, Set<Integer>> memberRangeMap = quote.getMemberRangeMap();
            Map<Long, Long> memberViewMap = quote.getMemberViewMap();
            for (Long memberId : quote.getMemberIds()) {
                Long quoteId = memberQuotes.get(memberId);
                if (quoteId == null) {
                    continue;
                }
                // View id is 0 when the quote has no view map or the map has no entry for this
                // member.
                Long viewId = memberViewMap != null ? memberViewMap.get(memberId) : Long.valueOf(0L);
                viewId = viewId != null ? viewId : 0L;
                extStr = null;
                if (quote.getExtInfo() != null) {
                    Map<String, String> extInfo = quote.getExtInfo().get(memberId);
                    if (extInfo != null && !extInfo.isEmpty()) {
                        extStr = JSON.toJSONString(extInfo);
                    }
                    // The JSON of the member's extension info is cut to its first 256 characters;
                    // a 300-character string keeps only 256.
                    if (extStr != null && extStr.length() > 256) {
                        extStr = extStr.substring(0, 256);
                    }
                }
                // A member with ranges {1, 2} gets two entry rows with the same fquoteid, view and
                // ext; a member without ranges gets a single row with the ONLY range.
                Set<Integer> ranges = memberRangeMap.get(memberId);
                if (CollectionUtils.isNotEmpty(ranges)) {
                    for (Integer range : ranges) {
                        sqlParams.add(new Object[]{null, quoteId,
                                quote.getResource().getType(), quote.getResourceId(), range, viewId,
                                extStr});
                        quoteIds.add(quoteId);
                    }
                } else {
                    sqlParams.add(new Object[]{null, quoteId,
                            quote.getResource().getType(), quote.getResourceId(), ONLY, viewId,
                            extStr});
                    quoteIds.add(quoteId);
                }

            }
        }
        if (!sqlParams.isEmpty()) {
            // Entry fids stay null while rows are built and are filled here from one id block, one
            // id per row in list order.
            long[] ids = DBServiceHelper.genLongIds("t_eb_memberquoteentry", sqlParams.size());
            int in = ids.length;
            for (int i = 0; i < in; i++) {
                sqlParams.get(i)[0] = ids[i];
            }
            DB.executeBatch(BgBaseConstant.epm, sql, sqlParams);
            SqlBuilder upSql = new SqlBuilder();
            // Sets status '1' on each main record that received entries, covering records that
            // existed before this save as well as the new ones.
            upSql.append("update ").append("t_eb_memberquote")
                    .append(" set fstatus = '1' where ").appendIn("fid", quoteIds.toArray());
            DB.execute(BgBaseConstant.epm, upSql);
        }
    }
}
