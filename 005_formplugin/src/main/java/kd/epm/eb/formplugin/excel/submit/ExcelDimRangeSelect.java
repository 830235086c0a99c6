/*
 * Submits approval bills for an Excel submit without a form. It deserializes the submit info,
 * creates approval bills from it, submits them by id and reports the outcome in a new
 * ExcelSpreadContainer. Every path returns that container: errors go under KEY_ERROR, and success
 * puts "sucs" under "Suc".
 */
package kd.epm.eb.formplugin.excel.submit;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.business.approveBill.ApproveBillAutoCreate;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

/**
 * Excel 插件提交时的维度范围确认（界面上的 bgm_dimrangeselect）：按提交信息生成审批单并提交，
 * 结果记在返回的 spread 容器的操作集中（成功为 Suc，失败为 KEY_ERROR）。
 */
public class ExcelDimRangeSelect {

    /**
     * @param rptinfo 序列化的提交信息（ApproveBillSubMitInfo）
     */
    public ExcelSpreadContainer doSubMit(String rptinfo) {
        ExcelSpreadContainer spreadContainer = new ExcelSpreadContainer();
        ApproveBillSubMitInfo submitInfo = ObjectSerialUtil.deSerializedBytes(rptinfo);
        // A null deserialization result and an empty bill list both give the same no-report
        // message, and nothing is submitted.
        if (submitInfo == null) {
            spreadContainer.getOperateMaps().put(ExcelApiCommon.KEY_ERROR,
                    ResManager.loadKDString("没有可提交的报表。", "ExcelDimRangeSelect_0", "epm-eb-formplugin"));
            return spreadContainer;
        }
        Object[] approveBills = new ApproveBillAutoCreate().createApproveBillAuto(submitInfo);
        if (approveBills == null || approveBills.length == 0) {
            spreadContainer.getOperateMaps().put(ExcelApiCommon.KEY_ERROR,
                    ResManager.loadKDString("没有可提交的报表。", "ExcelDimRangeSelect_0", "epm-eb-formplugin"));
            return spreadContainer;
        }
        // Each created bill is read as a DynamicObject and contributes its "id" value to the
        // submit.
        Object[] billIds = Arrays.stream(approveBills).map(bill -> ((DynamicObject) bill).get("id")).toArray();
        OperationResult result = OperationServiceHelper.executeOperate("submit", "eb_approvebill", billIds, OperateOption.create());
        if (result.isSuccess()) {
            spreadContainer.getOperateMaps().put("Suc", "sucs");
        } else {
            // The message starts with the overall result text, or empty text when that is null,
            // then adds each error followed by a newline: "Failed" with errors "a" and "b" gives
            // "Faileda\nb\n".
            StringBuilder message = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
            result.getAllErrorInfo().forEach(e -> message.append(e.getMessage()).append('\n'));
            spreadContainer.getOperateMaps().put(ExcelApiCommon.KEY_ERROR, message.toString());
        }
        return spreadContainer;
    }
}
