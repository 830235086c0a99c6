/*
 * Reverses the closing of a budget-controlled bill: each control record of the bill with
 * occupation type CLSOCC is mirrored by a new REPOCC record carrying the negated amount. The new
 * records become occupation control params, and their members and control rules are filled in per
 * model. A CalcBalance holding these params is then passed, with the old and new records, to
 * ReopenCalc, which goes through lock when there is anything to reopen. A LogStats created per
 * call collects progress and is logged at the end.
 */
package kd.epm.eb.control.impl;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.calc.CalcBalance;
import kd.epm.eb.control.impl.calc.ReopenCalc;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlParamUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * 解关闭
 *
 */
public class ReopenBudgetImpl extends AbstractControlImpl{

    public ReopenBudgetImpl(IControlParameter parameter) {
        super(parameter);
    }

    private static final Log log = LogFactory.getLog(ReopenBudgetImpl.class);

    /** 日志信息输出 */
    private LogStats stats;

    public void reopenBudget() {

        // A new LogStats replaces the field on every call, so no stats from an earlier call on
        // this instance are kept.
        stats = new LogStats("budget-control-log : ");
        stats.addInfo("begin-reopenBudget.");
        stats.addInfo(getParameter().getEntityNumber());
        stats.addInfo(getParameter().getBizId());

        if(getParameter() == null) {
            ControlException.errorControlParameter();
        }

        //查已有的控制记录
        Set<String> bizIds = new HashSet<>();
        bizIds.add(getParameter().getBizId());
        //查所有的记录
        List<BgControlRecord> records = BgControlRecordUtils.query(bizIds);
        // Only CLSOCC records are reopened; a bill without any returns with nothing written.
        Set<BgControlRecord> closedRecords = records.stream().filter(k -> BgControlRecord.OccupationType.CLSOCC.getNumber().equals(k.getOccType())).collect(Collectors.toSet());
        if (closedRecords.isEmpty()){
            return;
        }
        // One timestamp is shared by every reopen record created in this call.
        Date createTime = new Date();
        Map<Long, BizModel> bizModelMap = Maps.newHashMapWithExpectedSize(closedRecords.size());
        List<BgControlRecord> reopenRecords = new ArrayList<BgControlRecord>(closedRecords.size());

        for (BgControlRecord record : closedRecords) {
            if (!bizModelMap.containsKey(record.getBizModel().getId())) {
                bizModelMap.put(record.getBizModel().getId(),record.getBizModel());
            }
            BgControlRecord newRecord = BgControlRecord.createFromControlParam(record, createTime,getParameter().getOperation());
            newRecord.setOccType(BgControlRecord.OccupationType.REPOCC.getNumber());
            // The sign is flipped so a closed amount of 100 is recorded as -100 on its reopen
            // record.
            newRecord.setAmount(record.getAmount().negate()); //金额取负
            reopenRecords.add(newRecord);
        }

        //根据预算记录构建参数对象
        List<IControlParam> controlParams = BgControlRecord.createControlParam(getParameter(), reopenRecords);

        if (controlParams == null || controlParams.isEmpty()) {
            return;
        }
        // Every param is treated as an occupation, whatever type it was built with.
        controlParams.forEach(f -> f.setControlType(ControlTypeEnum.OCCUPATION));

        //获取解关闭的记录的模型数据
        bizModelMap = BgControlUtils.buildBizModelMap(controlParams);
        // The model map is rebuilt from the params, replacing the one gathered from the closed
        // records, and multi-control is switched on so several models can be handled together.
        BgControlData controlData = new BgControlData(true,null,null,stats);
        controlData.setBizModels(bizModelMap);

        //2. 根据模型 (填充维度、填充方案、个别字段)
        Map<Long, List<IControlParam>> paramMap = BgControlUtils.buildParamMap(controlParams);
        // Params are grouped by a Long key, and members are filled group by group before the
        // control rules are queried for all params at once.
        for(List<IControlParam> _param : paramMap.values()) {
            //封装最终成员ID2成员对象
            BgControlParamUtils.get().setParameter(getParameter()).fillMembers(controlData, _param);
        }
        //查询控制方案 根据方案，查出业务字段值，填入执行结果和预占转执行结果字段
        BgControlRuleUtils.getInterface().queryControlRule(controlData,controlParams);
        //根据计算好的参数值，增加或减少可用余额项为解关闭的值
        CalcBalance calcbalance = new CalcBalance(getParameter(), controlData, null);
        // The params are added to calcbalance's own list so that it carries them into
        // builderMembersForReturn and ReopenCalc.
        calcbalance.getControlParams().addAll(controlParams);
        calcbalance.builderMembersForReturn(bizModelMap,controlParams);
        ReopenCalc reopenCalc = new ReopenCalc(calcbalance, reopenRecords, closedRecords , bizModelMap);
        reopenCalc.setParameter(getParameter());
        reopenCalc.setStats(stats);

        // lock runs only when both models and reopen records exist; otherwise only the record
        // count is logged.
        if (!bizModelMap.isEmpty() && !reopenRecords.isEmpty()) {
            lock(reopenCalc);
        }else{
            stats.addInfo("no-reopenBudget-reopenRecords.size=" + reopenRecords.size());
        }

        // checkResult runs whether or not the reopen went through lock.
        checkResult(getParameter());

        stats.addInfo("end-reopenBudget.");
        log.info(stats.toString());
    }
}
