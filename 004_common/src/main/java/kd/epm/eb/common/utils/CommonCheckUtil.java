/*
 * Answers yes/no questions about one budget data cell, given as a map from dimension number to
 * member number: whether all its members are leaves, whether it is locked, whether its budget
 * period is rolled, whether its change type or audit trail use matches, and whether a business
 * rule applies to it. Members come from IModelCacheHelper, and records come from the business data
 * cache through getDynamicObjectByNumber. Rule checks go by reflection, and any failure there
 * becomes a KDBizException; no state is shared but the static logger.
 */
package kd.epm.eb.common.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ApplicationScenarioEnum;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;

public class CommonCheckUtil {
    private static Log log = LogFactory.getLog(CommonCheckUtil.class);

    /**
     * Returns false at the first dimension whose member exists and is not a leaf; members that are
     * not found do not count against the cell, so an empty map gives true. The view for each
     * dimension is looked up under the business model first, because the member lookup needs it.
     */
    public static boolean cellIsLeafByBusModel(Map<String, String> allDimNum, IModelCacheHelper iModelCacheHelper, Long busModelByDataSet) {
        for (Map.Entry<String, String> entry : allDimNum.entrySet()) {
            Long viewByBusModelAndDimNumber = iModelCacheHelper.getViewByBusModelAndDimNumber(busModelByDataSet, entry.getKey());
            Member member = iModelCacheHelper.getMember(entry.getKey(), viewByBusModelAndDimNumber, entry.getValue());
            if (member != null && !member.isLeaf()) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkDataLock(Long modelId, Long bizModelId, Map<String, String> dimenData) {
        // The lock cache belongs to one model and business model pair, and the answer comes from
        // its isDataLock on the cell's members.
        IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelId, bizModelId);
        return dataLockCache.isDataLock(dimenData);
    }

    public static boolean checkRollBudget(Long modelId, Map<String, String> dimenData) {
        // The cell counts as rolled only when its data type member belongs to the roll-budget
        // scenario and its budget period ends before the data type's datestart; a missing record
        // or field at any step gives false.
        DynamicObject dataType = getDynamicObjectByNumber(modelId, dimenData.get(SysDimensionEnum.DataType.getNumber()), SysDimensionEnum.DataType.getMemberTreemodel());
        String bizModelKey = "bizmodel";
        if (dataType == null || dataType.get(bizModelKey) == null) {
            return false;
        }
        DynamicObject bizmodel = dataType.getDynamicObject(bizModelKey);
        if (bizmodel == null || bizmodel.get("number") == null) {
            return false;
        }
        String bizModelNumber = bizmodel.getString("number");
        if (ApplicationScenarioEnum.ROLLBUDGET.getNumber().equals(bizModelNumber)) {
            Date rollDateStart = dataType.getDate("datestart");
            DynamicObject budgetPeriod = getDynamicObjectByNumber(modelId, dimenData.get(SysDimensionEnum.BudgetPeriod.getNumber()), SysDimensionEnum.BudgetPeriod.getMemberTreemodel());
            // No budget period member matching the number in dimenData means the data is not
            // rolled.
            if (budgetPeriod == null) {
                return false;
            }
            Date enddate = budgetPeriod.getDate("enddate");
            // before is strict, so a period ending exactly at rollDateStart is not rolled, while
            // one ending a day earlier is.
            boolean isRoll = null != enddate && enddate.before(rollDateStart);
            return isRoll;
        }
        return false;
    }

    public static boolean checkChangeType(Map<String, String> dimenData) {
        if (null == dimenData) {
            return false;
        }
        String changeTypeMemberNumber = dimenData.get(SysDimensionEnum.ChangeType.getNumber());
        if (kd.bos.dataentity.utils.StringUtils.isBlank(changeTypeMemberNumber)) {
            return false;
        }
        // Only these three change type members give true; a null map or a blank member number
        // gives false.
        List<String> noAdjust = Arrays.asList("EBChanges", "Occupation", "Execute");

        return noAdjust.contains(changeTypeMemberNumber);
    }

    public static boolean checkAuditTrailUse(IModelCacheHelper modelCacheHelper, Map<String, String> dimenData, AuditTrailUseEnum auditTrailUseEnum) {
        if (dimenData == null || dimenData.size() == 0) {
            return false;
        }
        String auditTrailNumber = dimenData.get(SysDimensionEnum.AuditTrail.getNumber());
        if (kd.bos.dataentity.utils.StringUtils.isBlank(auditTrailNumber)) {
            return false;
        }
        // The use code from getUse is tried first, and getAuditTrailUse is used only when that
        // code maps to no enum constant. The comparison is by identity, which works because both
        // sides are enum constants; if neither code maps and the caller passes null, the result is
        // true.
        Member member = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), auditTrailNumber);
        if (member == null) {
            return false;
        }
        AuditTrailUseEnum auditTrailUse = AuditTrailUseEnum.loadAuditTrailUseEnumByCode(member.getUse());
        if (null == auditTrailUse) {
            auditTrailUse = AuditTrailUseEnum.loadAuditTrailUseEnumByCode(member.getAuditTrailUse());
        }
        if (auditTrailUseEnum == auditTrailUse) {
            return true;
        }
        return false;
    }

    public static boolean checkRules(IModelCacheHelper modelCacheHelper, Map<String, String> dimenData) {
        String classPath = "kd.epm.eb.formplugin.rulemanage.reportshowbizrule.ShowBizRuleUtils";
        String methodName = "getReportShowBizRuleBo";
        try {
            // The rule helper is loaded by name at runtime and built with its no-argument
            // constructor. getReportShowBizRuleBo is then called with the cell map, the model id
            // and a null context, and any non-null result means a rule applies.
            Class<?> clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.reportshowbizrule.ShowBizRuleUtils");
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod("getReportShowBizRuleBo", new Class[]{Map.class, Long.class, AnalysisContext.class});

            Object invoke = method.invoke(instance, dimenData, modelCacheHelper.getModelobj().getId(), null);
            if (null == invoke) {
                return false;
            }
            return true;
        } catch (ClassNotFoundException e) {
            String msg = ResManager.loadKDString("反射调用业务规则校验时找不到对应类。", "CommonCheckUtil_0", "epm-eb-common", new Object[0]);
            throw new KDBizException(e, new ErrorCode(CommonCheckUtil.class.getName(), msg), new Object[]{msg});
        } catch (IllegalAccessException e) {
            String msg = ResManager.loadKDString("反射调用业务规则校验时执行异常。", "CommonCheckUtil_1", "epm-eb-common", new Object[0]);
            throw new KDBizException(e, new ErrorCode(CommonCheckUtil.class.getName(), msg), new Object[]{msg});
        } catch (InstantiationException e) {
            String msg = ResManager.loadKDString("反射调用业务规则校验时执行异常。", "CommonCheckUtil_1", "epm-eb-common", new Object[0]);
            throw new KDBizException(e, new ErrorCode(CommonCheckUtil.class.getName(), msg), new Object[]{msg});
        } catch (NoSuchMethodException e) {
            String msg = ResManager.loadKDString("反射调用业务规则校验时执行异常。", "CommonCheckUtil_1", "epm-eb-common", new Object[0]);
            throw new KDBizException(e, new ErrorCode(CommonCheckUtil.class.getName(), msg), new Object[]{msg});
        } catch (InvocationTargetException e) {
            String msg = getErrInfo(e);
            throw new KDBizException(e, new ErrorCode(CommonCheckUtil.class.getName(), msg), new Object[]{msg});
        }
    }

    private static String getErrInfo(InvocationTargetException e) {
        // The cause details from ThrowableHelper are logged every time. The target's message is
        // returned when it is non-empty; otherwise the same generic localized text with those
        // details appended is returned.
        log.info(String.format(ResManager.loadKDString("反射调用业务规则校验时执行异常。%s", "CommonCheckUtil_2", "epm-eb-common", new Object[0]), ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20)), log);
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(e.getTargetException().getMessage())) {
            return e.getTargetException().getMessage();
        }
        return String.format(ResManager.loadKDString("反射调用业务规则校验时执行异常。%s", "CommonCheckUtil_2", "epm-eb-common", new Object[0]), ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
    }

    public static DynamicObject getDynamicObjectByNumber(Long modelId, Object number, String entityName) {
        // Filtering on both model and number keeps members with the same number in other models
        // from matching. Callers treat a null result as no record found.
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter numberFilter = new QFilter("number", "=", number);
        return BusinessDataServiceHelper.loadSingleFromCache(entityName, new QFilter[]{modelFilter, numberFilter});
    }
}
