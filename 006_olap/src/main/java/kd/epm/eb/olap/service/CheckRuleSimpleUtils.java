/*
 * Decides how a rule should be executed by running an ordered series of checks on the rule and
 * returning at the first one that applies. Rule features that this path cannot handle, such as
 * leaf feature, offsets, function dependencies, certain formula functions, null or zero conditions
 * and cross-dataset accounts, give AlgoCalc. Otherwise the result depends on the lock state of the
 * execution range: all locked, partly locked or unlocked.
 */
package kd.epm.eb.olap.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.olap.LeafFeature;
import kd.epm.eb.common.bgmddatalock.v2.DetailCase;
import kd.epm.eb.common.bgmddatalock.v2.IDataLockChecker;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.pkgversioncheck.PkgVersionCheckService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class CheckRuleSimpleUtils {


    /**
     * The order of the steps matters, because the first step that returns decides the result. Only
     * a rule that passes every feature check reaches the lock check.
     */
    public static CheckResult check(IModelCacheHelper modelCache, RuleDto ruleDto, Map<String, Set<String>> execRange, IDataLockChecker checker, boolean isSaveUnAggData) {
        Map<String, Map<String, Set<String>>> rightMembers = ruleDto.getRightMembers();
        Map<String, Integer> offsetMap = ruleDto.getOffsetMap();
        List<RuleFunction> functions = ruleDto.getFunctions();
        String formulaString = ruleDto.getFormulaString();

        //1、叶子特性判断
        if (isSaveUnAggData) {
            // When unaggregated data is kept, only NOTLEAF short-circuits. Every other leaf
            // feature falls through to the later checks.
            if (ruleDto.getLeafFeature() == LeafFeature.NOTLEAF) {   //非叶子规则，且模型保留精细数据
                return CheckResult.AlgoCalc;
            }
        } else {
            if (ruleDto.getLeafFeature() == LeafFeature.ALL) {
                return CheckResult.AlgoCalc;
            }
            // Without unaggregated data, a NOTLEAF rule is reported as AllDataLock straight away,
            // and the execution range is never examined.
            if (ruleDto.getLeafFeature() == LeafFeature.NOTLEAF) {
                return CheckResult.AllDataLock;
            }
        }

        //2、公式有偏移量时走Algo
        if (MapUtils.isNotEmpty(offsetMap)) {
            return CheckResult.AlgoCalc;
        }

        //3、 有函数依赖时走Algo
        if (CollectionUtils.isNotEmpty(functions)) {
            return CheckResult.AlgoCalc;
        }

        //4、 公式函数不支持时走Algo计算
        if (StringUtils.containsAny(formulaString, "Max(", "Min(", "Year(", "Month(", "Date(", "DateDif(")) {
            return CheckResult.AlgoCalc;
        }

        //5、null、0条件走Algo计算
        String s = formulaString.toUpperCase();
        // Uppercasing makes this test case-insensitive. For example, "if(a=0,b,c)" becomes
        // "IF(A=0,B,C)", which contains both "IF" and "=0", so the rule goes to Algo. These are
        // plain substring tests anywhere in the formula.
        if (s.contains("IF") && (s.contains("NULL") || s.contains("=0") || s.contains("<>0"))) {
            return CheckResult.AlgoCalc;
        }

        // 6、数据集不是取当前数据集的数据走Algo计算。
        if (!PkgVersionCheckService.getInstance().checkPkgVersionOverOrDefault("kd.bos.olap.dataSources.MetadataCommandInfo", "2.7.2", false)) {
            if (checkRightAccountMemberNotInBizModel(modelCache, ruleDto.getDataSetId(), rightMembers)) {
                return CheckResult.AlgoCalc;
            }
        }

        //根据计算范围内的数据是否被锁定，判断走Algo还是OLAP
        return checkExecuteRangeLock(execRange, checker);
    }

    /**
     * Returns true at the first rightMembers entry whose Account set has a known member with a
     * dataset other than bizModelId. Only the first member in each set's iteration order is looked
     * up. Members missing from the cache are skipped, and an empty map gives false.
     */
    private static boolean checkRightAccountMemberNotInBizModel(IModelCacheHelper modelCache, Long bizModelId, Map<String, Map<String, Set<String>>> rightMembers) {
        for (Map.Entry<String, Map<String, Set<String>>> entry : rightMembers.entrySet()) {
            Map<String, Set<String>> value = entry.getValue();
            Set<String> rightAccountMembers = value.get(SysDimensionEnum.Account.getNumber());
            if (CollectionUtils.isNotEmpty(rightAccountMembers)){
                Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), rightAccountMembers.iterator().next());
                if (member != null) {
                    if (!bizModelId.equals(member.getDatasetId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static CheckResult checkExecuteRangeLock(Map<String, Set<String>> execRange, IDataLockChecker checker) {
        // When there are no lock settings, the range is not read and OLAP is used.
        if (checker.isEmpty()) {
            return CheckResult.OlapCalc;
        }
        Set<String> entityNumbers = execRange.get(SysDimensionEnum.Entity.getNumber());
        Set<String> bpNumbers = execRange.get(SysDimensionEnum.BudgetPeriod.getNumber());
        Set<String> versionNumbers = execRange.get(SysDimensionEnum.Version.getNumber());
        Set<String> dtNumbers = execRange.get(SysDimensionEnum.DataType.getNumber());
        Set<String> atNumbers = execRange.get(SysDimensionEnum.AuditTrail.getNumber());
        // allIn is cleared by any unlocked combination, and partIn is set by any locked
        // entity/period.
        boolean allIn = true;
        boolean partIn = false;
        for (String versionNumber : versionNumbers) {
            for (String dtNumber : dtNumbers) {
                for (String atNumber : atNumbers) {
                    DetailCase detailCase = checker.getCase(versionNumber, dtNumber, atNumber);
                    // A version, data type and audit trail combination with no lock case counts as
                    // unlocked for the whole range.
                    if (detailCase == null) {  //不在锁定规则设置中，即不锁定
                        allIn = false;
                        continue;
                    } else {
                        for (String entityNumber : entityNumbers) {
                            for (String periodNumber : bpNumbers) {
                                if (checker.checkLock(detailCase, entityNumber, periodNumber)) {
                                    // If a lock is found after an unlocked case has been seen, the
                                    // result can only be partial, so it returns early. If the lock
                                    // comes first, partIn is recorded and the loop continues.
                                    if (!allIn) {
                                        return CheckResult.PartDataLock;
                                    }
                                    partIn = true;
                                } else {
                                    allIn = false;
                                }
                            }

                        }
                    }
                }
            }

        }
        // This is also reached when any of the looped range sets is empty. In that case the loops
        // do nothing and allIn stays true.
        if (allIn) {
            return CheckResult.AllDataLock;
        }
        if (partIn) {
            return CheckResult.PartDataLock;
        }
        // Reached only when nothing in the range was found locked.
        return CheckResult.OlapCalc;
    }
}
