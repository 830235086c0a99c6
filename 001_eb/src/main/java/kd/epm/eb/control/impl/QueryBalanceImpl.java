/*
 * Queries budget information for the bill in the control parameter: organisation numbers,
 * dimension members, control balances and member balances. Every query except queryMemberBalance
 * follows the same path. It reads the entity's registered business-unit and time properties and
 * extracts the bill's BizOrgUnit and Date from them. It wraps these in a BgControlData, then picks
 * the business models valid at that time and filters them against that data. The filtered models
 * are set on the BgControlData before a CalcBalance or CalcControl builds the result, and
 * getStats() collects progress messages across all of these steps.
 */
package kd.epm.eb.control.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.calc.BalanceCheck;
import kd.epm.eb.control.impl.calc.CalcBalance;
import kd.epm.eb.control.impl.calc.CalcControl;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlProcessUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;

public class QueryBalanceImpl extends AbstractControlImpl {

    private static final Log log = LogFactory.getLog(QueryBalanceImpl.class);

    public QueryBalanceImpl(IControlParameter parameter) {
        super(parameter);
    }

    /**
     * 查询指定模型获取当前选择的业务单元的组织编码
     * @return 业务单元Map Key = 业务单元ID; Value = 业务单元编码
     */
    public Map<String, String> queryOrgNumber() {
        // Flattens the nested model, scheme and unit map by returning the first non-empty
        // innermost map met, so when several models or schemes match, the iteration order of the
        // returned maps decides which one is used.
        Map<String, Map<String, Map<String, String>>> map = queryOrgNumbers();
        if(map != null && !map.isEmpty()) {
            for(Map<String, Map<String, String>> subMap : map.values()) {
                if(subMap == null) {
                    continue;
                }
                for(Map<String, String> subMap1 : subMap.values()) {
                    if(subMap1 != null && !subMap1.isEmpty()) {
                        return subMap1;
                    }
                }
            }
            // A non-empty result whose inner maps are all null or empty yields null here, while a
            // null or empty result falls through to an empty map.
            return null;
        }
        return new HashMap<>(1);
    }

    /**
     * 查询获取当前选择的业务单元的组织编码
     * @return 业务单元Map Key = 业务模型ID; Value = { Key = 方案ID; Value = { Key = 业务单元ID; Value = 业务单元编码 } }
     */
    public Map<String, Map<String,Map<String, String>>> queryOrgNumbers() {
        // With no parameter there is no entity number to read, so null is returned before any
        // stats are written.
        if(getParameter() == null) {
            return null;
        }

        getStats().addInfo("begin queryOrgNumber");
        //1. 查询业务模型字段
        String[] props = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());
        // A null props array is handed to ControlException.notDefaultBizProp with the entity
        // number.
        if (props == null) {//单据业务单元、单据时间
            ControlException.notDefaultBizProp(getParameter().getEntityNumber());
        }

        // objProps is positional: index 0 holds the BizOrgUnit and index 1 the Date, which the two
        // casts below rely on.
        Object[] objProps = BgRegisterUtils.getBizUnit(getStats(), getParameter(), props);
        BgRegisterUtils.checkDefaultProps(getStats(), objProps, props);//检查默认字段[单据业务单元、单据时间]

        BizOrgUnit bizOrgUnit = (BizOrgUnit)objProps[0];
        Date bizTime = (Date)objProps[1];

        // isMultiControl(props) records whether more than one model may apply; this method does
        // not test it, unlike queryDimenMember and queryBalance.
        BgControlData controlData = new BgControlData(BgRegisterUtils.isMultiControl(props),
                bizOrgUnit, bizTime, getStats());

        // Models are first selected by the bill time, then narrowed by filterModel using the org
        // unit and time held in controlData.
        Collection<BizModel> models = getParameter().getBizUtils().queryModel(bizTime, true);
        models = getParameter().getBizUtils().filterModel(models, controlData);

        if(models == null || models.isEmpty()) {
            return null;
        }

