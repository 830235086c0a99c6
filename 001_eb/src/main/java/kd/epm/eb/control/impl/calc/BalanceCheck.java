/*
 * Checks a document's budget-control parameters against the available balance and sets the pass or
 * beyond-budget result on the parameter's result object. calc gathers the IDs of the current
 * document and its upstream sources, loads their earlier control records and calls
 * occupationRequest to append new occupation, execution, write-off and reversal records to
 * bgControlRecords. It then sums amounts per budget member key and per group key, rolls them up
 * through BalanceCheckUtils and lets each parameter compute its own beyond-budget flag.
 * setParameter and setControlParams must be called before calc. createTime, the changeTypes cache
 * and bgControlRecords are instance state shared by all these methods, and bgControlRecords is
 * never cleared. check is a separate query-only path.
 */
package kd.epm.eb.control.impl.calc;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BooleanProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.ChangeTypeServiceHelper;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.AbstractBgControlRecord;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.ControlOccRecord;
import kd.epm.eb.control.impl.model.ControlOccValue;
import kd.epm.eb.control.impl.model.ResultCause;
import kd.epm.eb.control.utils.BalanceCheckUtils;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;

import org.apache.commons.compress.utils.Lists;

/**
 * 余额校验
 *
 */
public class BalanceCheck {


    /**
     * Used only when reading per-source amounts fails inside occupationRequest; every other log
     * line goes through stats.
     */
    private static Log log = LogFactory.getLog(BalanceCheck.class);

    /**
     * When false, calc creates no occupation or execution records, so currRecords stays empty; the
     * flag is also handed to BalanceCheckUtils.handleBalanceCheckControlParam.
     */
    private boolean isNeedOccupation = true;

    /**
     * Read by calc, so it must be set before calc runs.
     */
    public void setNeedOccupation(boolean isNeedOccupation) {
        this.isNeedOccupation = isNeedOccupation;
    }

    //日志统计
    private LogStats stats = null;

    protected LogStats getStats() {
        return stats;
    }

    /**
     * 参数
     */
    private IControlParameter parameter = null;

    /**
     * Returns this so setParameter and setControlParams can be chained after getInterface; calc
     * returns false while either one is unset.
     */
    public BalanceCheck setParameter(IControlParameter parameter) {
        this.parameter = parameter;
        return this;
    }

    public IControlParameter getParameter() {
        return this.parameter;
    }

    /**
     * 参数
     */
    private Collection<IControlParam> controlParams = null;

    /**
     * calc iterates this collection several times and changes each parameter through its setters
     * (amend, adjustment-check amount, beyond-budget flag, occupation flag, member JSON).
     */
    public BalanceCheck setControlParams(Collection<IControlParam> controlParams) {
        this.controlParams = controlParams;
        return this;
    }

    public Collection<IControlParam> getControlParams() {
        return this.controlParams;
    }


    /**
     * 本次生成的控制日志
     */
    private Collection<BgControlRecord> bgControlRecords = new ArrayList<>();

    /**
     * Returns the live list rather than a copy; it is only appended to, so records from repeated
     * calc or occupationRequest calls on one instance accumulate.
     */
    public Collection<BgControlRecord> getBgControlRecords() {
        return bgControlRecords;
    }


    /**
     * calc and the record-building methods log through stats without a null check, so a real
     * LogStats is needed here.
     */
    public BalanceCheck(LogStats stats) {
        this.stats = stats;
    }

    /**
     * Static factory with the same effect as the constructor.
     */
    public static BalanceCheck getInterface(LogStats stats) {
        return new BalanceCheck(stats);
    }


    /**
     * Cache handed to every ChangeTypeServiceHelper.getOccupation or getExecuted call made by this
     * instance, so all records built here take their change-type member from the same lookup
     * state.
     */
    private Map<Long, Map<String, Map<String, Object>>> changeTypes = new HashMap<>();

    /**
     * Creation stamp given to every record built by createBgControlRecord and to the reversal
     * records of occupationRequest; calc resets it before generating records, so one run shares a
     * single time.
     */
    private Date createTime = new Date();

