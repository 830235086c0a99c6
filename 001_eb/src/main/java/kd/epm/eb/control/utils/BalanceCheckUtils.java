/*
 * Rolls budget-control amounts up for balance checks, working on maps keyed by member-combination
 * strings. calcParentAmount adds each child amount into the keys of its ancestor account members,
 * following the accounts' aggregation signs, and records for each key whether its model uses the
 * Period or the BudgetPeriod dimension. The period methods split each key into its period segment
 * and the rest ('!'-separated member keys, '@'-separated group keys). They file amounts by the
 * rest in TreeMaps ordered by period number, then add other periods' amounts into each key
 * according to the control setting: all periods, earlier months, or up to a quarter bound.
 * calcSumPeriodAmount expects the parent map and the model-type map produced by calcParentAmount.
 * The hasOcc key set is shared so that occupation flags follow amounts from child to parent and
 * from period to period, and the sum methods rewrite amounts in the maps passed in rather than
 * returning new ones.
 */
package kd.epm.eb.control.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.PeriodUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds only static methods; the logger is the only shared state.
 */
public class BalanceCheckUtils {

    private static final Log log = LogFactory.getLog(BalanceCheckUtils.class);

    /**
     * 本期汇总，取的是当期的数据
     *
     * @param isEBByModelMap  模型是否统一系统的模型
     */
    public static void calcSumPeriodAmount(LogStats stats,
                                           @NotNull Map<String, BigDecimal> mergeAmends,
                                           @NotNull Map<String, BigDecimal> parentAmends,
                                           @NotNull Map<String, List<IControlParam>> controlParamMap,
                                           Map<String, Boolean> isEBByModelMap,
                                           @NotNull Set<String> hasOccMemberKeys) {
        // Without amounts or settings nothing is combined, and none of the passed maps is changed.
        if (mergeAmends.isEmpty() || controlParamMap.isEmpty()) {
            return;
        }
        // 1.计算所有母节点的值
        // 2.把所有母节点的值覆盖汇总后的值
        // 3.根据本期汇总计算期间数据

        // 分离所有的期间维度，把期间维度从memberKey中剥离出来
        Map<String, String[]> memberKeyMap = Maps.newHashMapWithExpectedSize(controlParamMap.size());
        // 模型下的数据组合，维度的key => 期间的key => 金额  <k1,<k2,v>>
        Map<String, Map<String, BigDecimal>> itemPeriodMap = Maps.newHashMapWithExpectedSize(controlParamMap.size());
        // Indexes the parent-inclusive amounts. Each key is split into its non-period part and its
        // period number, so every period of one member combination lands in the same TreeMap.
        // isEBByModelMap picks the period prefix, and a key missing from it falls back to
        // BudgetPeriod. Only parentAmends keys are indexed here, so a mergeAmends key that is
        // absent from parentAmends gets no split in this pass.
        for (Map.Entry<String, BigDecimal> entry : parentAmends.entrySet()) {
            final String dataKey = entry.getKey();
            final String[] periodKeys = memberKeyMap.computeIfAbsent(dataKey,
                    f -> getPeriodKey(dataKey, Boolean.TRUE.equals(isEBByModelMap.get(dataKey))));
            // Periods are ordered by natural String order, which the later "earlier period"
            // comparisons also use.
            Map<String, BigDecimal> periodMap = itemPeriodMap.computeIfAbsent(periodKeys[0], f -> new TreeMap<>(String::compareTo));
            periodMap.put(periodKeys[1], entry.getValue());
        }
        BgControlLogUtils.infoThread(stats, true, () -> "memberKeyMap:" + JSON.toJSONString(memberKeyMap));
        BgControlLogUtils.infoThread(stats, true, () -> "itemPeriodMap:" + JSON.toJSONString(itemPeriodMap));

        // 补充维度在合并金额中的维度补充
        Map<String, BigDecimal> addMap = new HashMap<>(parentAmends.size());
        // Works on a copy so that synthesized period keys can be given control params without
        // changing the caller's map.
        Map<String, List<IControlParam>> _controlParamMap = new HashMap<>(controlParamMap);
        String periodDimNumber = null;
        // Fills in missing periods. For keys whose setting spans more than the current period,
        // each period in getAcPeriod that has no key of its own in mergeAmends is added with its
        // indexed amount, or zero, so the sum pass below has an entry for it.
        for (Map.Entry<String, BigDecimal> entry : mergeAmends.entrySet()) {
            final String dataKey = entry.getKey();
            List<IControlParam> controlParams = controlParamMap.get(dataKey);
            if (controlParams == null || controlParams.isEmpty()) {
                continue;
            }
            IControlParam controlParam = controlParams.get(0);
            // A current-period-only setting never combines neighbouring periods, so it needs no
            // extra keys.
            if (controlParam.getSetting() == null || controlParam.getSetting().isCurrPeriod()) {
                continue;
            }
            String[] periodKeys = memberKeyMap.get(dataKey);
            if (periodKeys == null) {
                continue;
            }
            Map<String, BigDecimal> periodMap = itemPeriodMap.get(periodKeys[0]);
            if (periodMap == null) {
                continue;
            }
            String currPeriodNumber = periodKeys[1];
            // The period segment prefix depends on the model type: Period for EB models,
            // BudgetPeriod otherwise.
            if (controlParam.getBizModel().isEBByModel()) {
                periodDimNumber = SysDimensionEnum.Period.getNumber() + '_';
            } else {
                periodDimNumber = SysDimensionEnum.BudgetPeriod.getNumber() + '_';
            }
            // For cumulative settings calcHasPeriods runs before getHasActualPeriods is read in
            // the loop below.
            if (controlParam.isAddup()) {
                controlParam.calcHasPeriods();
            }
            List<List<String>> bgPeriods = controlParam.getAcPeriod();
            for (List<String> period : bgPeriods) {
                String periodNumber = period.get(1);
                // A period with no indexed amount is still filled in when the setting is
                // cumulative and the period is among the actual periods; a non-cumulative setting
                // skips it.
                if (!periodMap.containsKey(periodNumber)) {
                    if (!controlParam.isAddup()) {
                        continue;
                    }
                    if (!controlParam.getHasActualPeriods().contains(periodNumber)) {
                        continue;
                    }
                }
                // Builds the sibling key by swapping the period segment. With prefix X_, current
                // period P03 and listed period P01, 'a!X_P03!b' becomes 'a!X_P01!b'.
                String _dataKey = dataKey.replaceFirst(periodDimNumber + currPeriodNumber, periodDimNumber + periodNumber);
                if (!mergeAmends.containsKey(_dataKey)) {
                    addMap.put(_dataKey, periodMap.get(periodNumber) == null ? BigDecimal.ZERO : periodMap.get(periodNumber));
                    _controlParamMap.put(_dataKey, controlParams);

                    // Registers the new key in both indexes so the sum pass finds its split and
                    // its combination's period map, which ends up holding an entry for this
                    // period.
                    final String[] _periodKeys = memberKeyMap.computeIfAbsent(_dataKey,
                            f -> getPeriodKey(_dataKey, controlParam.getBizModel().isEBByModel()));
                    periodMap = itemPeriodMap.computeIfAbsent(_periodKeys[0], f -> new TreeMap<>(String::compareTo));
                    periodMap.put(_periodKeys[1], periodMap.get(periodNumber) == null ? BigDecimal.ZERO : periodMap.get(periodNumber));

                }
            }
        }
        // From here the caller's mergeAmends also contains the synthesized keys.
        mergeAmends.putAll(addMap);

        // Sum pass. Each key's value starts from its own period's indexed amount when present,
        // which includes child roll-ups from parentAmends; otherwise it starts from the merged
        // amount. It then gains the other periods of the same combination as the setting allows.
        for (Map.Entry<String, BigDecimal> entry : mergeAmends.entrySet()) {
            final String dataKey = entry.getKey();
            BigDecimal value = entry.getValue();

            List<IControlParam> controlParams = _controlParamMap.get(dataKey);
            if (controlParams == null || controlParams.isEmpty()) {
                continue;
            }
            IControlParam controlParam = controlParams.get(0);
            String[] periodKeys = memberKeyMap.get(dataKey);
            if (periodKeys == null) {
                // Synthesized keys and keys missing from parentAmends have no cached split, so it
                // is computed here.
                periodKeys = getPeriodKey(dataKey, Boolean.TRUE.equals(isEBByModelMap.get(dataKey)));
            }
            if (periodKeys == null) {
                continue;
            }
            Map<String, BigDecimal> periodMap = itemPeriodMap.get(periodKeys[0]);
            if (periodMap == null) {
                continue;
            }
            String currPeriodNumber = periodKeys[1];
            if (periodMap.get(currPeriodNumber) != null) {
                // 如果有当期的数据则使用
                value = periodMap.get(currPeriodNumber);
            }
            if (controlParam.getBizModel().isEBByModel()) {
                periodDimNumber = SysDimensionEnum.Period.getNumber() + '_';
            } else {
                periodDimNumber = SysDimensionEnum.BudgetPeriod.getNumber() + '_';
            }

            // getBgPeriod gives the periods that may be combined; entry 1 of each list is the
            // period number.
            List<List<String>> bgPeriods = controlParam.getBgPeriod();
            for (List<String> period : bgPeriods) {
                String periodNumber = period.get(1);
                // Only periods with an indexed amount count, and the current period is already in
                // value.
                if (!periodMap.containsKey(periodNumber) || periodNumber.equals(currPeriodNumber)) {
                    continue;
                }
                String _dataKey = dataKey.replaceFirst(periodDimNumber + currPeriodNumber, periodDimNumber + periodNumber);
                // A key is marked as having occupation when any sibling period key has it, whether
                // or not that sibling's amount is added below.
                if (hasOccMemberKeys != null && hasOccMemberKeys.contains(_dataKey)) {
                    hasOccMemberKeys.add(dataKey);
                }
                // Non-cumulative settings add every other listed period. Month-cumulative settings
                // add only periods that sort before the current one: with current P03 and P01=10,
                // P02=20, P03=5, P04=7 the value becomes 5+10+20=35. Quarter-cumulative settings
                // add periods not after the third entry of the quarter list PeriodUtils returns
                // for the current period.
                if (!controlParam.isAddup()) {
                    value = value.add(periodMap.get(periodNumber));
                } else if ((controlParam.isMonthAddUp() && periodNumber.compareTo(currPeriodNumber) < 0)
                        || (controlParam.getSetting() != null && controlParam.getSetting().getSettingType() == BgControlSettingTypeEnum.QUARTER_ADDUP
                        && periodNumber.compareTo(PeriodUtils.getPeriodListByCurPeriod(currPeriodNumber, "quarter", controlParam.getBizModel().isEBByModel())
                        .get(2)) <= 0)) {
                    value = value.add(periodMap.get(periodNumber));
                }
            }
            // The indexes still hold the unsummed amounts, so keys visited later are never built
            // from already-summed values.
            entry.setValue(value);
        }
        BgControlLogUtils.infoThread(stats, true, () -> "mergeAmends:" + JSON.toJSONString(mergeAmends));
    }

