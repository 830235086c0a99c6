/*
 * Adds up adjustment or in-transit submitted amounts from adjustment detail rows into a map keyed
 * by a string of control dimension members, period and bill number. It also checks whether a
 * model's control dimensions include a custom one and whether the bookkeeping audit trail can be
 * seen in the balance display, and it formats members and control settings as text.
 * getAdjustValueMap resolves each row's control dimensions through getControlDimensions, caching
 * them for the call. It then takes each dimension's member from getMemberNumber and merges rows
 * whose keys match.
 */
package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDataUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 预算调整检查工具类：调整数、提交数按控制维度汇总，供预算余额查询时做调整检查
 */
public class BudgetAdjustCheckUtils {

    /**
     * 调整数
     */
    public static final String ADJUST_VALUE = "adjustValue";

    /**
     * 提交数（在途占用）
     */
    public static final String SUBMIT_VALUE = "submitValue";

    /**
     * Audit trail member written into the key whenever valueType is SUBMIT_VALUE, in place of the
     * row's own trail or the configured display trail.
     */
    private static final String AUDITTRAIL_BUDGETOCCUPATION = "BudgetOccupation";

    /**
     * 按控制维度汇总调整数或提交数。
     * <p>
     * The key is built like the budget data key of a control parameter: the model id, then
     * "dimension_member" for each control dimension, then the period ("Period_year_period" for EB
     * models, "BudgetPeriod_period" otherwise) and finally "billnumber_" and the bill number. The
     * submitted values are keyed under the in-transit audit trail.
     *
     * @param compareDataPojoList 调整明细
     * @param valueType adjustValue 或 submitValue
     * @param formType 调整单类型
     */
    public static Map<String, BigDecimal> getAdjustValueMap(List<CompareDataPojo> compareDataPojoList, String valueType, String formType) {
        // A null or empty input list returns this empty mutable map, not null.
        Map<String, BigDecimal> valueMap = new HashMap<>(16);
        if (compareDataPojoList == null || compareDataPojoList.isEmpty()) {
            return valueMap;
        }
        // Any valueType other than SUBMIT_VALUE, including null, reads the adjust amount.
        boolean isSubmit = SUBMIT_VALUE.equals(valueType);
        // These caches last for one call only. Dimension lists are keyed by "modelId@bizModelId",
        // so model 100 with business model 0 and with business model 200 resolve separately as
        // "100@0" and "100@200".
        Map<String, List<Dimension>> dimensionCache = new HashMap<>(2);
        Map<Long, Boolean> ebModelCache = new HashMap<>(2);
        Map<Long, String> auditTrailCache = new HashMap<>(2);
        for (CompareDataPojo pojo : compareDataPojoList) {
            Long modelId = pojo.getModel();
            // Rows without a model id add nothing to the map.
            if (IDUtils.isNull(modelId)) {
                continue;
            }
            BigDecimal value = isSubmit ? pojo.getSubmitValue() : pojo.getAdjustdata();
            // A null amount skips the row instead of counting as zero.
            if (value == null) {
                continue;
            }
            boolean isEb = ebModelCache.computeIfAbsent(modelId, ModelUtil::isEbOrBgModel);
            // A null business model id becomes 0L, so all such rows of a model share the "@0"
            // cache entry.
            Long bizModelId = pojo.getBizmodel() == null ? 0L : pojo.getBizmodel();
            List<Dimension> dimensions = dimensionCache.computeIfAbsent(modelId + "@" + bizModelId,
                    f -> getControlDimensions(modelId, bizModelId));
            // The audit trail is chosen in this order: the fixed occupation trail for submitted
            // values, then the row's own audit trail number, then the model's display trail from
            // the control parameters. The display trail is cached by model id alone, which is
            // enough because formType stays fixed for the call and isEb depends only on the model.
            String auditTrail;
            if (isSubmit) {
                auditTrail = AUDITTRAIL_BUDGETOCCUPATION;
            } else if (StringUtils.isNotEmpty(pojo.getAuditTrailNumber())) {
                auditTrail = pojo.getAuditTrailNumber();
            } else {
                auditTrail = auditTrailCache.computeIfAbsent(modelId,
                        f -> ControlParamsSettingUtil.getAuditTrailShow(f, formType, isEb));
            }

            // Take model 100, dimensions D1 and D2 with members m1 and m2, a non-EB row with
            // period p3 and bill B9. The key becomes "100!D1_m1!D2_m2!<budget period
            // number>_p3!billnumber_B9".
            StringBuilder key = new StringBuilder();
            key.append(modelId).append('!');
            for (Dimension dimension : dimensions) {
                // Ignored dimensions add no segment, so rows that differ only in those members
                // merge into one entry.
                if (BgDataUtils.getIgnDimNumbers().contains(dimension.getNumber())) {
                    continue;
                }
                // A system dimension whose getter returns null is appended as the text "null".
                String member = getMemberNumber(pojo, dimension, auditTrail);
                key.append(dimension.getNumber()).append('_').append(member).append('!');
            }
            // EB or BG models put the year number before the period. Other models use only the
            // budget period member.
            if (isEb) {
                key.append(SysDimensionEnum.Period.getNumber()).append('_')
                        .append(pojo.getYearNumber()).append('_').append(pojo.getPreiod()).append('!');
            } else {
                key.append(SysDimensionEnum.BudgetPeriod.getNumber()).append('_').append(pojo.getPreiod()).append('!');
            }
            // A null bill number leaves the suffix as "billnumber_", so all rows without a bill
            // share it.
            key.append("billnumber_").append(pojo.getBillNumber() == null ? "" : pojo.getBillNumber());
            // Rows with equal keys are summed. For example, 30 and -10 give 20.
            valueMap.merge(key.toString(), value, BigDecimal::add);
        }
        return valueMap;
    }