    /**
     * 余额校验计算
     */
    public boolean calc() {

        // Without a parameter or without at least one control parameter nothing is checked: false
        // is returned and the result object is left untouched.
        if (getParameter() == null
                || getControlParams() == null
                || getControlParams().isEmpty()) {
            return false;
        }
        // Reference IDs of write-off parameters. They are removed from the lookup set below, so
        // the documents being written back contribute neither loaded records nor balances to
        // deduct from.
        Set<String> writeOffIds = Sets.newHashSetWithExpectedSize(getControlParams().size());
        for (IControlParam controlParam : getControlParams()) {
            if (controlParam.isWriteOffs()) {
                writeOffIds.add(controlParam.getRefBizId());
            }
        }
        // Insertion order matters. The current document comes first, then its sources, and
        // controlBizIds keeps this order when occupationRequest walks the documents to deduct
        // from, so earlier entries are used up first.
        Set<String> bizIds = Sets.newLinkedHashSet(); //有序集合
        //本级
        bizIds.add(getParameter().getBizId());
        //源头单据列表
        if (getParameter().getDataManager().getSourceBizUnit() != null) {
            // Source business units map to sets of numeric IDs; every ID in every set is added as
            // a string, whatever its key.
            for (HashSet<Long> sIds : getParameter().getDataManager().getSourceBizUnit().values()) {
                for (Long sId : sIds) {
                    bizIds.add(String.valueOf(sId));
                }
            }
        }
        //直接源头单据
        Map<String, Set<String>> sources = EntityUtils.getSourceIds(getParameter().getBizObj());
        for (Set<String> ids : sources.values()) {
            for (String id : ids) {
                if (StringUtils.isNotEmpty(id)) {
                    bizIds.add(id);
                }
            }
        }
        //营销
        List<Map<String, Object>> objMaps = getParameter().getBizObjMaps();
        if (objMaps != null) {
            List<Map<String, Object>> _sourceAmounts = null;
            for (Map<String, Object> entry : objMaps) {
                String _sourceId = (String) entry.get("sourceid");
                if (StringUtils.isNotEmpty(_sourceId)) {
                    bizIds.add(_sourceId);
                    continue;
                }
                _sourceAmounts = (List<Map<String, Object>>) entry.get("sourceamount");
                if (_sourceAmounts != null && !_sourceAmounts.isEmpty()) {
                    for (Map<String, Object> subMap : _sourceAmounts) {
                        if (subMap.get("id") != null) {
                            bizIds.add(String.valueOf(subMap.get("id")));
                        }
                    }
                }
            }
        }
        //本级一致
        if (StringUtils.isNotEmpty(getParameter().getDataManager().getUpstreamId())) {
            // The upstream ID is added only when non-empty; because this is a set, an ID that is
            // already present keeps its earlier position.
            bizIds.add(getParameter().getDataManager().getUpstreamId());
        }
        // 删除需要写回的ID
        if (!writeOffIds.isEmpty()) {
            // Removal runs after all sources are collected, so a write-off target is dropped even
            // when it also appears as a source.
            bizIds.removeAll(writeOffIds);
        }
        getStats().addInfo("bizIds = " + JSON.toJSONString(bizIds));
        //所有相关预算日志
        List<BgControlRecord> records = BgControlRecordUtils.query(bizIds, getParameter().getDataManager().getModel(), true);
        // A null result gives an empty writeOffRecords list below, which sends occupationRequest
        // straight to plain record creation. When the control manager returns budget, records
        // whose bizId is the current document are filtered out, so the document's own earlier
        // entries are neither deducted from nor treated as a review occupation; otherwise every
        // loaded record is kept.
        if (records != null && !records.isEmpty())
            getStats().addInfo("recordsSize = " + records.size());

        //写回的(不包含发起单据的冲销)
        List<BgControlRecord> writeOffRecords = records == null ? new ArrayList<>(1) : records.stream().filter(k -> (!getParameter().getControlManager().isReturnBudget() || !k.getBizId().equals(getParameter().getBizId()))).collect(Collectors.toList());

        //预处理数据
        createTime = new Date();
        // Parameters are split by control type. NOTCONTROL parameters, and any other type, get no
        // record here but still take part in the sums and checks below.
        List<IControlParam> occupations = new ArrayList<>();
        List<IControlParam> executes = new ArrayList<>();
        for (IControlParam controlParam : getControlParams()) {
            if (controlParam.getControlType() == ControlTypeEnum.OCCUPATION) {
                occupations.add(controlParam);
            } else if (controlParam.getControlType() == ControlTypeEnum.EXECUTE) {
                executes.add(controlParam);
            } else if (controlParam.getControlType() == ControlTypeEnum.NOTCONTROL) {
            }
        }
        // controlBizIds holds the same IDs as bizIds in the same order: calcControlBizIds rebuilds
        // them, bizIds is merged in and write-off IDs are removed again. This is the list
        // occupationRequest deducts from.
        LinkedHashSet<String> controlBizIds = calcControlBizIds();
        controlBizIds.addAll(bizIds);
        controlBizIds.removeAll(writeOffIds);
        getStats().addInfo("controlBizIds = " + JSONUtils.toString(controlBizIds));
        List<BgControlRecord> currRecords = new ArrayList<>();
        // Occupations run before executions. Only the execution pass fills currRecords, with the
        // reversal records it makes for the current document's own remaining occupation.
        if (isNeedOccupation) {
            //占用
            if (!occupations.isEmpty()) {
                occupationRequest(occupations, controlBizIds, writeOffRecords, false, currRecords);
            }
            //执行
            if (!executes.isEmpty()) {
                occupationRequest(executes, controlBizIds, writeOffRecords, true, currRecords);
            }

        }

        //1.1.1、明细数据按参数、版本、币种、预算期间、数据类型汇总
        Map<String, BigDecimal> mergeAmends = new TreeMap<>(String::compareTo);//变动发生数
        // mergeAmends and mergeAdjustCheckAmends total amounts per budget member key; the group
        // maps total amounts per group key; controlParamMap, recordMap and groupParamMap list the
        // parameters or records behind each key so BalanceCheckUtils can roll the totals up.
        Map<String, BigDecimal> mergeAdjustCheckAmends = new TreeMap<>(String::compareTo);//调整检查发生数
        Map<String, BigDecimal> groupAmends = Maps.newHashMapWithExpectedSize(getControlParams().size());//变动分组发生数
        Map<String, BigDecimal> groupAdjustCheckAmends = Maps.newHashMapWithExpectedSize(getControlParams().size());//调整检查分组发生数
        Map<String, List<IControlParam>> controlParamMap = Maps.newHashMapWithExpectedSize(getControlParams().size());
        Map<String, List<BgControlRecord>> recordMap = Maps.newHashMapWithExpectedSize(getControlParams().size());
        Map<String, List<IControlParam>> groupParamMap = Maps.newHashMapWithExpectedSize(getControlParams().size());
        //1、将预算明细全部 key值要用的到的amount 都赋值出来
        Set<String> hasOccMemberKeys = new HashSet<>(16);
        // hasOccMemberKeys collects member and group keys that have at least one parameter with
        // booked occupation. groupNoKey holds the current parameter's rule-group key so the
        // parent-group loop can skip that same key.
        String groupNoKey = null;
        Map<String, BigDecimal> totalAdjustAmendMap = new HashMap<>(16);
        Member vMember = null, cMember = null, dMember = null;
        if (!getControlParams().isEmpty()) {
            // Version, change type and data type are taken from the first parameter only, and
            // every reversal record is rekeyed with these three members.
            IControlParam controlParam = getControlParams().iterator().next();
            cMember = controlParam.getChangeType(true);
            vMember = controlParam.getVersion(true);
            dMember = controlParam.getMember(true, SysDimensionEnum.DataType.getNumber());
        }
        // If any of the three members is missing, the currRecords amounts are left out of the
        // totals entirely.
        if (null != vMember && null != cMember && null != dMember) {

            for (BgControlRecord record : currRecords) {
                // Each record is cloned before its members are replaced, so the instances already
                // held in bgControlRecords keep their own version, change type and data type.
                record = record.getClone();
                // 替换版本、变动类型和数据类型成员
                record.setMember(vMember);
                record.setMember(cMember);
                record.setMember(dMember);

                // The rekeyed record's amount joins the total for its key. currRecords hold
                // negated occupation sums, so they lower the total; for example, parameter amends
                // of 100 plus a reversal of -40 on one key give 60.
                String dataKey = record.getMemberKey(false);
                BigDecimal amend = mergeAmends.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
                amend = amend.add(record.getAmount());
                mergeAmends.put(dataKey, amend);
                if (!recordMap.containsKey(dataKey)) {
                    recordMap.put(dataKey, new ArrayList<>(10));
                }
                recordMap.get(dataKey).add(record);
            }
        }

        // Each parameter's amend, already set to its undeducted remainder where occupationRequest
        // handled it, is added to the total for its budget member key.
        for (IControlParam controlParam : getControlParams()) {
            String dataKey = controlParam.getMemberKeyByBudget();
            BigDecimal amend = mergeAmends.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
            amend = amend.add(controlParam.getAmend());
            mergeAmends.put(dataKey, amend);

            if (controlParam.isOccupation()) {
                hasOccMemberKeys.add(dataKey);
            }

            // Adjustment-check amounts go into two maps with equal sums: mergeAdjustCheckAmends
            // for the roll-up, and totalAdjustAmendMap, which handleControlParamMapBySameBgDataKey
            // later writes back onto every parameter of that key.
            if (controlParam.getAdjustCheckFlag()) {
                BigDecimal adjustCheckAmend = mergeAdjustCheckAmends.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
                adjustCheckAmend = adjustCheckAmend.add(controlParam.getAdjustCheckAmend());
                mergeAdjustCheckAmends.put(dataKey, adjustCheckAmend);

                BigDecimal totalAdjustAmend = totalAdjustAmendMap.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
                totalAdjustAmend = totalAdjustAmend.add(controlParam.getAdjustCheckAmend());
                totalAdjustAmendMap.put(dataKey, totalAdjustAmend);
            }

            List<IControlParam> params = controlParamMap.computeIfAbsent(dataKey, f -> Lists.newArrayList());
            params.add(controlParam);

            // 是否有分组
            // 1. 特殊维度分组的读取 规则
            // 2. 规则匹配上共同分组
            int groupNo = controlParam.getSetting().getGroupNo();
            // Reset for each parameter, so the parent-group loop compares only against this
            // parameter's own rule-group key.
            groupNoKey = null;
            // A positive group number puts the setting in a rule group; the group key is built
            // from the setting's per-dimension member numbers and dimension IDs.
            if (groupNo > 0) {
                Map<Long, Set<String>> oboMemberNumberMap = controlParam.getSetting().getOboMemberNumberMap();
                List<Long> oboDims = controlParam.getSetting().getOboDimIds();
                groupNoKey = controlParam.getGroupKey(controlParam, oboMemberNumberMap, oboDims, null);
                amend = groupAmends.computeIfAbsent(groupNoKey, f -> BigDecimal.ZERO);
                amend = amend.add(controlParam.getAmend());
                groupAmends.put(groupNoKey, amend);

                boolean skipGroup = false;
                if (controlParam.getAdjustCheckFlag()) {
                    // Total-mode adjustment checks without a user dimension in the group key skip
                    // the grouped adjustment sum. This also skips adding this parameter to
                    // groupParamMap for that group.
                    if (controlParam.getAdjustCheckTotalFlag() && !controlParam.getGroupKeyHasUserDimFlag()) {
                        skipGroup = true;
                    } else {
                        BigDecimal adjustCheckAmend = groupAdjustCheckAmends.computeIfAbsent(groupNoKey, f -> BigDecimal.ZERO);
                        adjustCheckAmend = adjustCheckAmend.add(controlParam.getAdjustCheckAmend());
                        groupAdjustCheckAmends.put(groupNoKey, adjustCheckAmend);
                    }
                }

                // In the skip case the amend has already been added to the group total, but the
                // parameter is not listed under the group and cannot mark the group as occupied.
                if (!skipGroup) {
                    params = groupParamMap.computeIfAbsent(groupNoKey, f -> Lists.newArrayList());
                    if (controlParam.isOccupation()) {
                        hasOccMemberKeys.add(groupNoKey);
                    }
                    params.add(controlParam);
                }
            }

            // Each parent-group setting adds the parameter's amend under its own group key. A
            // total-mode adjustment check without a user dimension leaves the iteration at the
            // continue below, after the amend is added but before the parameter is listed under
            // that key.
            for (BgControlSetting setting : controlParam.getActParentGroupSetting()) {
                Map<Long, Set<String>> oboMemberNumberMap = setting.getOboMemberNumberMap();
                List<Long> oboDims = setting.getOboDimIds();
                String _groupNoKey = controlParam.getGroupKey(setting, controlParam, oboMemberNumberMap, oboDims, null);
                // 代表按规则匹配的分组不要重复计算
                if (StringUtils.equals(groupNoKey, _groupNoKey)) continue;
                amend = groupAmends.computeIfAbsent(_groupNoKey, f -> BigDecimal.ZERO);
                amend = amend.add(controlParam.getAmend());
                groupAmends.put(_groupNoKey, amend);

                if (controlParam.getAdjustCheckFlag()) {
                    if (controlParam.getAdjustCheckTotalFlag() && !controlParam.getGroupKeyHasUserDimFlag()) {
                        continue;
                    }
                    BigDecimal adjustCheckAmend = groupAdjustCheckAmends.computeIfAbsent(_groupNoKey, f -> BigDecimal.ZERO);
                    adjustCheckAmend = adjustCheckAmend.add(controlParam.getAdjustCheckAmend());
                    groupAdjustCheckAmends.put(_groupNoKey, adjustCheckAmend);
                }

                params = groupParamMap.computeIfAbsent(_groupNoKey, f -> Lists.newArrayList());
                if (controlParam.isOccupation()) {
                    hasOccMemberKeys.add(_groupNoKey);
                }
                params.add(controlParam);
            }
        }

        Map<String, Boolean> isEbModelMap = new HashMap<>();
        Map<Long, Set<String>> members = new HashMap<>();
        // Parent roll-ups are computed twice, first from the parameters and then from the rekeyed
        // records. The first result is passed into the second call so both contribute to one map,
        // and both calls share members and isEbModelMap.
        Map<String, BigDecimal> parentAmends = BalanceCheckUtils.calcParentAmount(getStats(), mergeAmends, (Map<String, List<IControlAmount>>) (Map) controlParamMap, isEbModelMap, null, members, hasOccMemberKeys);
        parentAmends = BalanceCheckUtils.calcParentAmount(getStats(), mergeAmends, (Map<String, List<IControlAmount>>) (Map) recordMap, isEbModelMap, parentAmends, members, hasOccMemberKeys);

        //3. sum-预算期间 上级科目和自身科目的 上层科目、（参数、版本、币种、数据类型） 上层值等于 预算明细值
        BalanceCheckUtils.calcSumPeriodAmount(getStats(), mergeAmends, parentAmends, controlParamMap, isEbModelMap, hasOccMemberKeys);
        // Group totals are spread over periods separately from the member-key totals.
        BalanceCheckUtils.calcSumPeriodGroupAmount(getStats(), groupAmends, groupParamMap, hasOccMemberKeys);
        //调整检查sum-期间 上级科目和自身科目的 上层科目、（参数、版本、币种、数据类型） 上层值等于 预算明细值
        if (getParameter().isHasAdjustCheck()) {
            // Before the adjustment roll-up, each parameter's adjustment-check amount is
            // overwritten with the total of its key; for example, two parameters on one key
            // holding 30 and 70 both end up holding 100.
            handleControlParamMapBySameBgDataKey(controlParamMap, totalAdjustAmendMap);//相同的bgDataKey 下的付值
            BalanceCheckUtils.calcSumAdjustCheckPeriodAmount(getStats(), mergeAdjustCheckAmends, controlParamMap);
            BalanceCheckUtils.calcSumAdjustCheckPeriodPeriodGroupAmount(getStats(), groupAdjustCheckAmends, groupParamMap);
        }

        //4. 重要： 上级预算自身被控单据V与其末级参数列表的关系影响 ： 调整检查 和 正常检查的 共同
        BalanceCheckUtils.handleBalanceCheckControlParam(getControlParams(), isNeedOccupation);

        //end 4

        //5. 提报阶段算 占用的多期间扣减 、 执行阶段的 多期间 和 多期间扣减 是没有的
        for (IControlParam controlParam : getControlParams()) {
            // Each parameter computes its own balance and beyond-budget flag from the totals that
            // match its mode: adjustment-check totals when its flag is set, ordinary totals
            // otherwise.
            controlParam.getSetting().getId();
            if (controlParam.getAdjustCheckFlag()) {
                controlParam.calc(
                        mergeAdjustCheckAmends,
                        groupAdjustCheckAmends,
                        controlParam.getSetting().getOboMemberNumberMap(),
                        controlParam.getSetting().getOboDimIds(),
                        hasOccMemberKeys);
            } else {
                controlParam.calc(
                        mergeAmends,
                        groupAmends,
                        controlParam.getSetting().getOboMemberNumberMap(),
                        controlParam.getSetting().getOboDimIds(),
                        hasOccMemberKeys);
            }
            /**
             * 未启用余额计算、不控制或写回时，超预算标记修改为false
             */
            if (controlParam.isBeyondBudget()) {
                // The beyond-budget flag is cleared when balance calculation is off, when the
                // parameter is NOTCONTROL, or when it is a write-off; all three reasons lead to
                // the same false.
                if (!getParameter().getControlManager().isCalcBalance()) {
                    controlParam.setBeyondBudget(false);
                } else if (controlParam.getControlType().getIndex() == ControlTypeEnum.NOTCONTROL.getIndex()) {
                    controlParam.setBeyondBudget(false);
                } else if (controlParam.isWriteOffs()) {
                    controlParam.setBeyondBudget(false);
                }
            }

        }

        //end 5
        //6. 汇总结果
        Boolean isPass = !getControlParams().stream().anyMatch(param ->
                param.isBeyondBudget()
                        && (getParameter().getControlManager().isValidBalance()
                        || (param.getSetting() != null && !param.getSetting().isBeyond())));
        // isPass above is false when a parameter is beyond budget and either balance validation is
        // on or its setting forbids exceeding. The causes from forbidding settings take priority:
        // if there are any, only they are added. Example: with validation on, A is beyond under a
        // setting that allows overrun and B under one that forbids it; the result is BEYOND with B
        // as the only cause.
        if (getControlParams().stream().anyMatch(param -> param.getSetting() != null && !param.getSetting().isBeyond() && param.isBeyondBudget())) {
            List<IControlParam> collect = getControlParams().stream().filter(param -> param.getSetting() != null && !param.getSetting().isBeyond() && param.isBeyondBudget()).collect(Collectors.toList());
            getParameter().getResult().setResult(ControlResultEnum.BEYOND);
            for (IControlParam iControlParam : collect) {
                getParameter().getResult().addCause(ResultCause.createFromControlParam(iControlParam, iControlParam.getSetting().isBeyond()));
            }
        } else if (getControlParams().stream().anyMatch(param -> getParameter().getControlManager().isValidBalance() && param.isBeyondBudget())) {
            getParameter().getResult().setResult(ControlResultEnum.BEYOND);
            List<IControlParam> collect = getControlParams().stream().filter(param -> getParameter().getControlManager().isValidBalance() && param.isBeyondBudget()).collect(Collectors.toList());

            for (IControlParam iControlParam : collect) {
                getParameter().getResult().addCause(ResultCause.createFromControlParam(iControlParam, iControlParam.getSetting().isBeyond()));
            }
        } else {
            // With no offending parameter, the code is set to success together with PASS.
            getParameter().getResult().setCode("success");
            getParameter().getResult().setResult(ControlResultEnum.PASS);
        }
        // 超预算警告接口标记
        if (getParameter().getControlManager().isStandard()) {
            // Only standard control mode touches the warning field. The first parameter flagged
            // for a warning sets it to 1 for its document; otherwise the first parameter's
            // document gets 0.
            if (getControlParams().stream().anyMatch(param -> param.isBeyondWarning())) {
                IControlParam controlParam = getControlParams().stream().filter(param -> param.isBeyondWarning()).findFirst().get();
                String billId = controlParam.getBizId();
                String formId = getParameter().getEntityNumber();
                if (StringUtils.isNotEmpty(billId)) {
                    setBillWarningStatus(Long.parseLong(billId), formId, getParameter().getBizObj(), "1");
                }
            } else {
                IControlParam controlParam = getControlParams().iterator().next();
                if (StringUtils.isNotEmpty(controlParam.getBizId())) {
                    setBillWarningStatus(IDUtils.toLong(controlParam.getBizId()), getParameter().getEntityNumber(), getParameter().getBizObj(), "0");
                }
            }
        }
        // The detailed outcome and its causes stay on the parameter's result object; only the
        // overall pass flag is returned.
        return isPass;
    }

