/*
 * Builds and maintains the list of dimensions a decomposition still has to process.
 * getDecDimensionListFromSrc reads a JSON map of dimension number to member number and keeps only
 * non-leaf members it can resolve in a view. It orders them entity, account, budget period, then
 * the rest. The other methods work on that list: they update one entry's status and agent in its
 * JSON form, find the entry before a given one, or copy an entry onto a log record.
 */
package kd.epm.eb.common.decompose;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.entity.DecDimension;
import kd.epm.eb.common.decompose.entity.DecomposeAgentEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;

public class DecDimensionUtil {

    /**
     * The view comes from the scheme's bizmodel_id; without a scheme it is 0L, and that value is
     * still passed to the member lookup.
     */
    private static Long getViewId(IModelCacheHelper modelCacheContext, DynamicObject scheme, String dimNumber) {
        if (scheme == null) {
            return 0L;
        }
        Long viewId = modelCacheContext.getViewByBusModelAndDimNumber(scheme.getLong("bizmodel_id"), dimNumber);
        return viewId;
    }

    /**
     * @param srcdimensionjson  srcdimension
     * @param viewjson          变量视图
     * @param scheme            scheme
     */
    public static List<DecDimension> getDecDimensionListFromSrc(IModelCacheHelper modelCacheContext, String srcdimensionjson, String viewjson, DynamicObject scheme) {
        // 指标维度列表
        JSONObject srcdimension = JSON.parseObject(srcdimensionjson);
        JSONObject viewMap = JSON.parseObject(viewjson);
        List<DecDimension> decDimensionList = new LinkedList<>();
        // Keys of the source object are dimension numbers, so each dimension appears at most once
        // in the resulting list.
        for (Map.Entry e : srcdimension.entrySet()) {
            String dimensionNumber = e.getKey().toString();
            String memberNumber = e.getValue().toString();
            // A view id from viewjson takes precedence; a dimension missing there, or a null
            // viewjson, falls back to the scheme's view.
            Long viewId = null;
            if (viewMap != null) {
                viewId = viewMap.getLong(dimensionNumber);
            }
            if (viewId == null) {
                viewId = getViewId(modelCacheContext, scheme, dimensionNumber);
            }
            Member member = modelCacheContext.getMember(dimensionNumber, viewId, memberNumber);
            // A member that is not found, or is a leaf, in the chosen view is looked up again in
            // the scheme's view, where it may be a non-leaf. A member that is still missing or a
            // leaf is skipped.
            if (member == null || member.isLeaf()) {
                viewId = getViewId(modelCacheContext, scheme, dimensionNumber);
                member = modelCacheContext.getMember(dimensionNumber, viewId, memberNumber);
            }

            if (member == null || member.isLeaf()) {
                //若此维度成员为叶子成员，则该维度成员不需要分解
                continue;
            }
            // 若已有下级分解线索，则不需要再进行分解
            Member decomposeAuditTrail = null;
            // Only the audit-trail dimension is checked for an existing child decomposition trail,
            // and the dimension is dropped when one exists.
            if (SysDimensionEnum.AuditTrail.getNumber().equals(dimensionNumber)) {
                decomposeAuditTrail = AdjustServiceHelper.getChildDecomposeAuditTrail(modelCacheContext, member.getNumber());
            }
            if (decomposeAuditTrail == null) {
                // New entries start as TaskStatus.WAIT (value 0) with the INPUT agent.
                DecDimension decDimension = new DecDimension(dimensionNumber, memberNumber, TaskStatus.WAIT.getValue(), DecomposeAgentEnum.INPUT.getValue());
                decDimensionList.add(decDimension);
            }
        }
        // 维度排序
        List<DecDimension> list = new LinkedList<>();
        // Ordering pass: kept dimensions found as [BudgetPeriod, X, Account, Entity] come out as
        // [Entity, Account, BudgetPeriod, X]. Any other dimensions keep their relative order at
        // the end.
        for (DecDimension decDimension : decDimensionList) {
            if (SysDimensionEnum.Entity.getNumber().equals(decDimension.getDimNumber())) {
                list.add(decDimension);
                break;
            }
        }
        for (DecDimension decDimension : decDimensionList) {
            if (SysDimensionEnum.Account.getNumber().equals(decDimension.getDimNumber())) {
                list.add(decDimension);
            }
        }
        for (DecDimension decDimension : decDimensionList) {
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(decDimension.getDimNumber())) {
                list.add(decDimension);
                break;
            }
        }
        for (DecDimension decDimension : decDimensionList) {
            if (!SysDimensionEnum.Entity.getNumber().equals(decDimension.getDimNumber()) && !SysDimensionEnum.Account.getNumber().equals(decDimension.getDimNumber())
                    && !SysDimensionEnum.BudgetPeriod.getNumber().equals(decDimension.getDimNumber())) {
                list.add(decDimension);
            }
        }
        return list;
    }

    /**
     * set status and agent of the matching dimension
     */
    public static String setThisDecDimension(String decdimensionjson, DecDimension thisDecDimension) {
        JSONArray fromJsonArray = JSONArray.parseArray(decdimensionjson);
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < fromJsonArray.size(); i++) {
            DecDimension decDimension = JSON.parseObject(fromJsonArray.getString(i), DecDimension.class);

            // Every entry whose dimension number matches gets the new status and agent; all other
            // entries are written back unchanged.
            if (StringUtils.equals(decDimension.getDimNumber(), thisDecDimension.getDimNumber())) {
                decDimension.setStatus(thisDecDimension.getStatus());
                decDimension.setAgent(thisDecDimension.getAgent());
            }

            jsonArray.add(decDimension);
        }
        return JSON.toJSONString(jsonArray);
    }

    /**
     * record dim
     */
    public static void setDecDimension(DynamicObject log, DecDimension decDimension) {
        if (decDimension != null) {
            log.set("dimension", decDimension.getDimNumber());
            log.set("dimmember", decDimension.getDimMember());
        } else {
            // With no dimension, both log fields are set to the string "0".
            log.set("dimension", "0");
            log.set("dimmember", "0");
        }

    }


    /**
     * @param decDimension  current dec dimension
     * @param decDimensions all decs
     */
    public static DecDimension getPreviousDecDimen(DecDimension decDimension, List<DecDimension> decDimensions) {

        DecDimension previousDecDimen = null;
        // The loop does not stop at a match, so the result is the entry before the last matching
        // one; no match, or a match at index 0, gives null. For [Entity, Account, BudgetPeriod]
        // and Account, it returns Entity.
        for (int i = 0; i < decDimensions.size(); i++) {

            if (StringUtils.equals(decDimension.getDimNumber(), decDimensions.get(i).getDimNumber())) {
                if (i == 0) {
                    previousDecDimen = null;
                } else {
                    previousDecDimen = decDimensions.get(i - 1);
                }
            }
        }
        return previousDecDimen;
    }


    public static Long getDatasetId(IModelCacheHelper modelCache, Map<String, String> memberMap) {
        String accountNumber = SysDimensionEnum.Account.getNumber();
        // Returns 0L for an empty map or a missing account entry, and a null map throws
        // NullPointerException at isEmpty. Unlike AdjustDecomposeUtil.loadDatasetIdByDimensions,
        // it returns the account's cached dataset id with no service fallback.
        if (memberMap.isEmpty() || memberMap.get(accountNumber) == null) {
            return 0L;
        }
        Member account = modelCache.getMember(accountNumber, memberMap.get(accountNumber));
        if (account == null) {
            return 0L;
        }
        return account.getDatasetId();

    }
}
