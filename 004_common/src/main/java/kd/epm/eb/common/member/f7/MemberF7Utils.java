/*
 * Builds query conditions and runs lookups for member selection: a filter for a member's range,
 * the view-member rows chosen by a dimension view, and the member ids chosen by views based on
 * this model and dimension. It also opens the multi-dimension member picker as a modal form. The
 * methods are static and share no state; each lookup runs its own SQL against the epm data source.
 */
package kd.epm.eb.common.member.f7;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

import org.jetbrains.annotations.NotNull;

public class MemberF7Utils {
    /**
     * 成员范围 查询字段
     */
    public static QFilter getMemberRangeFilter(Long memberId, int rangeValue, final Map<Object, DynamicObject> members,
                                               @NotNull LogStats stats) {
        // Null means no condition: returned when the id or the map is missing, when the map has no
        // entry for the id, or when the range value matches none of the branches below.
        if (memberId == null || members == null) {
            return null;
        }
        // The map is looked up with a Long, so its keys must be Long values; an entry keyed by
        // another number type is not found.
        DynamicObject member = members.get(memberId);
        if (member == null) {
            stats.addInfo("no member. memberId =" + memberId);
            return null;
        }
        RangeEnum range = RangeEnum.getRangeByVal(rangeValue);
        QFilter filter = null;
        if (range == RangeEnum.ONLY) {
            filter = new QFilter(F7Constant.DEFAULT_FIELD_ID, "=", memberId);
        } else if (range == RangeEnum.DIRECTSUB_EXCLUDE || range == RangeEnum.DIRECTSUB) {
            // Direct children have this member as parent; DIRECTSUB adds the member itself with an
            // or, DIRECTSUB_EXCLUDE does not.
            filter = new QFilter(F7Constant.PARENT_MEMBER, "=", member.getLong("id"));
            if (range == RangeEnum.DIRECTSUB) {
                filter.or(F7Constant.DEFAULT_FIELD_ID, "=", member.getLong(F7Constant.DEFAULT_FIELD_ID));
            }
        } else if (range == RangeEnum.ALL_EXCLUDE || range == RangeEnum.ALL) {
            // The !% suffix on the long number matches descendants at any depth; ALL also adds the
            // member itself.
            filter = new QFilter(F7Constant.DEFAULT_FIELD_LONG_NUMBER, "like",
                    member.getString(F7Constant.DEFAULT_FIELD_LONG_NUMBER) + "!%");
            if (range == RangeEnum.ALL) {
                filter.or(F7Constant.DEFAULT_FIELD_ID, "=", member.getLong(F7Constant.DEFAULT_FIELD_ID));
            }
        } else if (range == RangeEnum.PEERS_EXCLUDE || range == RangeEnum.PEERS) {
            // Siblings share the member's parent id, so this condition includes the member itself;
            // PEERS_EXCLUDE then drops it with an and on id.
            filter = new QFilter(F7Constant.PARENT_MEMBER, "=", member.getLong(F7Constant.DEFAULT_FIELD_PARENT));
            if (range == RangeEnum.PEERS_EXCLUDE) {
                filter.and(F7Constant.DEFAULT_FIELD_ID, "!=", member.getLong(F7Constant.DEFAULT_FIELD_ID));
            }
        } else if (range == RangeEnum.ALL_DETAIL || range == RangeEnum.ALL_DETAIL_INCLUDE) {
            filter = new QFilter(F7Constant.DEFAULT_FIELD_LONG_NUMBER, "like",
                    member.getString(F7Constant.DEFAULT_FIELD_LONG_NUMBER) + "!%");
            // Keeps only leaf rows among the descendants.
            filter.and(F7Constant.DEFAULT_LEAF_FIELD, "=", "1");
            if (range == RangeEnum.ALL_DETAIL_INCLUDE) { //含自身且明细
                filter.or(F7Constant.DEFAULT_FIELD_ID, "=", member.getLong(F7Constant.DEFAULT_FIELD_ID));
            }
        } else if (range == RangeEnum.ALL_NOTDETAIL) { //所有非明细成员
            filter = new QFilter(F7Constant.DEFAULT_FIELD_LONG_NUMBER, "like",
                    member.getString(F7Constant.DEFAULT_FIELD_LONG_NUMBER) + "!%");
            // Non-leaf descendants only; the member itself is not added here.
            filter.and(F7Constant.DEFAULT_LEAF_FIELD, "=", "0");
        }
        return filter;
    }