    /**
     * 赋值相同bgDataKey 下的totalAdjustAmend
     *
     * @param controlParamMap   调整检查参数集合
     * @param totalAdjustAmendMap 相同BgDataKey下的调整检查金额总和
     */
    private void handleControlParamMapBySameBgDataKey(Map<String, List<IControlParam>> controlParamMap, Map<String, BigDecimal> totalAdjustAmendMap) {

        // Only keys present in totalAdjustAmendMap change, that is keys with at least one
        // adjustment-check parameter, and every parameter under such a key receives the total,
        // whether or not it is an adjustment check itself.
        for (Map.Entry<String, List<IControlParam>> entry : controlParamMap.entrySet()) {
            String key = entry.getKey();
            List<IControlParam> controlParams = entry.getValue();
            for (IControlParam controlParam : controlParams) {
                if (totalAdjustAmendMap.containsKey(key)) {
                    controlParam.setAdjustCheckAmend(totalAdjustAmendMap.get(key));
                }
            }
        }

    }


    /**
     * 控制单据Ids 主要区分执行的时候找不到或已删单据
     *
     * @return
     */
    private LinkedHashSet<String> calcControlBizIds() {
        // Rebuilds the same ordered ID list as the start of calc but does not remove write-off
        // IDs, so the caller has to do that.
        LinkedHashSet<String> bizIds = Sets.newLinkedHashSet(); //有序集合
        //本级
        bizIds.add(getParameter().getBizId());
        //源头单据列表
        if (getParameter().getDataManager().getSourceBizUnit() != null) {
            for (HashSet<Long> sIds : getParameter().getDataManager().getSourceBizUnit().values()) {
                for (Long sId : sIds) {
                    bizIds.add(String.valueOf(sId));
                }
            }
        }
        //直接源头单据
        Map<String, Set<String>> sources = EntityUtils.getSourceIds(getParameter().getBizObj());
        for (Set<String> ids : sources.values()) {
            for (String id : ids) {
                if (StringUtils.isNotEmpty(id)) {
                    bizIds.add(id);
                }
            }
        }
        //营销
        List<Map<String, Object>> objMaps = getParameter().getBizObjMaps();
        if (objMaps != null) {
            List<Map<String, Object>> _sourceAmounts = null;
            for (Map<String, Object> entry : objMaps) {
                String _sourceId = (String) entry.get("sourceid");
                if (StringUtils.isNotEmpty(_sourceId)) {
                    bizIds.add(_sourceId);
                    continue;
                }
                _sourceAmounts = (List<Map<String, Object>>) entry.get("sourceamount");
                if (_sourceAmounts != null && !_sourceAmounts.isEmpty()) {
                    for (Map<String, Object> subMap : _sourceAmounts) {
                        if (subMap.get("id") != null) {
                            bizIds.add(String.valueOf(subMap.get("id")));
                        }
                    }
                }
            }
        }
        //本级一致
        if (StringUtils.isNotEmpty(getParameter().getDataManager().getUpstreamId())) {
            bizIds.add(getParameter().getDataManager().getUpstreamId());
        }
        return bizIds;
    }


