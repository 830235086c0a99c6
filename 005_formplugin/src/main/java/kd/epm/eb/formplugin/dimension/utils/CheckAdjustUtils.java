/*
 * Finds whether dimension members are used by adjustment bills. It queries the bill header table
 * t_eb_adjustbill and the detail table t_eb_adjdetail on the epm route. checkAdjustBill answers
 * yes or no for entity members within a set of business models. getAdjustBill returns the member
 * ids that do occur, choosing the column by dimension type: a header column, a per-business-model
 * custom-dimension column, a fieldmapped custom column, or a detail column from ADJUST_FIELDS.
 * Instances hold no state.
 */
package kd.epm.eb.formplugin.dimension.utils;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 说明：检查是否有关联调整单
 *
 */
public class CheckAdjustUtils {


    /**
     * Returns a fresh instance each time; since no fields are held, instances are interchangeable.
     */
    public static CheckAdjustUtils get() {
        return new CheckAdjustUtils();
    }

    public boolean checkAdjustBill(Long modelId, Set<Long> busModelIds, Object[] memberIdsAry) {
        // A missing model id or an empty business-model set returns false without querying.
        if (IDUtils.isNull(modelId) || busModelIds == null || busModelIds.isEmpty()) {
            return false;
        }

        SqlBuilder sql = new SqlBuilder();
        // Matches the given ids against the detail entity column fentity only. The detail row's
        // bill must belong to the model and to one of the business models. "top 1" stops at the
        // first hit, because only existence matters.
        sql.append("select top 1 e.fentity from t_eb_adjdetail e where ").
                appendIn("e.fentity", memberIdsAry).
                append(" and exists (select t.fid from t_eb_adjustbill t where " +
                        "t.fmodel = ? and ", new Object[]{modelId}).
                appendIn("fbizmodelid", busModelIds.toArray()).
                append(" and t.fid = e.fid)", new Object[0]);
        try (DataSet ds = DB.queryDataSet("queryAdjustBillEntry", BgBaseConstant.epm, sql)) {
            if (ds == null || !ds.hasNext()) {
                return false;
            }
            return true;
        }
    }

