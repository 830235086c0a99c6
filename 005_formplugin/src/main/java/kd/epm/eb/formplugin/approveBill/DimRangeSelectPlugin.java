package kd.epm.eb.formplugin.approveBill;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.business.approveBill.ApproveBillAutoCreate;
import kd.epm.eb.business.approveBill.ApproveBillAutoCreateEB;
import kd.epm.eb.business.approveBill.helper.ApproveBillSubmitHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfoEB;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;

/**
 * The submit confirmation bgm_dimrangeselect, which the report workbench and my tasks open with the serialized submit
 * information (rptinfo) and the submit type: on OK (the submitting org chosen, else the one org of the reports) the approve bills of the submitted reports are made and submitted, and the
 * page returns the submit result (RptSubmitResult as JSON, with the operation's result where it failed) its opener reads.
 */
public class DimRangeSelectPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            submit();
        }
    }

    private void submit() {
        ApproveBillSubMitInfo rptInfo = ObjectSerialUtil.deSerializedBytes((String) getView().getFormShowParameter().getCustomParam("rptinfo"));
        // the org that submits: the one chosen here, else the org of the reports where they are all of one org
        DynamicObject org = (DynamicObject) getModel().getValue("entity");
        Set<Long> reportOrgs = rptInfo.getRptTemps().stream().map(ApproveBillRptTemp::getOrgId).collect(Collectors.toSet());
        if (org != null) {
            rptInfo.getSubmitDims().setOrgId(org.getLong("id"));
        } else if (IDUtils.isEmptyLong(rptInfo.getSubmitDims().getOrgId()) && reportOrgs.size() == 1) {
            rptInfo.getSubmitDims().setOrgId(reportOrgs.iterator().next());
        }
        if (IDUtils.isEmptyLong(rptInfo.getSubmitDims().getOrgId())) {
            getView().showTipNotification(ResManager.loadKDString("请选择提交组织。", "DimRangeSelectPlugin_0", "epm-eb-formplugin"));
            return;
        }
        Object[] bills = rptInfo instanceof ApproveBillSubMitInfoEB ? new ApproveBillAutoCreateEB().createApproveBillAuto(rptInfo)
                : new ApproveBillAutoCreate().createApproveBillAuto(rptInfo);
        Set<Long> billIds = Arrays.stream(bills).map(bill -> ((DynamicObject) bill).getLong("id")).collect(Collectors.toSet());
        // submitted as the report submit service submits them: to the workflow, then the submit records and report statuses
        String appId = ApproveBillCommon.getAppId(rptInfo);
        OperateOption op = OperateOption.create();
        op.setVariableValue("currbizappid", appId);
        OperationResult result = ApproveBillSubmitHelper.getInstance().submitApproveBillWithShowMessage(getView(), appId,
                ApproveBillCommon.getFormId(rptInfo), rptInfo.getSubmitDims().getModelId(), billIds, op);
        RptSubmitResult submitResult = new RptSubmitResult();
        submitResult.setSubmitType((String) getView().getFormShowParameter().getCustomParam("submitType"));
        if (result != null && result.isSuccess()) {
            Set<Long> pkIds = result.getSuccessPkIds().stream().map(ConvertUtils::toLong).collect(Collectors.toSet());
            ApproveUtils.getInstance().saveSubmitInfos(pkIds);
            ApproveUtils.getInstance().saveApproveBillAuditType(pkIds);
            ApproveUtils.getInstance().updateRejectBillStatus(pkIds, ApproveUtils.getInstance().getApproveReportProcessIds(pkIds));
        } else if (result != null) {
            submitResult.setOpResult(SerializationUtils.toJsonString(result));
        }
        getView().returnDataToParent(SerializationUtils.toJsonString(submitResult));
        getView().close();
    }
}