    /**
     * 进行表单超预算警告标志位的设置
     *
     * @param fid
     * @param formId
     * @param bizBill
     * @param value
     */
    private void setBillWarningStatus(Long fid, String formId, DynamicObject bizBill, String value) {
        // The warning field name comes from the registration row whose type is the warning type
        // and whose field table equals the form ID; if there is no row or no bill object, nothing
        // is set.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("type", "=", BillFieldTypeEmum.WARNING.getNumber()));
        filters.add(new QFilter("fieldtable", "=", formId));
        DynamicObject regDy = QueryServiceHelper.queryOne("eb_bgcontrolbizreg", "number", filters.toArray(new QFilter[]{}));
        if (regDy == null || bizBill == null) {
            return;
        }
        String fieldName = regDy.getString("number");
        this.getStats().addInfo("setBillWarningStatusFieldName : " + String.format("fieldName = %s,fid = %s,formid = %s", fieldName, fid, formId));
        // Nothing is written to the bill here. The value only goes into the result's warning map,
        // and only when the field exists on the bill's type and is boolean; otherwise a log line
        // is added. fid is used only in the log.
        Boolean isContainKey = bizBill.getDataEntityType().getProperties().containsKey(fieldName);
        if (isContainKey) {
            DynamicProperty fieldType = bizBill.getDynamicObjectType().getProperty(fieldName);
            if (fieldType instanceof BooleanProp) {
                this.getParameter().getResult().getWarningResult().put(fieldName, value);
            } else {
                this.getStats().addInfo(ResManager.loadResFormat("setBillWarningStatusFieldValue : 非布尔类型:%1", "BalanceCheck_0", "epm-eb-business", fieldName));
            }
        } else {
            this.getStats().addInfo(ResManager.loadResFormat("setBillWarningStatusFieldValue : 不存在属性:%1", "BalanceCheck_1", "epm-eb-business", fieldName));
        }
    }

    /**
     * 预算查询
     */
    public void check() {
        // Query-only path: parameters not flagged for a budget query are skipped, and no totals or
        // records are involved.
        for (IControlParam controlParam : getControlParams()) {
            if (!controlParam.isQueryBudget()) continue;
            // The parameter's calc receives null totals and empty group settings, so no sums from
            // other parameters reach it.
            controlParam.calc(null, null, new HashMap<>(16), new ArrayList<>(16), null);
            BgControlLogUtils.infoThread(getStats(), controlParam.isNeedLog(), () -> "queryBalance ControlParam.toMap:" + JSONUtils.toString(controlParam.toMap()));

        }
    }


