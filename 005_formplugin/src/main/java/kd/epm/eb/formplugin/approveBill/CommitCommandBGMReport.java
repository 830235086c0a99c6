/*
 * Commits reports from the scheme-based report preparation screen through the task commit flow it
 * inherits, changing only where the data comes from. The list entry is "billlist_entity", and the
 * template model comes from the report process plugin. Period, version, data type, business model
 * and organisation view come from the scheme assignment record. That record's id is taken from the
 * list plugin when the command runs there, otherwise from the "current_processid" page cache key,
 * and each use queries eb_schemeassign again. A disabled scheme stops the commit with a
 * notification. getPeiodVersionDataTypeInfo throws when no assignment is found, while
 * getApproveBillParams then just leaves the view unset.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * 报表编制（按编制方案）界面的报表提交：与任务提交相同的流程，
 * 报表列表取 billlist_entity，期间、版本、数据类型、业务模型与组织视图取自方案下发记录（eb_schemeassign）。
 */
public class CommitCommandBGMReport extends CommitCommandBGMTask {

    private static final String SCHEME_ASSIGN = "eb_schemeassign";

    public CommitCommandBGMReport(String key) {
        super(key);
    }

    @Override
    protected int getProcessType() {
        // Marks the approval as a report process rather than a task.
        return ProcessTypeEnum.REPORT.getIndex();
    }

    @Override
    protected String getFormEntity() {
        return "billlist_entity";
    }

    /**
     * 报表编制列表的批量提交按钮
     */
    @Override
    protected String getCommitBTNName() {
        return "btn_batchcommit";
    }

    @Override
    protected ITemplateModel getTemplateModel() {
        return formPlugin.getReportProcessPlugin().getTemplateModel();
    }

    @Override
    protected boolean isClosed() {
        // The check is made on the current scheme assignment; on true the caller gets an error
        // notification and should not go on.
        if (ReportHelper.isRptSchemeClosed(getSchemeAssignId())) {
            formView.showErrorNotification(ResManager.loadKDString("该方案已禁用，无法进行此操作。",
                    "ReportPreparationListPlugin_41", "epm-eb-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * 方案下发记录：报表编制页面当前的下发（列表批量提交时没有打开的报表），否则为打开报表时缓存的下发
     */
    private Long getSchemeAssignId() {
        // On the preparation list the list's current assignment is used, because no report is open
        // there; elsewhere the assignment cached when the report was opened.
        return formPlugin instanceof ReportPreparationListPlugin ? ((ReportPreparationListPlugin) formPlugin).getCurrentSchemeAssignId()
                : IDUtils.toLong(pageCache.get("current_processid"));
    }

    private DynamicObject getSchemeAssign() {
        Long schemeAssignId = getSchemeAssignId();
        // No assignment id means no record; callers decide whether that is an error.
        if (IDUtils.isNull(schemeAssignId)) {
            return null;
        }
        // Reads one row with the aliased fields used below, including the business model and
        // organisation view taken from the scheme.
        return QueryServiceHelper.queryOne(SCHEME_ASSIGN,
                "year.id yearid,datatype.id datatypeid,version.id versionid,year.number yearnumber,datatype.number datatypenumber,"
                        + "version.number versionnumber,scheme.bizrange.id bizmodelid,scheme.orgview.id orgviewid",
                new QFilter[]{new QFilter("id", "=", schemeAssignId)});
    }

    @Override
    protected ApproveBillSubMitInfo getApproveBillParams(String key, Collection<ApproveBillRptTemp> rptTemps) {
        ApproveBillSubMitInfo bgmBill = super.getApproveBillParams(key, rptTemps);
        // 提交组织取所提交报表的组织（页面缓存的 current_org 是最后打开的报表的组织）；报表分属多个组织时由提交确认界面选择
        Set<Long> orgIds = rptTemps.stream().map(ApproveBillRptTemp::getOrgId).collect(Collectors.toSet());
        // Reports all in org 100 give 100; reports in orgs 100 and 200 give 0, which leaves the
        // choice to the confirmation form.
        bgmBill.getSubmitDims().setOrgId(orgIds.size() == 1 ? orgIds.iterator().next() : 0L);
        DynamicObject schemeAssign = getSchemeAssign();
        if (schemeAssign != null) {
            // The organisation view is set only when an assignment is found; otherwise the
            // inherited value stays.
            bgmBill.getSubmitDims().setViewId(schemeAssign.getLong("orgviewid"));
        }
        return bgmBill;
    }

    @Override
    protected void getPeiodVersionDataTypeInfo(ApproveBillSubMitInfo bgmBill) {
        DynamicObject schemeAssign = getSchemeAssign();
        if (schemeAssign == null) {
            // Without an assignment the submit dimensions cannot be filled, so the commit stops
            // here.
            throw new KDBizException(ResManager.loadKDString("请选择编制方案。", "CommitCommandBGMReport_0", "epm-eb-formplugin"));
        }
        // Ids and numbers are both copied from the same assignment row, so they always describe
        // the same year, version and data type.
        bgmBill.getSubmitDims().setDataTypeId(schemeAssign.getLong("datatypeid"));
        bgmBill.getSubmitDims().setVersionId(schemeAssign.getLong("versionid"));
        bgmBill.getSubmitDims().setYearPeriodId(schemeAssign.getLong("yearid"));
        bgmBill.getSubmitDims().setBizModelId(schemeAssign.getLong("bizmodelid"));
        bgmBill.getSubmitDims().setDataTypeNumber(schemeAssign.getString("datatypenumber"));
        bgmBill.getSubmitDims().setVersionNumber(schemeAssign.getString("versionnumber"));
        bgmBill.getSubmitDims().setYearPeriodNumber(schemeAssign.getString("yearnumber"));
    }

    /**
     * 列表行对应的报表：行上的 process 为报表实例（eb_reportprocess）
     */
    @Override
    protected ApproveBillRptTemp batchGetTempInfo(Integer row, IFormView formView) {
        DynamicObject entryRowEntity = formView.getModel().getEntryRowEntity(getFormEntity(), row);
        DynamicObject process = entryRowEntity.getDynamicObject("process");
        // A list row without a report instance cannot be submitted; the whole batch stops with
        // this error.
        if (process == null) {
            throw new KDBizException(ResManager.loadKDString("报表实例不存在", "ExportCommand_22", "epm-eb-formplugin"));
        }
        ApproveBillRptTemp rptTemp = new ApproveBillRptTemp();
        rptTemp.setRptId(process.getLong("id"));
        rptTemp.setTempId(process.getLong("template.id"));
        rptTemp.setTempName(process.getString("template.name"));
        rptTemp.setTempNumber(process.getString("template.number"));
        rptTemp.setRptType(process.getString("template.templatetype"));
        rptTemp.setOrgId(process.getLong("entity.id"));
        // The task list id comes from the page cache, not from the row.
        rptTemp.setTaskListId(IDUtils.toLong(formView.getPageCache().get("current_taskp")));
        String status = process.getString("status");
        // A report with no status yet counts as not started.
        rptTemp.setStatus(StringUtils.isEmpty(status) ? BgTaskStateEnum.UNSTARTED.getNumber() : status);
        // A report that has no approval bill yet gets 0 as its bill id.
        rptTemp.setApproveBillId(process.getDynamicObject("approvebill") == null ? 0L
                : process.getDynamicObject("approvebill").getLong("id"));
        rptTemp.setApproveDesc(entryRowEntity.getString("approvedesc"));
        return rptTemp;
    }
}
