/*
 * Checks whether members are still referenced by reading active rows (fstatus '1') of
 * t_eb_memberquote for one model and dimension. checkQuote returns only the referenced member ids.
 * checkQuoteResult groups the matching rows by their type column and passes them to
 * getQuoteResult, which looks up the owning resources in t_eb_memberquoteentry and builds a
 * length-capped message through the inherited buildMsgInfo. Both methods first hand the request to
 * the inherited getChildren and log begin and end markers through LogStats, ending in a finally
 * block.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

import org.jetbrains.annotations.NotNull;

public class QuoteCheck extends AbstractQuoteCheck {

    /**
     * Each call returns a new instance.
     */
    public static QuoteCheck get() {
        return new QuoteCheck();
    }

    @Override
    public Set<Long> checkQuote(@NotNull CheckQuote checkQuote) {
        LogStats stats = new LogStats("member-quote-log:");
        stats.addInfo("begin-checkDataQuote.");
        // An empty member set returns at once, before getChildren runs or any query is made.
        if (checkQuote.getMemberIds().isEmpty()) {
            stats.addInfo("memberIds is null.");
            log.info(stats.toString());
            return Collections.emptySet();
        }

        getChildren(checkQuote);

        SqlBuilder sql = new SqlBuilder();
        sql.append("select fmemberid from ").append("t_eb_memberquote");
        sql.append(" where fmodelid = ?", checkQuote.getModelId());
        // For DIMENSION-type checks the member filter is dropped, so any active quote on the
        // dimension counts. The check is narrowed to one dataset only when a dataset id is set.
        if(checkQuote.getMemberType() == MemberTypeEnum.DIMENSION.getType() && IDUtils.isNotNull(checkQuote.getDatasetId())){
            sql.append(" and fdatasetid = ?", checkQuote.getDatasetId());//支持根据数据集id查询
        }
        sql.append(" and fdimensionid = ?", checkQuote.getDimensionId());
        if(checkQuote.getMemberType() != MemberTypeEnum.DIMENSION.getType()){
            sql.append(" and ").appendIn("fmemberid", checkQuote.getMemberIds().toArray());
        }
        sql.append(" and fstatus = '1'");

        // Member ids are deduplicated, keeping query order.
        Set<Long> quoteIds = Sets.newLinkedHashSet();
        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    quoteIds.add(row.getLong(0));
                }
            }
        } finally {
            stats.addInfo("end-checkDataQuote.");
            log.info(stats.toString());
        }
        return quoteIds;
    }

    @Override
    public QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote) {
        LogStats stats = new LogStats("member-quote-log:");
        stats.addInfo("begin-checkQuoteResult.");
        // Here getChildren runs before the emptiness test, unlike in checkQuote, so the test sees
        // the member set as it stands after that call.
        getChildren(checkQuote);

        if (checkQuote.getMemberIds().isEmpty()) {
            stats.addInfo("memberIds is null.");
            log.info(stats.toString());
            return QuoteCheckResult.PASS_RESULT;
        }

        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fmemberid, ftype from ").append("t_eb_memberquote");
        sql.append(" where fmodelid = ?", checkQuote.getModelId());

        if (checkQuote.getMemberType() == MemberTypeEnum.DIMENSION.getType() && IDUtils.isNotNull(checkQuote.getDatasetId())) {
            sql.append(" and fdatasetid = ?", checkQuote.getDatasetId());//支持根据数据集id查询
        }
        sql.append(" and fdimensionid = ?", checkQuote.getDimensionId());
        if (checkQuote.getMemberType() != MemberTypeEnum.DIMENSION.getType()) {
            sql.append(" and ").appendIn("fmemberid", checkQuote.getMemberIds().toArray());
        }
        sql.append(" and fstatus = '1'");

        // Maps row type to a map of quote id (fid) to member id; quoteIds holds every fid for the
        // entry lookup.
        Map<Integer, Map<Long, Long>> typeMaps = Maps.newLinkedHashMap();
        Set<Long> quoteIds = Sets.newLinkedHashSet();
        try {
            try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)) {
                if (ds != null) {
                    for (Row row : ds) {
                        Map<Long, Long> quoteMaps = typeMaps.computeIfAbsent(row.getInteger(2), f -> Maps.newLinkedHashMap());
                        quoteMaps.put(row.getLong(0), row.getLong(1));
                        quoteIds.add(row.getLong(0));
                    }
                }
            }

            return getQuoteResult(checkQuote, typeMaps, quoteIds);
        } finally {
            stats.addInfo("end-checkQuoteResult.");
            log.info(stats.toString());
        }
    }

    private QuoteCheckResult getQuoteResult(CheckQuote checkQuote, Map<Integer, Map<Long, Long>> typeMaps, Set<Long> quoteIds) {
        // No matching quote rows means nothing references the members.
        if (quoteIds.isEmpty()) {
            return QuoteCheckResult.PASS_RESULT;
        }

        // 查询引用记录所在的资源及资源类型
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fquoteid, fsourcetype, fsourceid from ").append("t_eb_memberquoteentry");
        sql.append(" where ");
        sql.appendIn("fquoteid", quoteIds.toArray());
        // When the request names a resource, only entries of that resource type count, so quotes
        // held only by other resources pass.
        if (checkQuote.getResourceEnum() != null) {
            sql.append(" and fsourcetype =?", checkQuote.getResourceEnum().getType());
        }
        // Maps quote id to source type to source ids.
        Map<Long, Map<Integer, Set<Long>>> resourceMap = Maps.newLinkedHashMap();
        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    Map<Integer, Set<Long>> resTypeMap = resourceMap.computeIfAbsent(row.getLong(0), f -> Maps.newLinkedHashMap());
                    Set<Long> resources = resTypeMap.computeIfAbsent(row.getInteger(1), f -> Sets.newLinkedHashSet());
                    resources.add(row.getLong(2));
                }
            }
        }
        if (!resourceMap.isEmpty()) {
            StringBuilder msgBuilder = new StringBuilder();
            for (Map.Entry<Integer, Map<Long, Long>> entry : typeMaps.entrySet()) {
                buildMsgInfo(checkQuote, null, msgBuilder, entry.getKey(), entry.getValue(), resourceMap);
                // The length is checked after each type's text is added, so one type can push it
                // past 5000. It is then cut back to 5000 characters plus "......", and the
                // remaining types are left out.
                if (msgBuilder.length() > 5000) {
                    // 限制提示信息的最大长度
                    msgBuilder.setLength(5000);
                    msgBuilder.append("......");
                    break;
                }
            }
            // The result built with true and the message is returned only when at least one entry
            // row was found.
            return new QuoteCheckResult(true, msgBuilder.toString());
        } else {
            return QuoteCheckResult.PASS_RESULT;
        }
    }
}
