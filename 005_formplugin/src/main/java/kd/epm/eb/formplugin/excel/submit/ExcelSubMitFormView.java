/*
 * Stands in for a real form view during spreadsheet submits: nothing is displayed, and each UI
 * call is recorded in the shared container's operate map instead. Operation failures become one
 * error string under KEY_ERROR. Forms the plugin tries to open are recorded by lowercase form id
 * with their key parameters. Messages go under "Error", a return to the parent sets a "Suc" flag,
 * and closing does nothing.
 */
package kd.epm.eb.formplugin.excel.submit;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.approveBill.MetricNotNullCheckUtils;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.ExcelFormView;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

public class ExcelSubMitFormView extends ExcelFormView {

    public ExcelSubMitFormView(ExcelSpreadContainer spreadContainer) {
        super(spreadContainer);
    }

    //获取是异常信息
    @Override
    public void showOperationResult(OperationResult result) {
        putMessage(ExcelApiCommon.KEY_ERROR, getErrorInfo(result));
    }

    private String getErrorInfo(OperationResult result) {
        // Concatenates the result message, or an empty string if null, then each operation error,
        // then each validation error, each followed by a newline. No separator follows the leading
        // message, so "Failed" plus error "X" gives "FailedX\n".
        StringBuilder message = new StringBuilder();
        message.append(result.getMessage()==null?"":result.getMessage());
        List<OperateErrorInfo> errInfos = result.getAllErrorInfo();
        if (errInfos.size() > 0) {
            for (OperateErrorInfo errInfo : errInfos) {
                message.append(errInfo.getMessage()).append("\n");
            }
        }
        ValidateResultCollection validateResults = result.getValidateResult();
        if(validateResults!=null && validateResults.getValidateErrors()!=null){
            for(ValidateResult validateResult:validateResults.getValidateErrors()){
                List<OperateErrorInfo> validateErrInfos = validateResult.getAllErrorInfo();
                if(validateErrInfos!=null && validateErrInfos.size()>0){
                    validateErrInfos.forEach(e->message.append(e.getMessage()).append("\n"));
                }
            }
        }

        return message.toString();
    }

    @Override
    public void showForm(FormShowParameter param) {
        // The lowercased id is stored under "formid" so the caller can tell which dialog would
        // have opened. Each known form then adds its own parameters, and other forms add nothing
        // more.
        String formid=param.getFormId().toLowerCase(Locale.getDefault());
        spreadContainer.getOperateMaps().put("formid", formid);
        switch (formid) {
            case "bos_operationresult":
                spreadContainer.getOperateMaps().put("pkNumbers", param.getCustomParam("pkNumbers"));
                spreadContainer.getOperateMaps().put("errorMsg", param.getCustomParam("errorMsg"));
                break;
            case "bgm_dimrangeselect":
                spreadContainer.getOperateMaps().put("selectOrg", param.getCustomParam("select_org"));
                spreadContainer.getOperateMaps().put("submitType", param.getCustomParam("submitType"));
                spreadContainer.getOperateMaps().put("rptinfo",
                        ObjectSerialUtil.deSerializedBytes((String)param.getCustomParam("rptinfo")));
                break;
            //必填项指标检查
            case "eb_metric_notmullcheck":
                // Runs the required-metric check from the form's parameters and stores the result
                // rows for the spreadsheet to display.
                List<Map<String, Object>> result = MetricNotNullCheckUtils.getExcelCheckResult(param);
                spreadContainer.getOperateMaps().put("checkResult", result);
                break;
            default:
                break;
        }
    }

    @Override
    public void showMessage(String message) {
        // Each call overwrites the previous message, so only the last one survives.
        spreadContainer.getOperateMaps().put("Error",message);
    }

    @Override
    public void returnDataToParent(Object data){
        // The returned data is ignored; only a success flag is recorded.
        spreadContainer.getOperateMaps().put("Suc", "sucs");
    }


    @Override
    public void close() {
    }
}