        // The models are attached to controlData before it is passed to CalcBalance, which
        // receives them through no other argument.
        controlData.setBizModels(models);
        CalcBalance calc = new CalcBalance(getParameter(), controlData, null);
        return calc.queryOrgMembers();
    }

    /**
     * 查询指定模型获取当前选择的维度成员信息
     */
    public Collection<IControlParam> queryDimenMember() {
        getStats().addInfo("begin queryBalance");
        if(getParameter() == null) {
            return null;
        }

        //1. 查询业务模型字段
        String[] props = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());
        if (props == null) {//单据业务单元、单据时间
            ControlException.notDefaultBizProp(getParameter().getEntityNumber());
        }

        Object[] objProps = BgRegisterUtils.getBizUnit(getStats(), getParameter(), props);
        BgRegisterUtils.checkDefaultProps(getStats(), objProps, props);//检查默认字段[单据业务单元、单据时间]

        BizOrgUnit bizOrgUnit = (BizOrgUnit)objProps[0];
        Date bizTime = (Date)objProps[1];

        BgControlData controlData = new BgControlData(BgRegisterUtils.isMultiControl(props),
                bizOrgUnit, bizTime, getStats());

        Collection<BizModel> models = getParameter().getBizUtils().queryModel(bizTime, true);
        models = getParameter().getBizUtils().filterModel(models, controlData);

        if(models == null || models.isEmpty()) {
            return null;
        }

        // Several models are only allowed when the registered properties enable multi-control: two
        // matching models with multi-control off go to ControlException.existMoreModel, while one
        // model, or multi-control on, passes.
        if(models.size() > 1 && !controlData.isMultiControl()) {
            //多表 or 多版本
            ControlException.existMoreModel(models);
        }

        controlData.setBizModels(models);
        CalcBalance calc = new CalcBalance(getParameter(), controlData, null);
        return calc.queryDimensionMember();
    }

    /**
     * Unlike the other queries, this one first needs a matching run-control process scheme, then
     * lets a CalcControl chosen from controlData compute the balances; the finally block logs the
     * stats even when an exception leaves the method.
     */
    public Collection<IBudgetBalance> queryBalance() {
        getStats().addInfo("begin queryBalance");
        // Stays an empty list, not null, when the parameter is absent.
        Collection<IBudgetBalance> balances = new ArrayList<>();
        try {
            if(getParameter() == null) {
                return balances;
            }

            //1. 查询业务模型字段
            String[] props = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());
            if (props == null) {//单据业务单元、单据时间
                ControlException.notDefaultBizProp(getParameter().getEntityNumber());
            }

            Object[] objProps = BgRegisterUtils.getBizUnit(getStats(), getParameter(), props);
            // The entity number goes into the stats before checkDefaultProps, so it is logged even
            // if that check stops the call.
            getStats().add(getParameter().getEntityNumber());

            BgRegisterUtils.checkDefaultProps(getStats(), objProps, props);//检查默认字段[单据业务单元、单据时间]

            BizOrgUnit bizOrgUnit = (BizOrgUnit)objProps[0];
            Date bizTime = (Date)objProps[1];

            BgControlData controlData = new BgControlData(BgRegisterUtils.isMultiControl(props),
                    bizOrgUnit, bizTime, getStats());

            // Records the org unit id and number and the bill time, formatted by DateTimeUtils,
            // for the log written in the finally block.
            getStats().add("bizOrgUnit(id = " + bizOrgUnit.getId() + "; number = " + bizOrgUnit.getNumber() + ")");
            getStats().add("bizTime = " + DateTimeUtils.format(DateTimeUtils.parse(bizTime)));

            //2. 查询运行控制方案
            BgControlProcessUtils.queryProcessSet(getParameter(),
                    controlData, getParentOrgIds(controlData), getStats());

            // No matching process scheme means the bill is not controlled: the result is set to
            // DONTCONTROL with code dont-control-process-scheme before
            // ControlException.notControlProcess is called, so the caller's result carries the
            // reason.
            if (controlData.getProcess() == null || controlData.getProcess().isEmpty()) {
                getStats().addInfo("not suit control processes");
                getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
                getParameter().getResult().setCode("dont-control-process-scheme");
                ControlException.notControlProcess();
            }

            //3. 查询控制模型
            Collection<BizModel> models = getParameter().getBizUtils().queryModel(bizTime, true);
            models = getParameter().getBizUtils().filterModel(models, controlData);

            // A null or empty model list goes to ControlException.notModelOrVersion instead of
            // returning an empty balance list.
            if(models != null && !models.isEmpty()) {
                if(models.size() > 1 && !controlData.isMultiControl()) {
                    //多表 or 多版本
                    ControlException.existMoreModel(models);
                }

                controlData.setBizModels(models);

                //4. 查询并计算
                CalcControl calc = CalcControl.getInterface(controlData);
                calc.setParameter(getParameter());
                calc.setModels(models);
                calc.handler();

                balances.addAll(calc.getControlParams());
            } else {
                ControlException.notModelOrVersion();
            }
        } finally {
            // Runs on every exit, including the early return, so each call ends its stats with an
            // end marker and writes them out.
            getStats().addInfo("end queryBalance.");
            log.info(getStats().toString());
            BgControlLogUtils.finishInfo(getStats(), log);
        }

        return balances;
    }

    /**
     * Computes balances for members given directly rather than for a bill: the calc parameter must
     * be a CalcMemberParameter that passes check(), and its model id selects the BizModel.
     */
    public Collection<IBudgetBalance> queryMemberBalance() {
        getStats().addInfo("begin queryMemberBalance");
        Collection<IBudgetBalance> balances = new ArrayList<>();
        // A missing parameter, a missing calc parameter or a failed check() each yield an empty
        // list.
        if(getParameter() == null || getParameter().getCalcParameter() == null
                || !getParameter().getCalcParameter().check()) {
            return balances;
        }

        // The cast requires the calc parameter to be a CalcMemberParameter; any other
        // implementation raises ClassCastException.
        BizModel bizModel = ModelUtils.getBizModel(((CalcMemberParameter) getParameter().getCalcParameter()).getModelId());
        Long businessModelId = ((CalcMemberParameter) getParameter().getCalcParameter()).getBussinessModelId();
        // A business model id of null or 0 keeps the model's own control business model; any other
        // value replaces it before the control dimensions are queried.
        if (businessModelId != null && businessModelId != 0) {
            bizModel.setControlBusModelId(businessModelId);
        }
        //增加业务模型参数
        BgControlUtils.queryControlDimension(bizModel);
        Set<Long> controlDimIds = bizModel.getControlDims();
        // During an adjustment check, a model that is not EB-by-model and has no control
        // dimensions leaves nothing to check, so an empty list is returned.
        if (getParameter().isHasAdjustCheck() && !bizModel.isEBByModel() && controlDimIds == null) {
            return balances;
        }
        log.info("bizmodel", "modelid:" + bizModel.getId() + "busmodel:" + bizModel.getControlBusModelId());
        if (controlDimIds != null) {
            log.info("controlDimIds" + SerializationUtils.toJsonString(controlDimIds));
        }


        //1. 创建可用余额账套
        CalcBalance calc = new CalcBalance(getParameter(), new BgControlData(bizModel, null, null, getStats()), null);

        //2. 组装入参对象 (查询综合控制规则!)
        Collection<IControlParam> controlParams = calc.queryMemberBudget();
        // 调整控制 需要取调整前的数据
        BalanceCheck balanceCheck = BalanceCheck.getInterface(getStats()).setParameter(getParameter())
                .setControlParams(controlParams);
        // balanceCheck works on the controlParams that calc built; an adjustment check calls
        // calc(), any other call runs check(), and the balances are then read from
        // calc.getControlParams().
        if (getParameter().isHasAdjustCheck()) {
            balanceCheck.calc();
        }else {
            balanceCheck.check();
        }
        balances.addAll(calc.getControlParams());
        // There is no finally block here, so the end marker and the stats log are written only on
        // a normal return.
        getStats().addInfo("end queryMemberBalance.");
        log.info(getStats().toString());
        return balances;
    }


}