    public Set<Long> getAdjustBill(DynamicObject model, DynamicObject dimension, Object[] memberIdsAry, IModelCacheHelper modelCache) {
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumberNew(dimension.getString("number"));
        // These dimensions are never looked up, so the result is an empty set and no query runs.
        if (SysDimensionEnum.Year == dimensionEnum
                || SysDimensionEnum.Period == dimensionEnum
                || SysDimensionEnum.BudgetPeriod == dimensionEnum
                || SysDimensionEnum.Scenario == dimensionEnum
                || SysDimensionEnum.Process == dimensionEnum
                || SysDimensionEnum.InternalCompany == dimensionEnum) {
            return Collections.emptySet();
        }

        Long modelId = model.getLong("id");
        Long dimensionId = dimension.getLong("id");
        // Default column for the dimension. It is null for dimensions absent from ADJUST_FIELDS
        // unless a custom column replaces it below.
        String _field = ADJUST_FIELDS.get(dimensionEnum);
        // A linked set drops ids found in several queries and keeps them in the order they were
        // found.
        Set<Long> adjustIds = Sets.newLinkedHashSet();
        SqlBuilder sql = new SqlBuilder();
        // 以下维度直接按调整单头字段查询
        if (SysDimensionEnum.DataType == dimensionEnum
                || SysDimensionEnum.Version == dimensionEnum
                || SysDimensionEnum.ChangeType == dimensionEnum
                || SysDimensionEnum.Currency == dimensionEnum) {
            // These four dimensions are held on the bill header, so the query reads
            // t_eb_adjustbill directly with no detail join.
            sql.append("select distinct " + _field + " from t_eb_adjustbill where fmodel = ? and ", new Object[]{modelId}).
                    appendIn(_field, memberIdsAry);
            try (DataSet ds = DB.queryDataSet("queryAdjustBillEntry", BgBaseConstant.epm, sql);) {
                if (ds != null) {
                    for (Row row : ds) {
                        adjustIds.add(row.getLong(0));
                    }
                }
            }
        } else {
            boolean isEb = BizModel.isEBByModel(model);
            boolean hasUserDefined = BgDimensionServiceHelper.hasUserDefinedDimension(dimension.getString("membermodel"));
            // In a non-EB model, a user-defined dimension may sit in a different custom column in
            // each business model, so each business model is queried separately.
            if (hasUserDefined && !isEb) {
                // 按业务模型分别定位自定义维度对应的明细字段
                List<Long> busModelIds = BusinessModelServiceHelper.getInstance().getBusModelIdsByModelId(modelId);
                if (busModelIds != null) {
                    List<Dimension> dimensions;
                    List<Dimension> userDefined = new ArrayList<>();
                    for (Long busModelId : busModelIds) {
                        // The list is reused, so it is cleared before collecting each business
                        // model's user-defined dimensions.
                        userDefined.clear();
                        dimensions = modelCache.getDimensionListByBusModel(busModelId);
                        for (Dimension _dimension : dimensions) {
                            if (BgDimensionServiceHelper.hasUserDefinedDimension(_dimension)) {
                                userDefined.add(_dimension);
                            }
                        }
                        // The column number is the 1-based position among user-defined dimensions.
                        // For example, with user-defined dimensions [A, B, C] and the target B,
                        // index reaches 2 and the column is fcustomdim2.
                        int index = 1;
                        for (Dimension _dimension : userDefined) {
                            if (_dimension.getId().compareTo(dimensionId) == 0) {
                                _field = "fcustomdim" + index;
                            }
                            index++;
                        }
                        // When no column name is set, the query for this business model is
                        // skipped.
                        if (!StringUtils.isNotEmpty(_field)) {
                            continue;
                        }
                        sql = new SqlBuilder();
                        sql.append("select distinct e." + _field + " from t_eb_adjdetail e where ").
                                appendIn("e." + _field, memberIdsAry).
                                append(" and exists (select t.fid from t_eb_adjustbill t where " +
                                        "t.fmodel = ? and t.fbizmodelid = ? and t.fid = e.fid)", new Object[]{modelId, busModelId});
                        try (DataSet ds = DB.queryDataSet("queryAdjustBillEntry", BgBaseConstant.epm, sql);) {
                            if (ds != null) {
                                for (Row row : ds) {
                                    adjustIds.add(row.getLong(0));
                                }
                            }
                        }
                    }
                }
            } else {
                // 有自定义维度
                if (hasUserDefined && isEb) {
                    // In an EB model the column comes from the dimension's fieldmapped value:
                    // "dim3" becomes fcustomdim3. A missing value stops the lookup with an
                    // exception.
                    String fieldMapped = dimension.getString("fieldmapped");
                    if (!StringUtils.isNotEmpty(fieldMapped)) {
                        throw new KDBizException("");
                    }
                    _field = "fcustomdim" + fieldMapped.replaceFirst("dim", "");
                }
                // Other dimensions use the ADJUST_FIELDS column on the detail table, for example
                // Entity to fentity and Account to faccount. The query is scoped by model only.
                sql.append("select distinct e." + _field + " from t_eb_adjdetail e where ").
                        appendIn("e." + _field, memberIdsAry).
                        append(" and exists (select t.fid from t_eb_adjustbill t where " +
                                "t.fmodel = ? and t.fid = e.fid)", new Object[]{model.getLong("id")});
                try (DataSet ds = DB.queryDataSet("queryAdjustBillEntry", BgBaseConstant.epm, sql);) {
                    if (ds != null) {
                        for (Row row : ds) {
                            adjustIds.add(row.getLong(0));
                        }
                    }
                }
            }
        }
        return adjustIds;
    }

    // 默认的字段映射关系
    private final static Map<SysDimensionEnum, String> ADJUST_FIELDS = new HashMap<>();

    static {
        ADJUST_FIELDS.put(SysDimensionEnum.Entity, "fentity");
        ADJUST_FIELDS.put(SysDimensionEnum.Account, "faccount");
        ADJUST_FIELDS.put(SysDimensionEnum.Year, "fyear");
        ADJUST_FIELDS.put(SysDimensionEnum.Period, "fperiod");
        ADJUST_FIELDS.put(SysDimensionEnum.BudgetPeriod, "fbudgetperiod");
        ADJUST_FIELDS.put(SysDimensionEnum.Version, "fversion");
        ADJUST_FIELDS.put(SysDimensionEnum.Currency, "fcurrency");
        ADJUST_FIELDS.put(SysDimensionEnum.DataType, "fdatatype");
        ADJUST_FIELDS.put(SysDimensionEnum.ChangeType, "fchangetype");
        ADJUST_FIELDS.put(SysDimensionEnum.Metric, "fmetric");
    }
}