    /**
     * 体系（业务模型）的预算控制维度，按体系维度顺序
     */
    private static List<Dimension> getControlDimensions(Long modelId, Long bizModelId) {
        // Loads the model, sets the control business model when an id is given, runs the control
        // dimension query on that model, then keeps only the model's dimensions that pass
        // filterControlDims. The setter must run before the query, and the filter runs last.
        // Nothing here caches the result.
        BizModel bizModel = ModelUtils.getBizModel(modelId);
        if (IDUtils.isNotNull(bizModelId)) {
            bizModel.setControlBusModelId(bizModelId);
        }
        BgControlUtils.queryControlDimension(bizModel);
        List<Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(bizModel, false);
        return bizModel.filterControlDims(dimensions);
    }

    /**
     * User-defined dimensions read the row's custom member map by dimension number. They fall back
     * to the dimension number itself when the map or the entry is missing.
     */
    private static String getMemberNumber(CompareDataPojo pojo, Dimension dimension, String auditTrail) {
        String number = dimension.getNumber();
        if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
            String member = pojo.getCustomdimMemberMap() == null ? null : pojo.getCustomdimMemberMap().get(number);
            return member == null ? number : member;
        }
        if (SysDimensionEnum.Entity.getNumber().equals(number)) {
            return pojo.getOrgnumber();
        } else if (SysDimensionEnum.Account.getNumber().equals(number)) {
            return pojo.getAccountNumber();
        } else if (SysDimensionEnum.Currency.getNumber().equals(number)) {
            return pojo.getCurrencyNumber();
        } else if (SysDimensionEnum.Scenario.getNumber().equals(number)) {
            return pojo.getScenarioNumber();
        } else if (SysDimensionEnum.DataType.getNumber().equals(number)) {
            return pojo.getDatatypeNumber();
        } else if (SysDimensionEnum.InternalCompany.getNumber().equals(number)) {
            return pojo.getInternalCompanyNumber();
        } else if (SysDimensionEnum.AuditTrail.getNumber().equals(number)) {
            // The audit trail comes from the caller's choice, not from the row, so submitted
            // values always carry the occupation trail.
            return auditTrail;
        } else if (SysDimensionEnum.Process.getNumber().equals(number)) {
            return pojo.getProcess();
        } else if (SysDimensionEnum.Metric.getNumber().equals(number)) {
            return pojo.getMetricNumber();
        } else if (SysDimensionEnum.Version.getNumber().equals(number)) {
            return pojo.getVersionNumber();
        } else if (SysDimensionEnum.ChangeType.getNumber().equals(number)) {
            return pojo.getChangetypeNumber();
        }
        // A dimension matched by none of the cases above gets its own number as its member.
        return number;
    }

    /**
     * 体系（业务模型）的预算控制维度中是否有自定义维度
     */
    public static boolean checkCustomDimExist(Long modelId, Long bizModelId) {
        // A null model id gives false without loading anything. A null business model id is
        // treated like the 0L used in getAdjustValueMap.
        if (IDUtils.isNull(modelId)) {
            return false;
        }
        List<Dimension> dimensions = getControlDimensions(modelId, bizModelId == null ? 0L : bizModelId);
        if (dimensions == null) {
            return false;
        }
        for (Dimension dimension : dimensions) {
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 调整记账的审计轨迹须包含在余额显示的审计轨迹中，调整检查才有意义
     */
    public static boolean checkAuditTrailParamRelation(Long modelId, String formType) {
        // Returns true only when both parameters are non-empty and the display trail is "ATTotal"
        // or equals the bookkeeping trail. For example, bookkeeping X with display X gives true,
        // and with display Y gives false.
        if (IDUtils.isNull(modelId)) {
            return false;
        }
        boolean isEb = ModelUtil.isEbOrBgModel(modelId);
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, formType, isEb);
        String auditTrailShow = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, isEb);
        if (StringUtils.isEmpty(auditTrail) || StringUtils.isEmpty(auditTrailShow)) {
            return false;
        }
        return "ATTotal".equals(auditTrailShow) || auditTrailShow.equals(auditTrail);
    }

    /**
     * 成员显示名称：名称，无名称时显示编码
     */
    public static String showMemberName(Member member) {
        // A null member gives an empty string. An empty name falls back to the number.
        if (member == null) {
            return "";
        }
        return StringUtils.isNotEmpty(member.getName()) ? member.getName() : member.getNumber();
    }

    /**
     * 控制方式显示：控制方式（控制系数）
     */
    public static String showCtrlSet(BgControlSetting setting) {
        // Returns an empty string when there is no setting or no setting type.
        if (setting == null || setting.getSettingType() == null) {
            return "";
        }
        StringBuilder show = new StringBuilder(setting.getSettingType().getName());
        if (setting.getCoefficient() != null) {
            // The coefficient is written in plain form without trailing zeros. 1.20 shows as
            // "(1.2)", and 100.00 shows as "(100)" rather than "(1E+2)".
            show.append('(').append(setting.getCoefficient().stripTrailingZeros().toPlainString()).append(')');
        }
        return show.toString();
    }

    /**
     * 控制分组名称；未分组时为空
     */
    public static String showGroupName(BgControlSetting setting) {
        // Returns an empty string when the group id is empty. Otherwise it returns the stored
        // group name, which is not checked for null.
        if (setting == null || IDUtils.isEmptyLong(setting.getGroupId())) {
            return "";
        }
        return setting.getGroupName();
    }
}
