/*
 * Supplies the singleton service for the "report" submit type. It extends the base pre-submit
 * checks to refuse a disabled compilation scheme. It fills the approval bill's submit dimensions
 * from the scheme assignment row. Both hooks key off the request's process id, which is treated as
 * that row's id.
 */
package kd.epm.eb.business.report.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.report.dto.ReportSubmitRequest;
import kd.epm.eb.business.report.dto.ReportSubmitResponse;
import kd.epm.eb.business.report.service.AbstractReportSubmitService;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.spread.utils.ReportHelper;

public class ReportSubmitSchemeServiceImpl extends AbstractReportSubmitService {

    private static final ReportSubmitSchemeServiceImpl instance = new ReportSubmitSchemeServiceImpl();

    private ReportSubmitSchemeServiceImpl() {
    }

    public static ReportSubmitSchemeServiceImpl getInstance() {
        return instance;
    }

    @Override
    public boolean beforeSubmit(ReportSubmitRequest reportSubmitRequest, ReportSubmitResponse reportSubmitResponse) {

        // The base checks run first. If they fail, this returns false at once without adding a
        // second error of its own.
        if (!super.beforeSubmit(reportSubmitRequest, reportSubmitResponse)) {
            return false;
        }

        // A disabled scheme adds one error and returns false. Callers rely on the false result,
        // not only the error list, to stop.
        if (ReportHelper.isRptSchemeClosed(reportSubmitRequest.getProcessId())) {
            reportSubmitResponse.addErrorInfo(ResManager.loadKDString("当前编制方案已被禁用，无法提交。", "ReportSubmitSchemeServiceImpl_001", "epm-eb-business"));
            return false;
        }

        return true;
    }

    /**
     * Reads the eb_schemeassign row whose id equals the process id. It copies the ids and numbers
     * of its data type, version and year, plus the org view id of its scheme. Unlike the task
     * variant it sets the view id but not a biz model id.
     */
    @Override
    protected void getPeriodVersionDataTypeInfo(ApproveBillSubMitInfo bgmBill, ReportSubmitRequest reportSubmitRequest) {
        Long processId = reportSubmitRequest.getProcessId();
        //审批单维度获取
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign",
                "id, year, year.number, datatype, datatype.number, version, version.number, scheme.orgview.id",
                new QFilter[]{new QFilter("id", "=", processId)});
        bgmBill.getSubmitDims().setDataTypeId(dynamicObject.getLong("datatype"));
        bgmBill.getSubmitDims().setDataTypeNumber(dynamicObject.getString("datatype.number"));
        bgmBill.getSubmitDims().setVersionId(dynamicObject.getLong("version"));
        bgmBill.getSubmitDims().setVersionNumber(dynamicObject.getString("version.number"));
        bgmBill.getSubmitDims().setYearPeriodId(dynamicObject.getLong("year"));
        bgmBill.getSubmitDims().setYearPeriodNumber(dynamicObject.getString("year.number"));
        bgmBill.getSubmitDims().setViewId(dynamicObject.getLong("scheme.orgview.id"));
    }

}
