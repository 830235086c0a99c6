/*
 * Runs one budget check for a business bill and returns the control result held in the parameter.
 * isBeyond validates the parameters, reads the bill's organization and date through the registered
 * biz-unit properties, and picks the budget control models for that date. It then applies the
 * organization's flags and the process scheme, returning DONTCONTROL early when there are no apply
 * fields or control is not mandatory. Otherwise it resolves source bills with getSourceBillsV2 if
 * none are set, and hands the models and parameter to the CalcControl chosen for the control data.
 * The finally block logs the end marker and full stats on every path.
 */
package kd.epm.eb.control.impl;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.impl.calc.CalcControl;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.utils.BgControlProcessUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;

public class BeyondBalanceImpl extends AbstractControlImpl {

    private static final Log log = LogFactory.getLog(BeyondBalanceImpl.class);

    public BeyondBalanceImpl(IControlParameter parameter) {
        super(parameter);
    }

    /**
     * 查询是否超出预算余额
     *
     * @return 是否超标
     */
    public IControlResult isBeyond() {
        //1.查询是否需要控制 1。1 控制方案
        getStats().addInfo("begin queryBeyondBalance");
        //检查参数对象
        try {
            IControlParameter parameter = getParameter();
            if (parameter == null) {
                ControlException.errorControlParameter();
                return getParameter().getResult();
            }
            // 1.2.检查计算参数
            if (parameter.getCalcParameter() == null || !parameter.getCalcParameter().check()) {
                // The calculation parameter must exist and pass its own check before any lookup
                // runs.
                ControlException.errorControlParameter();
                return getParameter().getResult();
            }

            //2.0 控制方案必须录入bizUnit
            String[] props = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());
            //2.1 获取业务属性的组织架构和时间属性
            Object[] objProps = BgRegisterUtils.getBizUnit(getStats(), getParameter(), props);
            //2.2 检查必须的时间和组织
            BgRegisterUtils.checkDefaultProps(getStats(), objProps, props);
            //2.3 验证管控场景启用，如果存在多个管控场景，根据控制方案
            BizOrgUnit bizOrgUnit = (BizOrgUnit) objProps[0];
            Date bizTime = (Date) objProps[1];
            // Multi-control mode is decided by the registered properties and allows several
            // models.
            BgControlData controlData = new BgControlData(BgRegisterUtils.isMultiControl(props), bizOrgUnit, bizTime, getStats());
            //获取预算管控模型
            Collection<BizModel> models = getParameter().getBizUtils().queryModel(bizTime, false);
            models = getParameter().getBizUtils().filterModel(models, controlData);
            if (models != null && !models.isEmpty()) {
                // More than one model is an error unless multi-control is on. An empty or null
                // model set is not stored, but it still reaches the calculator.
                if (models.size() > 1 && !controlData.isMultiControl()) {
                    ControlException.existMoreModel(models);
                } else {
                    controlData.setBizModels(models);
                }
            }
            //判断是否超标提示
            if (isShowBeyondMessage(getManagerParam(bizOrgUnit))) {
                getParameter().getResult().setShowBeyondMessage(true);
            }

            //3.查询流程方案、流程组织--1、流程配置 2、上一级组织的配置
            BgControlProcessUtils.queryProcessSet(getParameter(), controlData, getParentOrgIds(controlData), getStats());
            //4.确定控制字段，没有控制字段则不必控制
            if (getParameter().getDataManager().getApplyFields().isEmpty()) {
                // Both early exits set the same code, so a caller cannot tell from the code which
                // check stopped control.
                getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
                getParameter().getResult().setCode("dont-control-process-scheme");
                return getParameter().getResult();
            }

            //5.根据组织参数判断是否必控
            if (!isControl(getManagerParam(bizOrgUnit))) {
                getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
                getParameter().getResult().setCode("dont-control-process-scheme");
                return getParameter().getResult();
            }
            //6.查询原始单据信息，并记录
            if (getParameter().getDataManager().getSourceBizUnit() == null) {
                Map<String, HashSet<Long>> sourceBills = getSourceBillsV2(models, getParameter(), controlData.getStats());
                if (sourceBills == null || sourceBills.isEmpty()) {
                    getStats().addInfo("not find source bizId.");
                } else {
                    getParameter().getDataManager().setSourceBizUnit(sourceBills);
                }
            }
            // The calculator is chosen from the control data, and it needs its parameter and
            // models before handler() runs.
            CalcControl calc = CalcControl.getInterface(controlData);
            calc.setParameter(getParameter());
            calc.setModels(models);
            calc.handler();
        } finally {
            getStats().addInfo("end queryBeyondBalance");
            log.info(getStats().toString());
        }

        // Returns the result object held by the parameter, as updated by the calculator.
        return getParameter().getResult();
    }
}
