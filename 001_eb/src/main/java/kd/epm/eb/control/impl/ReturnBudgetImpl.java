/*
 * Reverses the budget effect of one bill. It reads the registration flags, which may turn off
 * balance recalculation, and finds the control-record tables that hold the bill. From these it
 * collects the distinct model ids per table. It refuses the release when another bill's records
 * reference this bill. Otherwise it maps each model to the business-model ids taken from the table
 * names, passes the map to ReturnCalc, locks, and then checks the result. checkResult turns a
 * BEYOND result into an error message, preferring causes that trace back to an upstream bill.
 */
package kd.epm.eb.control.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ControlMessageTypeEnum;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlLogTypeEnum;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IResultCause;
import kd.epm.eb.control.impl.calc.ReturnCalc;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;

public class ReturnBudgetImpl extends AbstractControlImpl {

    private static final Log log = LogFactory.getLog(ReturnBudgetImpl.class);


    public ReturnBudgetImpl(IControlParameter parameter) {
        super(parameter);
    }

    /**
     * The stats object is created inside each call and passed to returnCalc; start, end and error
     * markers are logged from it.
     */
    public void returnBudget() throws KDBizException {

        // 初始化日志参数
        LogStats stats = new LogStats("budget-control-log : ");

        stats.addInfo("begin-returnBudget.");
        stats.addInfo(getParameter().getEntityNumber());
        stats.addInfo(getParameter().getBizId());

        ReturnCalc returnCalc = ReturnCalc.getInterface();
        returnCalc.setParameter(this.getParameter());
        Long modelId = null;

        // Registration slot 6 equal to "false" turns off balance recalculation, which makes
        // checkResult return at once; arrays shorter than 7 keep the default.
        String[] props = BgRegisterUtils.queryRegisterBizUnit(this.getParameter().getEntityNumber());
        // 处理不回算余额
        if (props != null && props.length > 6) {
            if ("false".equals(props[6])) {
                this.getParameter().getControlManager().setCalcBalance(false);
            }
        }
        // 查询单据占用记录所在的表
        Set<String> tables = BgControlUtils.getCRTable(getParameter().getEntityNumber(), getParameter().getBizId());
        // Falls back to the main record table when no table is known for the bill.
        if (tables.isEmpty()) {
            tables.add("t_eb_bgcontrolrecord");
        }

        String sql = null;

        Map<Long, Set<String>> bizTables = new HashMap<>(10);
        for (String table : tables) {
            // One query per table collects distinct model ids; null or zero ids are skipped.
            // Example: model 5 found in t_eb_cr12 and t_eb_cr13 gives {5: [t_eb_cr12, t_eb_cr13]}.
            sql = "select distinct fmodelid from " + table + " where fbizid = ?";
            try (DataSet rst = DB.queryDataSet("queryBgRecord", BgBaseConstant.epm, sql,
                    new Object[]{this.getParameter().getBizId()})) {
                if (rst != null) {
                    Row row = null;
                    while (rst.hasNext()) {
                        row = rst.next();
                        modelId = row.getLong("fmodelid");
                        if (modelId != null && modelId != 0L) {
                            bizTables.computeIfAbsent(modelId, f -> new HashSet<>(10)).add(table);
                        }
                    }
                }
            }
        }

        //判断当前是否存在下游单据，有则提醒无法删除
        if (this.hasOffset(tables)) {
            // Checked before anything is released, so a bill offset by a downstream bill is left
            // untouched.
            throw new KDBizException(ResManager.loadKDString(
                    "下游单据已经有对当前单据的冲减记录，不能再进行删除预算的操作。",
                    "ReturnBudgetImpl_0", "epm-eb-business"));
        }


        Map<Long, Set<Long>> bizModelMap = new HashMap<>(10);
        if (!bizTables.isEmpty()) {
            Long busModelId = 0L;
            for (Map.Entry<Long, Set<String>> entry : bizTables.entrySet()) {
                // For a business-model model, each table name's suffix after "t_eb_cr" is the
                // business model id, for example t_eb_cr1001 gives 1001. Long.valueOf throws
                // NumberFormatException on a non-numeric suffix.
                if (CommonUtils.hasBusinessModel(entry.getKey())) {
                    for (String crTable : entry.getValue()) {
                        if ("t_eb_bgcontrolrecord".equals(crTable)) {
                            // 启用业务模型的记录仍在默认主表中，直接结束
                            stats.addInfo("end-returnBudget-crTable-error.");
                            log.info(stats.toString());
                            // Records still in the main table end the call with no lock and no
                            // result check.
                            return;
                        }
                        busModelId = Long.valueOf(crTable.substring("t_eb_cr".length()));
                        bizModelMap.computeIfAbsent(entry.getKey(), f -> new HashSet<>(10)).add(busModelId);
                    }
                } else {
                    // A null value marks a report model, which has no business model.
                    bizModelMap.put(entry.getKey(), null);// 报表模型的业务模型为null
                }

            }
            stats.addInfo("modelIds size = " + bizModelMap.size());
            // The calc receives the map and this call's stats before locking.
            returnCalc.getBizModelMap().putAll(bizModelMap);
            returnCalc.setStats(stats);

            if (!bizModelMap.isEmpty()) {
                stats.add("begin-lock");
                // 处理返回的执行数/占用数
                lock(returnCalc);
            }
            // Runs only when some record was found; on failure it logs the end marker before
            // rethrowing.
            try {
                checkResult(this.getParameter());
            } catch (Exception e) {
                stats.addInfo("end-returnBudget.");
                log.info(stats.toString());
                throw e;
            }
        }

        stats.addInfo("end-returnBudget.");
        log.info(stats.toString());
    }

