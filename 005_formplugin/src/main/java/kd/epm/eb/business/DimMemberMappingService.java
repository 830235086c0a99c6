/*
 * Answers whether a dimension member is still referenced by either of two member-mapping tables,
 * one matched by member id and one by member number. checkMemberQuate queries the mapping rows
 * directly with SQL. checkMemberQuateByEb first resolves the member's number through
 * getMemberNumber, then checks the ORM entity. Both return false without querying for a zero model
 * id or an empty dimension number.
 */
package kd.epm.eb.business;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 维度成员映射引用检查.
 */
public class DimMemberMappingService {

    private static final DimMemberMappingService INSTANCE = new DimMemberMappingService();

    private DimMemberMappingService() {
    }

    public static DimMemberMappingService getInstance() {
        return INSTANCE;
    }

    /**
     * 成员是否被预算控制的维度成员映射（eb_dimmembermapping）引用.
     */
    public boolean checkMemberQuate(long modelId, String dimNumber, long memberId) {
        // Zero ids or an empty dimension cannot match a mapping, so no query is run.
        if (modelId == 0L || memberId == 0L || StringUtils.isEmpty(dimNumber)) {
            return false;
        }
        SqlBuilder sql = new SqlBuilder();
        // top 1 stops at the first matching mapping row, since only existence matters; values are
        // bound through ? parameters.
        sql.append("select top 1 m.fdimmemberid from t_eb_membermapping m inner join t_eb_dimmembermapping d on m.fid = d.fid");
        sql.append(" where d.fmodel = ?", modelId);
        sql.append(" and d.fdim = ?", dimNumber);
        sql.append(" and m.fdimmemberid = ?", memberId);
        // The DataSet is closed by try-with-resources, and any row present means the member is
        // referenced.
        try (DataSet ds = DB.queryDataSet("checkMemberQuate", BgBaseConstant.epm, sql)) {
            return ds != null && ds.hasNext();
        }
    }

    /**
     * 成员是否被数据采集的维度成员映射（eb_ebdimmembermap）引用.
     */
    public boolean checkMemberQuateByEb(long modelId, String dimNumber, long memberId) {
        if (modelId == 0L || StringUtils.isEmpty(dimNumber)) {
            return false;
        }
        // This mapping stores member numbers, so the id is turned into a number first; a member
        // that cannot be found gives false.
        String memberNumber = getMemberNumber(modelId, dimNumber, memberId);
        if (StringUtils.isEmpty(memberNumber)) {
            return false;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimnumber", "=", dimNumber);
        filter.and("entryentity.dimmemnumber", "=", memberNumber);
        return QueryServiceHelper.exists("eb_ebdimmembermap", filter.toArray());
    }

    private String getMemberNumber(long modelId, String dimNumber, long memberId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension.number", "=", dimNumber);
        filter.and("id", "=", memberId);
        SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
        // System dimensions keep their members in their own tree entity, given by
        // SysDimensionEnum; any other dimension number falls back to the user-defined member tree.
        String memberKey = dimEnum == null ? "epm_userdefinedmembertree" : dimEnum.getMemberTreemodel();
        DynamicObject member = QueryServiceHelper.queryOne(memberKey, "number", filter.toArray());
        return member == null ? null : member.getString("number");
    }
}