    /**
     * 获取期间key
     */
    private static String[] getPeriodKey(@NotNull String dataKey, boolean isEb) {
        // Splits a '!'-separated key into {rest, period number}. Every segment without the period
        // prefix is kept, each followed by '!', and the prefix is stripped from the period
        // segment: with prefix X_, 'a!X_P01!b' gives {'a!b!', 'P01'}. Entry 1 stays null when no
        // segment matches, the last matching segment wins if several do, and the array itself is
        // never null.
        String[] memberKeys = new String[2];
        StringBuilder tmpKeys = new StringBuilder();
        String[] dimKeys = dataKey.split("!");
        String periodStart;
        if (isEb) {
            periodStart = SysDimensionEnum.Period.getNumber() + '_';
        } else {
            periodStart = SysDimensionEnum.BudgetPeriod.getNumber() + '_';
        }
        for (String dimKey : dimKeys) {
            if (dimKey.startsWith(periodStart)) {
                memberKeys[1] = dimKey.substring(periodStart.length());
            } else {
                tmpKeys.append(dimKey).append("!");
            }
        }
        memberKeys[0] = tmpKeys.toString();

        return memberKeys;
    }

    /**
     * 本期的有值取出本期的值，无值取期间合计
     */
    public static void calcSumPeriodGroupAmount(LogStats stats,
                                                @NotNull Map<String, BigDecimal> groupAmends,
                                                @NotNull Map<String, List<IControlParam>> groupParamMap,
                                                @NotNull Set<String> hasOccMemberKeys) {
        // Empty input leaves groupAmends and hasOccMemberKeys unchanged.
        if (groupAmends.isEmpty() || groupParamMap.isEmpty()) {
            return;
        }

        // key1 => 去除期间维度剩余的标识key
        // key2 => 期间维度的key
        // value 组四值
        String periodKey = null;
        StringBuilder strKey = new StringBuilder();
        Map<String, Map<String, BigDecimal>> sunGroupAmends = Maps.newHashMapWithExpectedSize(groupAmends.size());
        Map<String, String> sunGroupKeyMap = Maps.newHashMapWithExpectedSize(groupAmends.size());
        Map<String, Set<String>> subGroupHasOccs = new HashMap<>(groupAmends.size());
        // Group keys are '@'-separated and mark the period with the short number of BudgetPeriod
        // or Period. Removing that segment gives the group key, under which amounts are filed by
        // period. Periods whose full key is in hasOccMemberKeys are remembered per group so the
        // flag can pass to the keys that absorb their amounts.
        for (Map.Entry<String, BigDecimal> entry : groupAmends.entrySet()) {
            String[] splitKeys = entry.getKey().split("@");
            strKey.setLength(0);
            for (String _splitKey : splitKeys) {
                String bgmPeriodPrex = SysDimensionEnum.BudgetPeriod.getShortNumber() + '_';
                String ebPeriodPrex = SysDimensionEnum.Period.getShortNumber() + '_';

                if (_splitKey.startsWith(bgmPeriodPrex)) {
                    periodKey = _splitKey.replaceFirst(bgmPeriodPrex, "");
                } else if (_splitKey.startsWith(ebPeriodPrex)) {
                    periodKey = _splitKey.replaceFirst(ebPeriodPrex, "");
                } else {
                    strKey.append(_splitKey).append("@");
                }
            }
            String groupKey = strKey.toString();
            Map<String, BigDecimal> periodMap = sunGroupAmends.computeIfAbsent(groupKey, f -> new TreeMap<>(String::compareTo));
            periodMap.put(periodKey, entry.getValue());
            sunGroupKeyMap.put(entry.getKey(), groupKey);
            if (hasOccMemberKeys.contains(entry.getKey())) {
                subGroupHasOccs.computeIfAbsent(groupKey, f-> new HashSet<>(2)).add(periodKey);
            }
        }

        for (Map.Entry<String, BigDecimal> entry : groupAmends.entrySet()) {
            BigDecimal value = entry.getValue();
            String groupKey = sunGroupKeyMap.get(entry.getKey());
            Map<String, BigDecimal> periodMap = sunGroupAmends.get(groupKey);
            if (periodMap == null) {
                continue;
            }
            List<IControlParam> controlParams = groupParamMap.get(entry.getKey());
            if (controlParams == null || controlParams.isEmpty()) {
                continue;
            }

            IControlParam controlParam = controlParams.get(0);
            if (controlParam.getSetting() == null || controlParam.getSetting().isCurrPeriod()) {
                continue;
            }
            // Unlike the member-key methods, the current period comes from the control param's
            // period member rather than from the key, so that member must be present.
            String currPeriodNumber;
            if (controlParam.getBizModel().isEBByModel()) {
                currPeriodNumber = controlParam.getMember(true, SysDimensionEnum.Period.getNumber()).getNumber();
            } else {
                currPeriodNumber = controlParam.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
            }
            // The key's own-period amount, when filed, replaces the starting value before other
            // periods are added.
            if (periodMap.get(currPeriodNumber) != null) {
                value = periodMap.get(currPeriodNumber);
            }

            List<List<String>> bgPeriods = controlParam.getBgPeriod();
            for (List<String> period : bgPeriods) {
                String periodNumber = period.get(1);
                if (!periodMap.containsKey(periodNumber) || periodNumber.equals(currPeriodNumber)) {
                    continue;
                }

                // Here occupation passes to the key only when the sibling period's amount is
                // actually added, under the same period rules as calcSumPeriodAmount.
                if (!controlParam.isAddup()) {
                    value = value.add(periodMap.get(periodNumber));
                    if (subGroupHasOccs.get(groupKey) != null && subGroupHasOccs.get(groupKey).contains(periodNumber)) {
                        hasOccMemberKeys.add(entry.getKey());
                    }
                } else if ((controlParam.isMonthAddUp() && periodNumber.compareTo(currPeriodNumber) < 0)
                        || (controlParam.getSetting() != null && controlParam.getSetting().getSettingType() == BgControlSettingTypeEnum.QUARTER_ADDUP
                        && periodNumber.compareTo(PeriodUtils.getPeriodListByCurPeriod(currPeriodNumber, "quarter", controlParam.getBizModel().isEBByModel())
                        .get(2)) <= 0)) {
                    value = value.add(periodMap.get(periodNumber));
                    if (subGroupHasOccs.get(groupKey) != null && subGroupHasOccs.get(groupKey).contains(periodNumber)) {
                        hasOccMemberKeys.add(entry.getKey());
                    }
                }
            }
            entry.setValue(value);
        }
        BgControlLogUtils.infoThread(stats, true, () -> "groupAmends:" + JSON.toJSONString(groupAmends));
    }

