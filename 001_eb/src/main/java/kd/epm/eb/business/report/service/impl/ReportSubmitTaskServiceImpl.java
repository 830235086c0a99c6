/*
 * Supplies the singleton service for the "task" submit type. It fills the approval bill's submit
 * dimensions from a single row. That row is read from the task list when the process type is TASK,
 * and from the scheme assignment otherwise. In both cases the row id comes from the request's task
 * list id.
 */
package kd.epm.eb.business.report.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.report.dto.ReportSubmitRequest;
import kd.epm.eb.business.report.service.AbstractReportSubmitService;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.ProcessTypeEnum;

public class ReportSubmitTaskServiceImpl extends AbstractReportSubmitService {

    private static final ReportSubmitTaskServiceImpl instance = new ReportSubmitTaskServiceImpl();

    private ReportSubmitTaskServiceImpl() {
    }

    public static ReportSubmitTaskServiceImpl getInstance() {
        return instance;
    }

    @Override
    protected void getPeriodVersionDataTypeInfo(ApproveBillSubMitInfo bgmBill, ReportSubmitRequest reportSubmitRequest) {
        String TaskListForm = "eb_schemeassign";
        // Only a TASK process type switches the source to eb_tasklist; any other value, null
        // included, keeps eb_schemeassign.
        if (ProcessTypeEnum.TASK == reportSubmitRequest.getProcessTypeEnum()) {
            TaskListForm = "eb_tasklist";
        }
        // Each selected field carries an alias, such as "year.id yearid", and the getters below
        // read by those aliases, so renaming one here means renaming its getter key too.
        DynamicObject taskList = QueryServiceHelper.queryOne(TaskListForm,
                "year.id yearid,datatype.id datatypeid,version.id versionid , year.number yearnumber, datatype.number datatypenumber, version.number versionnumber,bizmodel.id bizmodelid ",
                new QFilter[]{ new QFilter("id", "=", reportSubmitRequest.getTaskListId()) });

        // Unlike the scheme variant, this sets the biz model id and leaves the view id unset.
        bgmBill.getSubmitDims().setDataTypeId(taskList.getLong("datatypeid"));
        bgmBill.getSubmitDims().setVersionId(taskList.getLong("versionid"));
        bgmBill.getSubmitDims().setYearPeriodId(taskList.getLong("yearid"));
        bgmBill.getSubmitDims().setBizModelId(taskList.getLong("bizmodelid"));
        bgmBill.getSubmitDims().setDataTypeNumber(taskList.getString("datatypenumber"));
        bgmBill.getSubmitDims().setVersionNumber(taskList.getString("versionnumber"));
        bgmBill.getSubmitDims().setYearPeriodNumber(taskList.getString("yearnumber"));

    }
}