    @Override
    protected void checkResult(IControlParameter parameter) {
        // A null parameter or result reaches the NullPointerException at the end.
        if (parameter != null && parameter.getResult() != null) {
            //标识为不需要回算，直接返回
            if (!parameter.getControlManager().isCalcBalance()) {
                return;
            }
            // Only a BEYOND result builds an error message; any other result just logs a success
            // detail.
            if (parameter.getResult().getResult().getNumber().equals(ControlResultEnum.BEYOND.getNumber())) {

                List<IResultCause> causeList = parameter.getResult().getCause();

                //控制退回时，对于占用回滚超预算，需要更具返回的数据租中的引用id判断超控制的业务单据
                StringBuilder moreMsg = new StringBuilder();
                Set<String> rpt = new HashSet<>(16);

                List<IResultCause> sourceReason = new ArrayList<>(causeList.size());
                // For each over-budget cause that has a refBizId, the cause whose own bizId equals
                // it is the upstream bill. rpt keeps each upstream bill number from being reported
                // twice, and sourceReason keeps the referencing causes.
                if (causeList.stream().anyMatch(k -> StringUtils.isNotEmpty(k.getControlParam().getRefBizId()) && k.getControlParam().isBeyondBudget())) {
                    causeList.stream()
                            .filter(k -> StringUtils.isNotEmpty(k.getControlParam().getRefBizId()) && k.getControlParam().isBeyondBudget())
                            .forEach(k -> {
                                Optional<IResultCause> any = causeList.stream().filter(m -> m.getControlParam().getBizId().equals(k.getControlParam().getRefBizId())).findAny();
                                if (any.isPresent()) {
                                    IControlParam sourceParam = any.get().getControlParam();
                                    if (!rpt.contains(sourceParam.getBizNumber())) {
                                        String entityNumber1 = sourceParam.getEntityNumber();
                                        MainEntityType billType = EntityMetadataCache.getDataEntityType(entityNumber1);
                                        // Entries are appended as displayName:billNumber with no
                                        // separator between them.
                                        moreMsg.append(String.format("%s:%s", billType.getDisplayName(), sourceParam.getBizNumber()));
                                        rpt.add(sourceParam.getBizNumber());
                                        sourceReason.add(k);
                                    }

                                }
                            });
                }

                String entityNumber = parameter.getEntityNumber();
                Boolean showBeyondMessage = parameter.getResult().getShowBeyondMessage();

                String controlMessage = null;
                // When an upstream bill was found, the message is built from the referencing
                // causes and wrapped with the upstream bill list; otherwise all causes are used.
                if (moreMsg.length() > 0) {
                    //优先显示超上游单据的超预算详细信息
                    controlMessage = BgControlUtils.getControlMessage(sourceReason, entityNumber, showBeyondMessage, ControlMessageTypeEnum.BUDGET_NOT_ENOUGH.getNumber());
                    controlMessage = ControlException.getReturnErrMsg(moreMsg.toString(), controlMessage);
                } else {
                    controlMessage = BgControlUtils.getControlMessage(causeList, entityNumber, showBeyondMessage, ControlMessageTypeEnum.BUDGET_NOT_ENOUGH.getNumber());
                }

                this.getStats().addInfo(controlMessage);
                // The message is logged as a level-2 CONTROLRESULT detail before errorOutOfBalance
                // is called.
                BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLRESULT, 2, null, controlMessage, null, false);

                ControlException.errorOutOfBalance(controlMessage);
            } else {
                // The bill number falls back to getBizNumber, and any Throwable from it is
                // ignored; a null value becomes "".
                String bizno = this.getParameter().getBizNo();
                if (bizno == null) {
                    try {
                        bizno = this.getParameter().getBizNumber();
                    } catch (Throwable e) {

                    }
                }

                if (bizno == null) bizno = "";

                BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLRESULT, 0, parameter.getResult().getCode(), ControlException.returnBudget(bizno), null, false);
                this.getStats().addInfo(ControlException.requestBudget(this.getParameter().getBizNo()));
            }
            return;
        }
        throw new NullPointerException("not control result.");
    }

    /**
     * Reports true when any table has a row whose frefbizid is this bill but whose fbizid is
     * another bill; a query failure is logged and rethrown as KDBizException with the original
     * message.
     */
    protected boolean hasOffset(Set<String> tables) {
        if (tables == null || tables.isEmpty()) {
            return false;
        }
        for (String table : tables) {
            String sql = "select top 1 fid from " + table + " where fbizid <> ? and frefbizid = ?";
            try (DataSet ds = DB.queryDataSet("checkOffset", BgBaseConstant.epm, sql,
                    new Object[]{this.getParameter().getBizId(), this.getParameter().getBizId()})) {
                if (ds != null && ds.hasNext()) {
                    return true;
                }
            } catch (Exception ex) {
                log.error("returnBudget-checkOffset error.", ex);
                throw new KDBizException(ex.getMessage());
            }
        }
        return false;
    }
}