    /**
     * 计算母节点的值
     *
     * @param mergeAmends     合并后的金额
     * @param controlParamMap 控制参数
     * @param isEbModelMap    模型是否统一系统的模型
     */
    public static Map<String, BigDecimal> calcParentAmount(LogStats stats, @NotNull Map<String, BigDecimal> mergeAmends,
                                                           @NotNull Map<String, List<IControlAmount>> controlParamMap, @NotNull Map<String, Boolean> isEbModelMap, Map<String, BigDecimal> parentAmends,
                                                           Map<Long, Set<String>> members, Set<String> hasOccMemberKeys) {
        // Empty amounts return the same map instance. Otherwise the result is parentAmends,
        // created as a copy of mergeAmends when null, so every key starts with its own amount
        // before children are added in.
        if (mergeAmends.isEmpty()) {
            return mergeAmends;
        }
        if (parentAmends == null) {
            parentAmends = new HashMap<>(mergeAmends);
        }
        if (controlParamMap.isEmpty()) {
            return parentAmends;
        }
        // 如果没有统计维度及模型的维度成员信息，需要计算此信息
        Set<String> subSet = null;
        Member member = null;
        // Collects, per model id, the 'dimension_member' strings of every param;
        // getParentMemberkeyByBudget receives this map to build the parent keys.
        for (List<IControlAmount> params : controlParamMap.values()) {
            if (params == null || params.isEmpty()) {
                continue;
            }
            for (IControlAmount param : params) {
                if (param.getBizModel() == null) {
                    continue;
                }
                subSet = members.computeIfAbsent(param.getBizModel().getId(), f -> new HashSet<>());

                for (Dimension dim : param.getBizModel().getDimensions()) {
                    if (dim == null) {
                        continue;
                    }
                    member = param.getMember(true, dim.getNumber());
                    if (member != null) {
                        subSet.add(dim.getNumber() + '_' + member.getNumber());
                    }
                }
            }
        }

        String dataKey = null;
        IControlAmount param = null;
        Member accountMember = null;
        Set<String> parentKeys = null;
        boolean isAdd = true;
        boolean isIgn = false;
        // For each key that has an amount, its first control param supplies the model and the
        // account, and the amount is added into each parent key whose account is reached by
        // walking up from this account.
        for (Map.Entry<String, List<IControlAmount>> entry : controlParamMap.entrySet()) {
            dataKey = entry.getKey();
            if (mergeAmends.get(dataKey) == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            param = entry.getValue().get(0);
            if (param.getBizModel() == null) {
                continue;
            }
            // Recorded even for keys skipped below, so that calcSumPeriodAmount can choose the
            // period prefix for them.
            isEbModelMap.put(dataKey, param.getBizModel().isEBByModel());
            accountMember = param.getMember(true, SysDimensionEnum.Account.getNumber());
            if (accountMember == null || accountMember.getDimension() == null) {
                continue;
            }
            Long modelId = param.getBizModel().getId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            kd.epm.eb.common.cache.impl.Member dimMember = modelCacheHelper.getMember(accountMember.getDimension().getNumber(),
                    accountMember.getNumber());
            if (dimMember == null) {
                continue;
            }
            // 汇总方式为忽略或乘的科目不向上汇总
            if (!AggOprtEnum.SKIP.getSign().equals(dimMember.getAggType())
                    && !AggOprtEnum.MULTI.getSign().equals(dimMember.getAggType())) {
                parentKeys = param.getParentMemberkeyByBudget(members);
                if (parentKeys == null || parentKeys.isEmpty()) {
                    continue;
                }
                for (String parentKey : parentKeys) {
                    String pAccNumber = null;
                    String[] parentmembers = parentKey.split("!");
                    // The parent's account number is taken from its segment that starts with the
                    // Account dimension number and '_'; parent keys without such a segment are
                    // skipped.
                    for (String p : parentmembers) {
                        if (!StringUtils.isEmpty(p) && p.startsWith(SysDimensionEnum.Account.getNumber() + '_')) {
                            pAccNumber = p.substring(SysDimensionEnum.Account.getNumber().length() + 1);
                        }
                    }
                    if (pAccNumber == null) {
                        continue;
                    }
                    // Each parent key restarts the walk from the child's own account.
                    dimMember = modelCacheHelper.getMember(accountMember.getDimension().getNumber(), accountMember.getNumber());
                    isAdd = true;
                    isIgn = false;
                    if (dimMember == null) {
                        continue;
                    }
                    // Walks up until it meets the parent's account or a root (no parent, or its
                    // own parent). The sign flips at each member on the way, starting with the
                    // child, whose aggregation is not ADD. A child with another sign directly
                    // under the target gives isAdd false, so its amount is subtracted, while two
                    // such steps cancel out. A missing ancestor, or one that is SKIP or MULTI (the
                    // target included), drops this parent key. When the child account already
                    // equals the parent's, no step is taken and the amount is added.
                    while (!StringUtils.isEmpty(dimMember.getParentNumber())
                            && !dimMember.getNumber().equals(dimMember.getParentNumber()) && !pAccNumber.equals(dimMember.getNumber())) {
                        isAdd = isAdd == AggOprtEnum.ADD.getSign().equals(dimMember.getAggType());
                        dimMember = modelCacheHelper.getMember(accountMember.getDimension().getNumber(), dimMember.getParentNumber());
                        if (dimMember == null || AggOprtEnum.SKIP.getSign().equals(dimMember.getAggType())
                                || AggOprtEnum.MULTI.getSign().equals(dimMember.getAggType())) {
                            isIgn = true;
                            break;
                        }
                        if (pAccNumber.equals(dimMember.getNumber())) {
                            break;
                        }
                    }
                    if (isIgn) {
                        continue;
                    }
                    // Contributions come only from mergeAmends, so parents are not chained through
                    // one another's accumulated values; several children can add into the same
                    // parent key.
                    BigDecimal value = parentAmends.get(parentKey);

                    if (value == null) {
                        value = BigDecimal.ZERO;
                    }
                    if (isAdd) {
                        value = value.add(mergeAmends.get(dataKey));
                    } else {
                        value = value.subtract(mergeAmends.get(dataKey));
                    }
                    parentAmends.put(parentKey, value);
                    // A parent inherits the occupation mark of any child that contributed to it.
                    if (hasOccMemberKeys != null && hasOccMemberKeys.contains(dataKey)) {
                        hasOccMemberKeys.add(parentKey);
                    }
                    isEbModelMap.put(parentKey, param.getBizModel().isEBByModel());
                }
            }
        }

        // The lambda needs an effectively final reference because parentAmends may be reassigned
        // above.
        Map<String, BigDecimal> _parentAmends = parentAmends;
        BgControlLogUtils.infoThread(stats, true, () -> "parentAmends:" + JSON.toJSONString(_parentAmends));
        return parentAmends;
    }

    /**
     * 按期间收集与参数相同维度组合的金额
     *
     * @param mergeAmends 合并后的值
     */
    public static Map<String, BigDecimal> calcHasPeriodAmends(IControlParam param, Map<String, BigDecimal> mergeAmends) {
        // Returns a new map holding the amounts that share the param's non-period key, one entry
        // per period. Candidates are first filtered on the param key's text up to and including
        // its first '!', then on the full non-period part.
        Map<String, BigDecimal> periodValues = new HashMap<>();
        if (param == null || param.getBizModel() == null || mergeAmends == null || mergeAmends.isEmpty()) {
            return periodValues;
        }
        String dataKey = param.getMemberKeyByBudget();
        String bizModelId = dataKey.substring(0, dataKey.indexOf("!") + 1);
        String[] periodKeys = getPeriodKey(dataKey, param.getBizModel().isEBByModel());
        if (periodKeys == null) {
            return periodValues;
        }
        for (Map.Entry<String, BigDecimal> entry : mergeAmends.entrySet()) {
            if (!entry.getKey().startsWith(bizModelId)) {
                continue;
            }
            String[] _periodKeys = getPeriodKey(entry.getKey(), param.getBizModel().isEBByModel());
            if (_periodKeys == null || !periodKeys[0].equals(_periodKeys[0])) {
                continue;
            }
            // When isEbByModel holds, entries are keyed by year number, '_' and period, and are
            // dropped if the param has no year member; otherwise the bare period number is the
            // key. A later entry for the same key overwrites an earlier one.
            if (param.isEbByModel()) {
                Member year = param.getMember(false, SysDimensionEnum.Year.getNumber());
                if (year != null) {
                    periodValues.put(year.getNumber() + '_' + _periodKeys[1], entry.getValue());
                }
            } else {
                periodValues.put(_periodKeys[1], entry.getValue());
            }
        }
        return periodValues;
    }

    /**
     * 组合金额暂不按期间收集，始终返回空结果
     *
     * @param groupAmends 合并后的值
     */
    public static Map<String, BigDecimal> calcHasPeriodAmendsGroup(IControlParam param, Map<String, BigDecimal> groupAmends) {
        // Every path returns a new empty map.
        Map<String, BigDecimal> periodValues = new HashMap<>();
        if (param == null || param.getBizModel() == null || groupAmends == null || groupAmends.isEmpty()) {
            return periodValues;
        }
        return periodValues;
    }

    /**
     * 调整数-本期占用和已执行汇总，取的是当期的数据
     */
    public static void calcSumAdjustCheckPeriodAmount(LogStats stats,
                                                      @NotNull Map<String, BigDecimal> mergeAdjustCheckAmends,
                                                      @NotNull Map<String, List<IControlParam>> controlParamMap) {
        // Applies the same period combining as calcSumPeriodAmount, but indexes the adjustment
        // amounts themselves, with no parent overlay, no filling in of missing periods and no
        // occupation tracking.
        if (mergeAdjustCheckAmends.isEmpty() || controlParamMap.isEmpty()) {
            return;
        }

        // 分离所有的期间维度，把期间维度从memberKey中剥离出来
        Map<String, String[]> memberKeyMap = Maps.newHashMapWithExpectedSize(controlParamMap.size());
        // 模型下的数据组合，维度的key => 期间的key => 金额  <k1,<k2,v>>
        Map<String, Map<String, BigDecimal>> itemPeriodMap = Maps.newHashMapWithExpectedSize(controlParamMap.size());
        // Every key must have an entry in controlParamMap, because the list is dereferenced
        // without a null check.
        for (Map.Entry<String, BigDecimal> entry : mergeAdjustCheckAmends.entrySet()) {
            final String dataKey = entry.getKey();
            List<IControlParam> controlParams = controlParamMap.get(dataKey);
            if (controlParams.isEmpty()) {
                continue;
            }
            // The first param's model picks the period prefix used for the split.
            final String[] periodKeys = memberKeyMap.computeIfAbsent(dataKey, f -> getPeriodKey(dataKey, controlParams.get(0).getBizModel().isEBByModel()));
            Map<String, BigDecimal> periodMap = itemPeriodMap.computeIfAbsent(periodKeys[0], f -> new TreeMap<>(String::compareTo));
            periodMap.put(periodKeys[1], entry.getValue());
        }
        BgControlLogUtils.infoThread(stats, true, () -> "memberKeyMap:" + JSON.toJSONString(memberKeyMap));
        BgControlLogUtils.infoThread(stats, true, () -> "itemPeriodMap:" + JSON.toJSONString(itemPeriodMap));
        for (Map.Entry<String, BigDecimal> entry : mergeAdjustCheckAmends.entrySet()) {
            final String dataKey = entry.getKey();
            BigDecimal value = entry.getValue();

            List<IControlParam> controlParams = controlParamMap.get(dataKey);
            if (controlParams.isEmpty()) {
                continue;
            }
            IControlParam controlParam = controlParams.get(0);
            if (controlParam.getSetting() == null || controlParam.getSetting().isCurrPeriod()) {
                continue;
            }
            String[] periodKeys = memberKeyMap.get(dataKey);
            if (periodKeys == null) {
                continue;
            }
            Map<String, BigDecimal> periodMap = itemPeriodMap.get(periodKeys[0]);
            if (periodMap == null) {
                continue;
            }
            // The period taken from the key is the current one; its amount is already the starting
            // value, so only other periods are added.
            String currPeriodNumber = periodKeys[1];
            List<List<String>> bgPeriods = controlParam.getBgPeriod();
            for (List<String> period : bgPeriods) {
                String periodNumber = period.get(1);
                if (!periodMap.containsKey(periodNumber) || periodNumber.equals(currPeriodNumber)) {
                    continue;
                }

                // The same rules as calcSumPeriodAmount apply: all other periods, earlier months
                // only, or periods up to the quarter bound.
                if (!controlParam.isAddup()) {
                    value = value.add(periodMap.get(periodNumber));
                } else if ((controlParam.isMonthAddUp() && periodNumber.compareTo(currPeriodNumber) < 0)
                        || (controlParam.getSetting() != null && controlParam.getSetting().getSettingType() == BgControlSettingTypeEnum.QUARTER_ADDUP
                        && periodNumber.compareTo(PeriodUtils.getPeriodListByCurPeriod(currPeriodNumber, "quarter", controlParam.getBizModel().isEBByModel())
                        .get(2)) <= 0)) {
                    value = value.add(periodMap.get(periodNumber));
                }
            }
            // The period index keeps the original amounts, so later keys still combine unsummed
            // values.
            entry.setValue(value);
        }
        BgControlLogUtils.infoThread(stats, true, () -> "mergeAdjustCheckAmends:" + JSON.toJSONString(mergeAdjustCheckAmends));
    }

    /**
     * 调整数-本期占用和已执行汇总，取的是当期的数据
     */
    public static void calcSumAdjustCheckPeriodPeriodGroupAmount(LogStats stats,
                                                                 @NotNull Map<String, BigDecimal> groupAdjustCheckAmends,
                                                                 @NotNull Map<String, List<IControlParam>> groupParamMap) {
        // Group-key counterpart of calcSumAdjustCheckPeriodAmount. It splits '@' keys the way
        // calcSumPeriodGroupAmount does and combines periods by the same rules, but it neither
        // reads nor updates occupation flags.
        if (groupAdjustCheckAmends.isEmpty() || groupParamMap.isEmpty()) {
            return;
        }

        // key1 => 去除期间维度剩余的标识key
        // key2 => 期间维度的key
        // value 组四值
        String periodKey = null;
        StringBuilder strKey = new StringBuilder();
        Map<String, Map<String, BigDecimal>> sunGroupAmends = Maps.newHashMapWithExpectedSize(groupAdjustCheckAmends.size());
        Map<String, String> sunGroupKeyMap = Maps.newHashMapWithExpectedSize(groupAdjustCheckAmends.size());
        for (Map.Entry<String, BigDecimal> entry : groupAdjustCheckAmends.entrySet()) {
            String[] splitKeys = entry.getKey().split("@");
            strKey.setLength(0);
            for (String _splitKey : splitKeys) {
                String bgmPeriodPrex = SysDimensionEnum.BudgetPeriod.getShortNumber() + '_';
                String ebPeriodPrex = SysDimensionEnum.Period.getShortNumber() + '_';

                if (_splitKey.startsWith(bgmPeriodPrex)) {
                    periodKey = _splitKey.replaceFirst(bgmPeriodPrex, "");
                } else if (_splitKey.startsWith(ebPeriodPrex)) {
                    periodKey = _splitKey.replaceFirst(ebPeriodPrex, "");
                } else {
                    strKey.append(_splitKey).append("@");
                }
            }
            String groupKey = strKey.toString();
            Map<String, BigDecimal> periodMap = sunGroupAmends.computeIfAbsent(groupKey, f -> new TreeMap<>(String::compareTo));
            periodMap.put(periodKey, entry.getValue());
            sunGroupKeyMap.put(entry.getKey(), groupKey);
        }

        for (Map.Entry<String, BigDecimal> entry : groupAdjustCheckAmends.entrySet()) {
            BigDecimal value = entry.getValue();
            String groupKey = sunGroupKeyMap.get(entry.getKey());
            Map<String, BigDecimal> periodMap = sunGroupAmends.get(groupKey);
            if (periodMap == null) {
                continue;
            }
            List<IControlParam> controlParams = groupParamMap.get(entry.getKey());
            if (controlParams == null || controlParams.isEmpty()) {
                continue;
            }

            IControlParam controlParam = controlParams.get(0);
            if (controlParam.getSetting() == null || controlParam.getSetting().isCurrPeriod()) {
                continue;
            }
            // The current period comes from the param's period member, so that member must be
            // present.
            String currPeriodNumber;
            if (controlParam.getBizModel().isEBByModel()) {
                currPeriodNumber = controlParam.getMember(true, SysDimensionEnum.Period.getNumber()).getNumber();
            } else {
                currPeriodNumber = controlParam.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
            }
            // Unlike calcSumPeriodGroupAmount, the starting value is always the key's own amount,
            // even when another key of the group is filed under the current period.
            List<List<String>> bgPeriods = controlParam.getBgPeriod();
            for (List<String> period : bgPeriods) {
                String periodNumber = period.get(1);
                if (!periodMap.containsKey(periodNumber) || periodNumber.equals(currPeriodNumber)) {
                    continue;
                }

                if (!controlParam.isAddup()) {
                    value = value.add(periodMap.get(periodNumber));
                } else if ((controlParam.isMonthAddUp() && periodNumber.compareTo(currPeriodNumber) < 0)
                        || (controlParam.getSetting() != null && controlParam.getSetting().getSettingType() == BgControlSettingTypeEnum.QUARTER_ADDUP
                        && periodNumber.compareTo(PeriodUtils.getPeriodListByCurPeriod(currPeriodNumber, "quarter", controlParam.getBizModel().isEBByModel())
                        .get(2)) <= 0)) {
                    value = value.add(periodMap.get(periodNumber));
                }
            }
            entry.setValue(value);
        }
        BgControlLogUtils.infoThread(stats, true, () -> "groupAdjustCheckAmends:" + JSON.toJSONString(groupAdjustCheckAmends));
    }

    /**
     * 设置余额精度
     */
    public static void handleBalanceCheckControlParam(Collection<IControlParam> controlParams, boolean isRequest) {
        // A null or empty collection leaves nothing to update.
        if (CollectionUtils.isEmpty(controlParams)) {
            return;
        }
        // Distinct model ids let the precision for all models be fetched in a single settings
        // call.
        Set<Long> bizModelIdSet = controlParams.stream().filter(e -> Objects.nonNull(e.getBizModel())).map(e -> e.getBizModel().getId()).collect(Collectors.toSet());
        // 计算余额检查精度
        Map<Long, Integer> checkPrecisionMap = ControlParamsSettingUtil.getBalanceCheckPrecisionByModelSet(bizModelIdSet);
        // 缓存余额检查开关
        Map<Long, Boolean> checkOccMap = new HashMap<>(2);
        for (IControlParam controlParam : controlParams) {
            if (Objects.isNull(controlParam.getBizModel())) {
                continue;
            }
            // Precision is set on every param that has a model, using its model's entry in the
            // fetched map.
            controlParam.setBalanceCheckPrecision(checkPrecisionMap.get(controlParam.getBizModel().getId()));
            // The occupation switch is applied only for requests; checkOccMap caches it so
            // isBalanceCheckOccupation runs at most once per model id within this call.
            if (isRequest) {
                if (!checkOccMap.containsKey(controlParam.getBizModel().getId())) {
                    checkOccMap.put(controlParam.getBizModel().getId(), ControlParamsSettingUtil.isBalanceCheckOccupation(controlParam.getBizModel().getId()));
                }
                controlParam.setBalanceCheckOccupation(checkOccMap.get(controlParam.getBizModel().getId()));
            }
        }
    }
}