    /**
     * 基础成员被视图选中的成员
     */
    public static Set<Long> queryViewMemberId(@NotNull Long modelId, Long viewId){
        // Returns null rather than an empty set when IDUtils.isNull rejects the view id, so
        // callers must tell null from empty.
        if (IDUtils.isNull(viewId)) {
            return null;
        }
        SqlBuilder sql = new SqlBuilder();
        // Matches the given view and every view whose parent it is, keeps rows with fmembersource
        // 1, and returns the row ids from fid, not fmemberid.
        sql.append("select fid from t_eb_viewmember where fmodelid = ? and fviewid in (select fid from t_eb_dimensionview where fparentid = ? or fid = ?) and fmembersource = '1'", modelId, viewId, viewId);
        Set<Long> viewMemberIds = Sets.newLinkedHashSetWithExpectedSize(1024);
        try (DataSet ds1 = DB.queryDataSet("queryViewMemberId", BgBaseConstant.epm, sql)) {
            if(ds1!=null){
                for(Row row : ds1){
                    viewMemberIds.add(row.getLong("fid"));
                }
            }
        }
        return viewMemberIds;
    }

    /**
     * 获取 基础视图被视图选定的成员ids
     */
    public static Set<Long> queryBaseViewMemberId(@NotNull Long modelId,@NotNull Long dimensionId) {
        SqlBuilder sql = new SqlBuilder();
        // First collects views whose base view is a view of this model and dimension with fsource
        // 1.
        sql.append("select fid from t_eb_dimensionview where fbaseviewid in (select fid from t_eb_dimensionview where fmodelid = ? and fdimensionid = ? and fsource = '1')", modelId, dimensionId);
        Set<Long> viewIds = Sets.newLinkedHashSet();
        Set<Long> viewMemberIds = Sets.newLinkedHashSetWithExpectedSize(128);
        try (DataSet ds1 = DB.queryDataSet("queryViewMemberId", BgBaseConstant.epm, sql)) {
            if (ds1 != null) {
                for (Row row : ds1) {
                    viewIds.add(row.getLong("fid"));
                }
            }
        }
        // With no such views the second query is skipped and an empty set is returned.
        if (!viewIds.isEmpty()) {
            sql = new SqlBuilder();
            // appendIn expands the collected view ids into an in list; fmemberid is read here, so
            // the result holds member ids, unlike queryViewMemberId.
            sql.append("select fid, fmemberid from t_eb_viewmember where fmodelid = ? and ", modelId)
                    .appendIn("fviewid", viewIds.toArray())
                    .append(" and fmembersource = '1'");

            try (DataSet ds1 = DB.queryDataSet("queryViewMemberId", BgBaseConstant.epm, sql)) {
                if (ds1 != null) {
                    for (Row row : ds1) {
                        viewMemberIds.add(row.getLong("fmemberid"));
                    }
                }
            }
        }
        return viewMemberIds;
    }

    /**
     * 打开多维度成员选择界面
     *
     * @param dimNums 要选择的维度编码集合
     * @param modelId 模型Id
     * @param bizModelId 业务模型id
     * @param showVrMember boolean 是否展示虚拟成员
     * @param formView IFormView
     * @param formParam 初始化参数
     * @param closeCallBack 回调对象
     */
    public static void openMultiDimMemberF7(List<String> dimNums, Long modelId, Long bizModelId, boolean showVrMember,
                                            IFormView formView, Map<String, Object> formParam,
                                            CloseCallBack closeCallBack) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_batseldimgroupmemb");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);//模态弹窗
        // The business model id is added only when IDUtils.isNotEmptyLong accepts it.
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        if (IDUtils.isNotEmptyLong(bizModelId)) {
            formShowParameter.setCustomParam("KEY_BUSMODEL_ID", bizModelId);
        }
        formShowParameter.setCustomParam("mutildimf7_dimNums", dimNums);
        formShowParameter.setCustomParam("mutildimf7_showVr", showVrMember);
        // formParam is copied after the fixed parameters, so a key it shares with them, such as
        // KEY_MODEL_ID, replaces the value set above.
        if (formParam != null) {
            formShowParameter.getCustomParams().putAll(formParam);
        }
        if (closeCallBack != null) {
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        formView.showForm(formShowParameter);

    }
}
