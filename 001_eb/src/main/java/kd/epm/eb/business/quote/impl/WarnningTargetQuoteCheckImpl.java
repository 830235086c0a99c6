/*
 * Finds the warning targets that use any of the checked members in the checked dimension, as a map
 * from member id to target ids. getDataSet joins target headers and entries on fentryid and
 * returns distinct (fid, fmember) rows. getResourceMap then groups those rows by member.
 */
package kd.epm.eb.business.quote.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.ICustomQuoteCheck;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 预警指标
 */
public class WarnningTargetQuoteCheckImpl implements ICustomQuoteCheck {

    @Override
    public Map<Long, Set<Long>> getResourceMap(@NotNull CheckQuote checkQuote, @NotNull Object[] checkParam) {
        List<Map<String, Object>> rows = getDataSet(checkQuote.getMemberIds(), checkQuote.getDimensionId());

        // Rows (fid 1, member 10), (2, 10) and (1, 11) give {10: [1, 2], 11: [1]}. A member with
        // no row has no key.
        Map<Long, Set<Long>> memberMap = rows.stream().collect(Collectors.groupingBy(
                k -> IDUtils.toLong(k.get("fmember")),
                Collectors.mapping(v -> IDUtils.toLong(v.get("fid")), Collectors.toSet()))
        );
        return memberMap;
    }

    /**
     * 查询预警指标和成员关系
     */
    private List<Map<String, Object>> getDataSet(Set<Long> members, Long dimensionId) {
        // The number of placeholders comes from members.size(), so it always equals the number of
        // values bound from members.toArray() below.
        String sql = "select distinct fid,fmember from t_eb_warnningtarget a,t_eb_warnningtargetentity b where a.fentryid = b.fentryid and  b.fdimension = " + dimensionId
                + " and b.fmember in (" + SqlBatchUtils.getBatchParamsSql(members.size()) + ")";
        // try-with-resources closes the DataSet after transDataSet has turned it into row maps.
        try (DataSet ds = DB.queryDataSet("WarnningTargetQuoteCheck", BgBaseConstant.epm, sql, members.toArray())) {
            List<Map<String, Object>> rows = CommonServiceHelper.transDataSet(ds);
            return rows;
        }
    }
}
