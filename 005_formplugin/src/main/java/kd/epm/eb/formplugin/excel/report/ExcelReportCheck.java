/*
 * Static check run before a report opens from Excel. It tests template presence, then the report
 * parameters, then the model match, and stops at the first failure. The failure text goes back to
 * Excel through the operation map.
 */
package kd.epm.eb.formplugin.excel.report;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * Excel 端打开报表前的校验
 */
public class ExcelReportCheck {

    /**
     * Private, so the class is used only through its static method.
     */
    private ExcelReportCheck() {
    }

    /**
     * 模板要有基本信息，且属于请求的体系；不通过时错误信息放入返回给 Excel 的操作集（KEY_ERROR）
     *
     * @param spreadContainer Excel 端的表格容器（{@link ExcelSpreadContainer}）
     */
    public static boolean checkVailad(ITemplateModel templateModel, ExcelOpenReportParams openReportParams, Object spreadContainer) {
        String error = null;
        if (templateModel == null || templateModel.getTemplateBaseInfo() == null) {
            error = ResManager.loadKDString("模板不存在或已被删除。", "ExcelReportCheck_0", "epm-eb-formplugin");
        } else if (openReportParams == null || openReportParams.getBaseInfo() == null) {
            error = ResManager.loadKDString("缺少报表参数。", "ExcelReportCheck_1", "epm-eb-formplugin");
        } else {
            Long modelId = openReportParams.getBaseInfo().getModelId();
            // The models are compared only when both ids are non-empty: a request for model 10
            // against a template of model 20 fails, while a template with an empty model id
            // passes.
            if (IDUtils.isNotEmptyLong(modelId) && IDUtils.isNotEmptyLong(templateModel.getModelId())
                    && !modelId.equals(templateModel.getModelId())) {
                error = ResManager.loadKDString("模板不属于当前体系。", "ExcelReportCheck_2", "epm-eb-formplugin");
            }
        }
        if (error == null) {
            return true;
        }
        // With any other container type the method still returns false, but the message is
        // dropped.
        if (spreadContainer instanceof ExcelSpreadContainer) {
            ((ExcelSpreadContainer) spreadContainer).getOperateMaps().put(ExcelApiCommon.KEY_ERROR, error);
        }
        return false;
    }
}
