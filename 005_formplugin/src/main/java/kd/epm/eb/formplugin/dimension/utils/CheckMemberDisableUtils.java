/*
 * Finds which of the given members of a model dimension carry fdisable = '1' in t_eb_structofent.
 * checkDisableMember turns any hit into a business exception that blocks moving members under a
 * disabled target. getDisableMember returns the ids of all hits.
 */
package kd.epm.eb.formplugin.dimension.utils;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 维度成员禁用校验
 */
public class CheckMemberDisableUtils {

    public static CheckMemberDisableUtils get() {
        return new CheckMemberDisableUtils();
    }

    /**
     * 校验成员是否禁用，存在禁用成员时抛出异常
     *
     * @param modelId      模型
     * @param dimensionId  维度
     * @param memberIdsAry 成员id
     */
    public boolean checkDisableMember(Long modelId, Long dimensionId, Object[] memberIdsAry) {
        SqlBuilder sql = new SqlBuilder();
        // top 1 suffices because a single disabled member already fails the check.
        sql.append("select top 1 fid from t_eb_structofent where fmodelid = ? and fdimensionId = ? and ", modelId, dimensionId);
        sql.appendIn("fid", memberIdsAry);
        sql.append(" and fdisable = '1'");
        try (DataSet ds = DB.queryDataSet("checkDisable", BgBaseConstant.epm, sql)) {
            if (ds != null && ds.hasNext()) {
                // A disabled member raises an exception instead of returning true, so callers get
                // false only when none of the members is disabled.
                throw new KDBizException(ResManager.loadKDString("不能将成员移动到目标禁用成员下，请检查。", "MemberMoveUtils_0", "epm-eb-formplugin"));
            }
        }
        return false;
    }

    /**
     * 查询成员中已禁用的成员
     * @param modelId      模型
     * @param dimensionId  维度
     * @param memberIdsAry 成员id
     * @return 禁用成员id
     */
    public Set<Long> getDisableMember(Long modelId, Long dimensionId, Object[] memberIdsAry){
        // The linked set keeps the database row order and drops duplicate ids; an empty result
        // means no member is disabled.
        Set<Long> disableIds = Sets.newLinkedHashSet();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid from t_eb_structofent where fmodelid = ? and fdimensionId = ? and ", modelId, dimensionId);
        sql.appendIn("fid", memberIdsAry);
        sql.append(" and fdisable = '1'");
        try (DataSet ds = DB.queryDataSet("checkDisable", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    disableIds.add(row.getLong("fid"));
                }
            }
        }

        return disableIds;
    }

}