    /**
     * 占用
     */
    protected void occupation(Collection<IControlParam> occupations) {
        // Used by occupationRequest when no earlier records exist; it depends on createTime, which
        // calc sets.
        if (occupations == null || createTime == null) {
            return;
        }
        BgControlRecord record = null;
        // Per-key sums of non-write-off amounts decide whether a key nets to a new occupation.
        Map<String, BigDecimal> sumApplyValues = getSumApplyValue(occupations);
        for (IControlParam occupation : occupations) {
            String ctrlKey = occupation.getMemberKey(false, occupation.getBizModel().getDimensions());
            BigDecimal applyValue = sumApplyValues.get(ctrlKey);
            // Write-offs with no amount are skipped. A record is made for only-check parameters,
            // for write-offs and for any parameter whose key sums to zero or more; write-offs are
            // tested before applyValue, which is null for them. Example: amounts of 100 and -150
            // on one key sum to -50 and give no records, while 100 and -40 give a record for each.
            if (occupation.isWriteOffs() && (occupation.getAmount() == null || occupation.getAmount().compareTo(BigDecimal.ZERO) == 0)) {
                continue;
            } else if (occupation.isOnlyCheck() || occupation.isWriteOffs() || applyValue.compareTo(BigDecimal.ZERO) >= 0) {
                record = createBgControlRecord(occupation);
                if (record == null) continue;
                // Each record gets the occupation change type and is marked as an initial
                // occupation.
                record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(record.getBizModel(), changeTypes)));
                record.setOccType(BgControlRecord.OccupationType.INITOCC.getNumber());
                getBgControlRecords().add(record);
            }
        }

    }


    /**
     * 用于合并提报占用记录
     *
     * @param controlParams
     * @return
     */
    protected Map<String, BigDecimal> getSumApplyValue(Collection<IControlParam> controlParams) {
        // Write-offs are left out, so a key used only by write-offs is absent from the result.
        Map<String, BigDecimal> applyValues = Maps.newHashMapWithExpectedSize(controlParams.size());
        for (IControlParam controlParam : controlParams) {
            if (controlParam.isWriteOffs()) {
                continue;
            }
            String actualKey = controlParam.getMemberKey(false, controlParam.getBizModel().getDimensions());
            BigDecimal sumValue = applyValues.computeIfAbsent(actualKey, f -> BigDecimal.ZERO);

            sumValue = sumValue.add(controlParam.getAmount());
            applyValues.put(actualKey, sumValue);
        }

        return applyValues;
    }


    /**
     * 创建占用日志
     *
     * @param controlParam
     * @return
     */
    protected BgControlRecord createBgControlRecord(IControlParam controlParam, Collection<BgControlRecord> records, Map<String, BigDecimal> sumApplyValues) {
        // Three cases. A write-off with no amount gives no record. A parameter whose document
        // already holds Occupation records is a review occupation and books only the difference to
        // its earlier occupation. Anything else becomes an initial occupation record. In the
        // review case sumApplyValues is used up per key, so only the first parameter of a key
        // books the difference.
        BgControlRecord record = null;
        if (controlParam == null) {
            return null;
        }
        String memberKey = controlParam.getMemberKey(false, controlParam.getBizModel().getDimensions());
        if (controlParam.isWriteOffs() && (controlParam.getAmount() == null || controlParam.getAmount().compareTo(BigDecimal.ZERO) == 0)) {
            return null;
        } else if (isReviewOcc(controlParam, records)) {
            //不处理合并后相同，不存在的明细数据
            if (!sumApplyValues.containsKey(memberKey) || sumApplyValues.get(memberKey) == null) {
                // The key was already used by an earlier parameter, or was never summed
                // (write-offs, only-check); the amend is zeroed so this parameter adds nothing to
                // the totals.
                controlParam.setAmend(BigDecimal.ZERO);
                return null;
            }
            //提报的占用参数不能大于占用参数上的金额。
            //反审核，如果其它环节做了冲销，有些明细是对应不上的。
            Map<String, List<BgControlRecord>> grpRecords = records.stream().collect(Collectors.groupingBy(k -> k.getMemberKey(false)));
            // Earlier records with this key are split into the document's own Occupation records
            // that have no reference ID (selfRecords) and the records that reference this document
            // (refRecords).
            if (grpRecords.containsKey(memberKey)) {
                List<BgControlRecord> bgControlRecords = grpRecords.get(memberKey);
                List<BgControlRecord> selfRecords = bgControlRecords.stream().filter(k -> k.getBizId().equals(controlParam.getBizId()) && k.getMember(SysDimensionEnum.ChangeType.getNumber()).getNumber().equals("Occupation") && StringUtils.isEmpty(k.getRefBizId())).collect(Collectors.toList());
                // A closed occupation among the document's own records stops the review with an
                // error.
                if (selfRecords.stream().anyMatch(k -> BgControlRecord.OccupationType.CLSOCC.getNumber().equals(k.getOccType()))) {
                    ControlException.errorReviewOccClosed();
                }
                List<BgControlRecord> refRecords = bgControlRecords.stream().filter(k -> controlParam.getBizId().equals(k.getRefBizId())).collect(Collectors.toList());
                BigDecimal refAmount = refRecords.stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal occAmount = sumApplyValues.get(memberKey);
                // The new sum plus the amounts that referencing records already took must not drop
                // below zero; for example, a new sum of 30 against refRecords totalling -50 gives
                // -20 and raises an error.
                if (occAmount.add(refAmount).compareTo(BigDecimal.ZERO) < 0) {
                    ControlException.errorAmountCheck();
                }//防止填写得比占用的大，同时上级做了冲销
                BigDecimal amount = selfRecords.stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                // Only the difference is booked: own occupations of 100 and a new sum of 80 give a
                // record and an amend of -20; equal sums give no record and a zero amend.
                if (amount.compareTo(occAmount) != 0) {
                    BigDecimal subVal = occAmount.subtract(amount);
                    record = createBgControlRecord(controlParam);
                    record.setAmount(subVal);
                    record.setOccType(BgControlRecord.OccupationType.REVOCC.getNumber());
                    controlParam.setAmend(subVal);
                } else {
                    controlParam.setAmend(BigDecimal.ZERO);
                }
                // Removing the key sends later parameters with the same key to the zero-amend
                // branch above.
                sumApplyValues.remove(memberKey);
            } else {
                //防止填写得比占用的大，同时上级做了冲销
                record = createBgControlRecord(controlParam);
                // No earlier record has this key, so the parameter's own amount, not the key sum,
                // is booked as a review occupation; the key stays in sumApplyValues and the amend
                // is unchanged.
                record.setAmount(controlParam.getAmount());
                record.setOccType(BgControlRecord.OccupationType.REVOCC.getNumber());
            }
        } else {
            record = createBgControlRecord(controlParam);
            record.setOccType(BgControlRecord.OccupationType.INITOCC.getNumber());
        }
        return record;
    }

    private Boolean isReviewOcc(IControlParam controlParam, Collection<BgControlRecord> records) {
        if (controlParam == null) {
            return false;
        }
        // A parameter is a review occupation only when it is an occupation and a record of its own
        // document carries the Occupation change type; execution parameters never are.
        return controlParam.getControlType() == ControlTypeEnum.OCCUPATION &&
                records.stream().anyMatch(k -> k.getBizId().equals(controlParam.getBizId()) && k.getMember(SysDimensionEnum.ChangeType.getNumber()).getNumber().equals("Occupation"));
    }


    /**
     * 创建占用日志
     *
     * @param controlParam
     * @return
     */
    protected BgControlRecord createBgControlRecord(IControlParam controlParam) {
        // Builds a record from the parameter with the form number, the model's dimensions, the
        // shared createTime and the operation; callers set the change type and the occupation type
        // afterwards.
        if (controlParam == null) {
            return null;
        }
        return BgControlRecord.createFromControlParam(
                controlParam,
                getParameter().getEntityNumber(),
                controlParam.getBizModel().getDimensions(),
                createTime,
                getParameter().getOperation());
    }

    /**
     * 执行
     */
    protected void request(Collection<IControlParam> executes) {
        // Path used when there are no earlier records: each parameter becomes an EXECUTE record
        // with the executed change type, and nothing is deducted.
        if (executes == null || createTime == null) {
            return;
        }
        BgControlRecord record = null;
        for (IControlParam execute : executes) {
            record = createBgControlRecord(execute);
            if (record == null) continue;
            Map<String, Object> changeType = ChangeTypeServiceHelper.getExecuted(execute.getBizModel(), changeTypes);
            record.setMember(ChangeTypeServiceHelper.loadChangeType(changeType));
            record.setOccType(BgControlRecord.OccupationType.EXECUTE.getNumber());
            getBgControlRecords().add(record);
        }

    }

    /**
     * 占用
     */
    protected void occupationRequest(Collection<IControlParam> controlParams,
                                     Collection<String> bizIds,
                                     Collection<BgControlRecord> records, boolean isRequest, List<BgControlRecord> currRecords) {

        // Generates this run's records for one control type. With earlier records present, it
        // deducts each parameter's amount from the occupied balances of the listed documents,
        // period by period, by writing negative write-off records against them. The occupation
        // pass then books write-offs, and the execution pass reverses the current document's
        // remaining occupation.
        if (controlParams == null || controlParams.isEmpty()) {
            return;
        }
        if (createTime == null) {
            createTime = new Date();
        }
        // Local stats gather deduction details and are appended to the main stats once, at the
        // end.
        LogStats mystats = new LogStats("budget-control-log : ");
        //无日志则直接新增
        if ((records == null || records.isEmpty())) {
            if (isRequest) {
                request(controlParams);
            } else {
                occupation(controlParams);
            }
            return;
        }
        getStats().addInfo("start-occupationRequest-records-size = " + records.size());
        BgControlLogUtils.infoThread(getStats(), true, () -> "start-occupationRequest-records = " + JSON.toJSONString(records));
        // Evaluated on the loaded records only, before any new record is added.
        boolean hasCurr = hasCurrOccupation(records);

        //1. 数据初始化
        //1.1. 临时记录产生的新的占用日志
        Map<String, BgControlRecord> addNewOccupationRecordMap = Maps.newHashMapWithExpectedSize(controlParams.size());
        //1.2. 排序
        List<IControlParam> sortParams = controlParams.stream().sorted(Comparator.comparing(x -> x.getMember(false, x.getBizModel().isEBByModel() ? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber()) != null ? x.getMember(false, x.getBizModel().isEBByModel() ? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber()).getNumber() : "")).collect(Collectors.toList());
        BigDecimal requestValue = null, thisRequestValue = null;
        ControlOccValue occValue = null;
        BigDecimal deductValue = null;
        BigDecimal value = null;
        String memberKey = null;
        // Reused buffer that ControlOccValue.occupation fills with the pieces of one deducted
        // amount.
        List<ControlOccRecord> controlOccRecords = new ArrayList<>(controlParams.size());
        // Cache keyed by model ID, '!' and period number, built from the loaded records, so
        // write-off records can get their occupied period without a member lookup.
        Map<String, Member> periodMemberMap = getPeriodMemberMap(records);
        //2. 汇总占用
        Map<String, Map<String, Map<String, ControlOccValue>>> periodMap = null;
        //2.1 相同记录只保留一条
        Map<String, BigDecimal> sumApplyValues = Maps.newHashMapWithExpectedSize(controlParams.size());
        // Every non-write-off parameter that has a model gets its budget member JSON here;
        // only-check parameters are then left out of the per-key sums. These sums cap deductions
        // and drive the review occupation.
        for (IControlParam controlParam : controlParams) {
            if (controlParam.isWriteOffs() || controlParam.getBizModel() == null) continue;
            controlParam.setBgMemberJson(BgControlRecord.getBudgetMemberJson(controlParam, controlParam.getBizModel().getDimensions()));
            if (controlParam.isOnlyCheck()) {
                continue;
            }
            memberKey = controlParam.getMemberKey(false, controlParam.getBizModel().getDimensions());
            value = sumApplyValues.computeIfAbsent(memberKey, f -> BigDecimal.ZERO);
            value = value.add(controlParam.getAmount());
            sumApplyValues.put(memberKey, value);
        }
        // Review handling is decided by the first parameter alone and then applied to all sorted
        // parameters through the three-argument createBgControlRecord.
        IControlParam firstControlParam = controlParams.iterator().next();
        if (isReviewOcc(firstControlParam, records)) {
            //处理提报阶段后续环节增减数据的情况
            for (int i = 0; i < sortParams.size(); i++) {
                IControlParam controlParam = sortParams.get(i);
                BgControlRecord record = createBgControlRecord(controlParam, records, sumApplyValues);
                if (record != null) {
                    record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
                    getBgControlRecords().add(record);
                }
            }
            //提报阶段修改，数据缺少提报阶段做了调整，生成的占用需要标记删除。
            Map<String, BigDecimal> occupationParam = getSumApplyValue(controlParams);
            List<BgControlRecord> removeRecords = records.stream().filter(k -> k.getBizId().equals(firstControlParam.getBizId())
                    && k.getMember(SysDimensionEnum.ChangeType.getNumber()).getNumber().equals("Occupation")
                    && !occupationParam.containsKey(k.getMemberKey(false))).collect(Collectors.toList());
            if (!removeRecords.isEmpty() && getParameter().getControlManager().isDelentry()) {
                for (BgControlRecord removeRecord : removeRecords) {
                    // An entry that another record already references with the same key cannot be
                    // released, and an error is raised.
                    if (records.stream().anyMatch(k -> k.getRefBizId() != null && removeRecord.getBizId().equals(k.getRefBizId()) && k.getMemberKey(false).equals(removeRecord.getMemberKey(false)))) {
                        ControlException.errordeleteWriteoffs();
                    }
                    removeRecord.setIsDel(true);
                    if (removeRecord.getAmount() != null && removeRecord.getAmount().compareTo(BigDecimal.ZERO) != 0) {
                        //反向
                        removeRecord.setAmount(removeRecord.getAmount().negate());
                        getBgControlRecords().add(removeRecord);
                    }
                }
            }
        }
        BgControlLogUtils.infoThread(getStats(), true, () -> "controlParams>>" + JSONUtils.toString(sumApplyValues));
        //开始处理数据
        Map<String, BigDecimal> sourceamounts = new HashMap<>(10);
        // Main deduction loop; review-occupation parameters were fully handled above and are
        // skipped here.
        for (int i = 0; i < sortParams.size(); i++) {
            IControlParam controlParam = sortParams.get(i);
            /**
             * if 参数是空 then continue 当前循环，下一个数据
             */

            if (controlParam.getBizModel() == null) continue;
            // In the occupation pass write-offs are skipped here and booked at the end; in the
            // execution pass they go through the loop.
            if (!isRequest && controlParam.isWriteOffs()) continue;
            if (isReviewOcc(controlParam, records)) continue;
            memberKey = controlParam.getMemberKey(false, false, controlParam.getBizModel().getDimensions());
            // value is the key's remaining summed amount; it is read once here and caps this
            // parameter's deductions below.
            value = sumApplyValues.get(memberKey);
            BgControlLogUtils.info(getStats(), true, "memberKey>>" + memberKey + ",membervalue=" + value);
            // In the occupation pass, a key whose amounts net below zero gets no record and no
            // deduction for its parameters that are not only-check.
            if (value != null && value.compareTo(BigDecimal.ZERO) < 0 && !isRequest && !controlParam.isOnlyCheck()) {
                continue;
            }
            // A record is booked for only-check parameters, for every execution parameter and for
            // any occupation with a nonzero amount; an occupation of zero gets no record here but
            // still reaches the deduction steps.
            if (controlParam.isOnlyCheck() || isRequest || controlParam.getAmount().compareTo(BigDecimal.ZERO) != 0 || isReviewOcc(controlParam, records)) {
                BgControlRecord record = createBgControlRecord(controlParam);
                if (record == null) continue;
                if (isRequest) {
                    record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getExecuted(controlParam.getBizModel(), changeTypes)));
                    record.setOccType(BgControlRecord.OccupationType.EXECUTE.getNumber());
                } else {
                    record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
                }
                getBgControlRecords().add(record);
            }
            //只校验或写回的不参与合并处理,新数据不合并处理
            if (controlParam.isWriteOffs()) continue;
            // Only-check parameters never deduct from earlier balances.
            if (controlParam.isOnlyCheck() || isReviewOcc(controlParam, records)) continue;
            //不同的多单据ID处理
            //可合并控制的价格等信息，进行汇总合并
            if (periodMap == null) {
                // The first call builds the map from the loaded records, limited to bizIds; later
                // calls pass null records and reuse the existing map.
                periodMap = BgControlUtils.getRecordPeriod(records, addNewOccupationRecordMap, false, bizIds, getParameter().getBizId(), periodMap);
            } else {
                periodMap = BgControlUtils.getRecordPeriod(null, addNewOccupationRecordMap, false, bizIds, getParameter().getBizId(), periodMap);
            }
            addNewOccupationRecordMap.clear();
            //对应期间（包含提报的）
            List<String> ctrlPeriodRange = calcPeriodRange(controlParam);
            // requestValue starts at the parameter's full amount and drops with every deduction
            // across all documents and periods; what remains becomes the amend.
            requestValue = controlParam.getAmount();
            //获取被控制的期间顺序
            try {
                sourceamounts.clear();
                // Outside standard mode, a parameter that has a sourceamount list but no sourceid
                // deducts from each listed source only up to that source's amount; an entry
                // without an amount maps its id to null.
                if (!getParameter().getControlManager().isStandard()) {
                    if (controlParam.getPropValueMap().get("sourceamount") instanceof List<?>) {
                        if (StringUtils.isEmpty((String) controlParam.getPropValueMap().get("sourceid"))) {
                            //获取营销单内部的单据，特殊处理
                            List<Map<String, Object>> _sourceAmounts = (List<Map<String, Object>>) controlParam.getPropValueMap().get("sourceamount");
                            String bizId = null;
                            BigDecimal amount = null;
                            for (Map<String, Object> subMap : _sourceAmounts) {
                                if (!subMap.containsKey("amount")) {
                                    amount = null;
                                } else {
                                    amount = new BigDecimal(String.valueOf(subMap.get("amount")));
                                }
                                bizId = String.valueOf(subMap.get("id"));
                                sourceamounts.put(bizId, amount);
                            }
                        }

                    }
                }

            } catch (Throwable e) {
                // Any failure while reading the source amounts is logged and handed to
                // ControlException.erorrOther.
                sourceamounts.clear();
                log.info("FIELD_SOURCE_AMOUNTS_ERROR", e);
                ControlException.erorrOther(e);
            }

            try {
                // Failures while building the debug log are swallowed so they cannot affect
                // deduction.
                Map<String, Map<String, Map<String, ControlOccValue>>> _periodMap = periodMap;
                BgControlLogUtils.infoThread(getStats(), controlParam.isNeedLog(),
                        () -> " ctrlPeriodRange=" + JSONUtils.toString(ctrlPeriodRange) +
                                " bizIds=" + JSONUtils.toString(bizIds) +
                                " occupationRequest=" + JSONUtils.toString(_periodMap));
            } catch (Throwable e) {
            }
            //2.3开始满足。
            for (String bizId : bizIds) {
                //期间是正向的，扣减完毕结束据！
                if (requestValue != null && requestValue.compareTo(controlParam.getAmount()) != 0 && BigDecimal.ZERO.compareTo(requestValue) >= 0
                ) {
                    // Stops visiting documents once something was deducted and nothing remains;
                    // for example, an amount of 100 fully taken from the first document leaves 0
                    // and ends the loop. A zero amount does not break here, but the period loop
                    // deducts nothing for it.
                    break;
                }
                //当前明细无金额，取单据占用
                Boolean hasSourceAmount = false;
                // When per-source amounts exist, documents other than the current one that are not
                // listed are skipped.
                if (!bizId.equals(getParameter().getBizId()) && !sourceamounts.isEmpty()) {
                    if (sourceamounts.containsKey(bizId)) {
                        //按明细中记录金额扣减
                    } else {
                        continue;//源头中没有，不扣减
                    }
                }
                //不管单据还是明细都按单据总金额或明细中记录金额扣减
                if (!bizId.equals(getParameter().getBizId()) && sourceamounts.get(bizId) != null) {
                    // A listed source with a non-null amount is deducted by that amount instead of
                    // the remaining request, and such a deduction is not capped by the key sum.
                    thisRequestValue = sourceamounts.get(bizId);
                    hasSourceAmount = true;
                } else {
                    thisRequestValue = requestValue;
                }
                //上游明细（不在同一个单据，不扣减多余的，以单据总金额为准）
                if (periodMap != null && periodMap.get(bizId) != null) {
                    // Periods are tried with the parameter's own period first, then the others in
                    // ascending order.
                    for (String period : ctrlPeriodRange) {
                        //请求值小于占用值时：要么收回金额，要么额度使用完。至此，循环截至
                        if (BigDecimal.ZERO.compareTo(thisRequestValue) >= 0) {
                            break;
                        }
                        // Without a source amount, the deduction is capped by the key's remaining
                        // sum, which all parameters on the key share. Example: two parameters of
                        // 60 on a key summing to 100: the first leaves 40 stored, the second is
                        // capped to 40 and leaves 0.
                        if (!hasSourceAmount) {//已有单据金额时不扣减
                            if (value != null) {
                                //当前明细不在同一个单据，不扣减多余的
                                if (thisRequestValue.compareTo(value) >= 0) {
                                    thisRequestValue = value;//实际扣减更新为当前明细金额
                                    sumApplyValues.put(memberKey, BigDecimal.ZERO);
                                } else {
                                    sumApplyValues.put(memberKey, value.subtract(thisRequestValue));
                                }
                            }
                        }
                        occValue = calcOccValue(controlParam, bizId, period, periodMap);
                        // Balances with nothing left to occupy are skipped.
                        if (occValue == null || BigDecimal.ZERO.compareTo(occValue.getOccValue()) >= 0) {
                            continue;
                        }
                        //找到此期间,按请求值和占用值 找小原则扣减
                        deductValue = occValue.getOccValue().min(thisRequestValue);
                        // The deduction is the smaller of the remaining balance and the request;
                        // for example, 70 left in this period against a request of 100 deducts 70
                        // and carries 30 to the next period.
                        mystats.addInfo("has occupation period = " + period + " bizid = " + bizId + " value = " + deductValue);
                        controlOccRecords.clear();
                        // ControlOccValue splits the deducted amount into pieces, and each piece
                        // becomes its own record.
                        occValue.occupation(controlOccRecords, deductValue, controlParam);
                        //生产占用对应的冲销日志
                        for (ControlOccRecord occRecord : controlOccRecords) {
                            // Each piece is booked as a negative write-off occupation that
                            // references the source document, carrying the piece's member JSON
                            // and, when given, its requesting org unit and account.
                            BgControlRecord record = createBgControlRecord(controlParam);
                            if (occRecord.getAmount() != null) {
                                record.setBgMemberJson(occRecord.getAmount().getBgMemberJson());
                            }
                            record.setAmount(occRecord.getOccValue().negate());
                            record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
                            record.setRefBizId(bizId);
                            record.setOccType(BgControlRecord.OccupationType.WOOCC.getNumber());
                            if (occRecord.getAmount() != null) {
                                if (occRecord.getAmount().getReqOrgUnitOcc() != null) {
                                    record.setReqOrgUnit(occRecord.getAmount().getReqOrgUnitOcc());
                                }
                                if (occRecord.getAmount().getReqAccountOcc() != null) {
                                    record.setReqAccount(occRecord.getAmount().getReqAccountOcc());
                                }
                            }
                            // The occupied period comes from the cache under the same
                            // model-ID!period key that getPeriodMemberMap builds; a miss is only
                            // logged.
                            String periodKey = record.getBizModel().getId() + "!" + period;
                            if (periodMemberMap.containsKey(periodKey)) {
                                record.setOccPeriod(periodMemberMap.get(periodKey));
                            } else {
                                mystats.addInfo("no found period = " + periodKey);
                            }
                            getBgControlRecords().add(record);
                            // The record is registered on the balance object and the parameter is
                            // flagged as having occupied balance.
                            occValue.addRecord(occRecord, record);
                            controlParam.setOccupation(true);
                        }
                        // Both counters drop by the same deduction; requestValue carries across
                        // documents, thisRequestValue only within the current one.
                        requestValue = requestValue.subtract(deductValue);
                        thisRequestValue = thisRequestValue.subtract(deductValue);
                    }
                }
            }
            // The undeducted remainder becomes the amend that calc sums; for example, an amount of
            // 100 with 70 deducted leaves 30.
            controlParam.setAmend(requestValue);
        }
        // Occupation pass: each write-off with a nonzero amount is booked as a write-off
        // occupation with its own amount, without deduction.
        if (!isRequest) {
            //处理写回
            for (IControlParam controlParam : controlParams) {
                if (!controlParam.isWriteOffs()) continue;
                if (controlParam.getAmount() == null || controlParam.getAmount().compareTo(BigDecimal.ZERO) == 0) continue;
                BgControlRecord record = createBgControlRecord(controlParam);
                if (record == null) continue;
                record.setOccType(BgControlRecord.OccupationType.WOOCC.getNumber());
                record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
                getBgControlRecords().add(record);
            }
        } else {
            //提报中按一单据一期间
            if (hasCurr) {
                // Execution pass when the document already holds occupation: sums per key and
                // period of its own earlier Occupation records without a reference ID, plus this
                // run's records that reference the document itself, and then reverses each
                // positive sum.
                Map<String, List<BgControlRecord>> occRecordMap = new HashMap<>(records.size());
                for (BgControlRecord _record : records) {
                    if (!getParameter().getBizId().equals(_record.getBizId())) {
                        continue;
                    }
                    //排除提报阶段的冲销
                    if (StringUtils.isNotEmpty(_record.getRefBizId())) {
                        continue;
                    }
                    if (!"Occupation".equals(_record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) {
                        continue;
                    }
                    String periodNumber = getPeriodNumberByBgControlRecord(_record);
                    // The occupied period takes precedence over the record's own period, so
                    // write-offs against an earlier period are grouped under that period.
                    String occMemberKey = _record.getMemberKey(true) + periodNumber;
                    List<BgControlRecord> occRecords = occRecordMap.computeIfAbsent(occMemberKey, f -> Lists.newArrayList());
                    occRecords.add(_record);
                }
                //处理当前占用重复的数据
                for (BgControlRecord record : getBgControlRecords()) {
                    if (!getParameter().getBizId().equals(record.getBizId())) {
                        continue;
                    }
                    // Only this run's records whose reference ID equals the current document,
                    // meaning deductions taken from its own occupation, are added.
                    if (!StringUtils.equals(record.getBizId(), record.getRefBizId())) {
                        continue;
                    }
                    if (!"Occupation".equals(record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) {
                        continue;
                    }

                    //吧本次提报的占用也加入进进行冲销
                    String periodNumber = getPeriodNumberByBgControlRecord(record);
                    String occMemberKey = record.getMemberKey(true) + periodNumber;
                    List<BgControlRecord> occRecords = occRecordMap.computeIfAbsent(occMemberKey, f -> Lists.newArrayList());
                    occRecords.add(record);
                }
                Map<String, BigDecimal> occRecordValueMap = new HashMap<>(occRecordMap.size());
                for (Map.Entry<String, List<BgControlRecord>> entry : occRecordMap.entrySet()) {
                    String key = entry.getKey();
                    List<BgControlRecord> recordValue = entry.getValue();
                    BigDecimal occSumValue = occRecordValueMap.computeIfAbsent(key, f -> BigDecimal.ZERO);
                    for (BgControlRecord record : recordValue) {
                        occSumValue = occSumValue.add(record.getAmount());
                    }
                    occRecordValueMap.put(key, occSumValue);
                }
                for (Map.Entry<String, BigDecimal> entry : occRecordValueMap.entrySet()) {
                    String key = entry.getKey();
                    BigDecimal occSum = entry.getValue();
                    // Sums of zero or less have nothing left to release.
                    if (occSum.compareTo(BigDecimal.ZERO) <= 0 || occRecordMap.get(key) == null) continue;
                    //当前阶段有占用，期间明细也获取到，开始处理
                    BgControlRecord record = occRecordMap.get(key).get(0);
                    //基于控制参数生成一个控制日志
                    BgControlRecord tmpRecord = BgControlRecord.createFromControlParam(record, createTime, getParameter().getOperation());
                    // The reversal is built from the group's first record, gets a new global ID,
                    // references the current document and carries the negated sum. Example: own
                    // occupation of 100 and a write-off of -60 in this run on one key and period
                    // leave 40, so a -40 record is created.
                    tmpRecord.setId(DBServiceHelper.genGlobalLongId());
                    tmpRecord.setRefBizId(getParameter().getBizId());
                    tmpRecord.setAmount(occSum.negate());
                    if (record.getBizModel().isEBByModel()) {
                        tmpRecord.setOccPeriod(record.getMember(SysDimensionEnum.Period.getNumber()));
                    } else {
                        tmpRecord.setOccPeriod(record.getMember(SysDimensionEnum.BudgetPeriod.getNumber()));
                    }
                    // These records also go into currRecords, which calc rekeys and adds into the
                    // totals.
                    if (currRecords != null) {
                        currRecords.add(tmpRecord);
                    }
                    getBgControlRecords().add(tmpRecord);
                }
            }
        }
        BgControlLogUtils.info(getStats(), true, mystats.toString());
    }

    /**
     * The period number used for grouping is the model-dependent period member, replaced by the
     * occupied period when one is set.
     */
    private String getPeriodNumberByBgControlRecord(BgControlRecord _record) {
        String periodNumber;
        if (_record.getBizModel().isEBByModel()) {
            periodNumber = _record.getMemberNumber(SysDimensionEnum.Period.getNumber());

        } else {
            periodNumber = _record.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        }
        if (_record.getOccPeriod() != null) {
            periodNumber = _record.getOccPeriodNumber();
        }
        return periodNumber;
    }

    /**
     * 获取记录中所有维度的期间 构建期间缓存，避免生产占用数据时大量执行 MEMBERSERVICE
     *
     * @param records
     * @return
     */
    private Map<String, Member> getPeriodMemberMap(Collection<BgControlRecord> records) {
        // Keys are model ID, '!' and period number; a later record with the same key overwrites
        // the entry with a member of the same number.
        Map<String, Member> periodMemberMap = new HashMap<>(records.size());
        if (records != null) {
            for (BgControlRecord record : records) {
                String periodNumberKey = record.getBizModel().isEBByModel() ? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber();
                Member member = record.getMember(periodNumberKey);
                if (member != null) {
                    periodMemberMap.put(record.getBizModel().getId() + "!" + (member.getNumber()), member);
                }
            }
        }
        return periodMemberMap;
    }

    /**
     * 获取发生值
     *
     * @return
     */
    private ControlOccValue calcOccValue(IControlParam param, String bizId, String period, Map<String, Map<String, Map<String, ControlOccValue>>> periodMap) {
        if (param == null || periodMap == null || periodMap.get(bizId) == null || period == null) {
            return null;
        }
        Map<String, Map<String, ControlOccValue>> memberValueMap = periodMap.get(bizId);
        // Built with the same overload as the deduction key in occupationRequest. Execute in the
        // change-type part is replaced with Occupation, so execution parameters find the
        // occupation balances they consume.
        String memberKey = param.getMemberKey(false, true, param.getBizModel().getDimensions());
        //替换ChangeType
        String exeKey = SysDimensionEnum.ChangeType.getNumber() + "_" + "Execute";
        String occKey = SysDimensionEnum.ChangeType.getNumber() + "_" + "Occupation";
        memberKey = memberKey.replaceAll(exeKey, occKey);
        // A missing level in the bizId, key or period lookup returns null, which the caller skips.
        if (memberKey == null || memberValueMap.get(memberKey) == null) {
            return null;
        }
        Map<String, ControlOccValue> periodValues = memberValueMap.get(memberKey);
        if (periodValues.get(period) == null) {
            return null;
        }
        return periodValues.get(period);
    }


    /**
     * 计算本次执行控制的期间， 已经排序
     *
     * @param controlParam
     * @return
     */
    private List<String> calcPeriodRange(IControlParam controlParam) {
        // Builds the deduction order: the second entry of each budget-period pair, without
        // duplicates and sorted ascending as strings, with the parameter's current period placed
        // first. Example: pairs ending in P03, P01 and P02 with current period P02 give P02, P01,
        // P03.
        Set<String> periodRange = new HashSet<>();
        if (controlParam == null) {
            return new ArrayList<>();
        }

        if (controlParam.getBgPeriod() != null) {
            for (List<String> periods : controlParam.getBgPeriod()) {
                periodRange.add(periods.get(1));
            }
        }
        String currperiod = controlParam.getPeriod(false) != null ? controlParam.getPeriod(false).getNumber() : null;
        if (currperiod != null) {
            periodRange.remove(currperiod);
        }
        List<String> sortPeriodRange = new ArrayList<>(periodRange);
        Collections.sort(sortPeriodRange);//从小到大排

        //首个为当前期间
        sortPeriodRange.add(0, currperiod);
        return sortPeriodRange;
    }

    /**
     * 是否已经存在当前的占用数据
     *
     * @param records
     * @return
     */
    protected boolean hasCurrOccupation(Collection<BgControlRecord> records) {
        // True when a loaded record belongs to the current document and carries the Occupation
        // change type; the execution pass then reverses what is left of that occupation.
        if (records == null || records.isEmpty()) {
            return false;
        }
        for (BgControlRecord record : records) {
            if (!getParameter().getBizId().equals(record.getBizId())) {
                continue;
            }
            if (!"Occupation".equals(record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) {
                continue;
            }
            return true;
        }
        return false;
    }

}
