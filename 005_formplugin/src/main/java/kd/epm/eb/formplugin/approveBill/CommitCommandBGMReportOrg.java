/*
 * Commits a whole organization from the report preparation list. Instead of the selected rows, it
 * takes every report of the current organization and its subordinates from the list plugin, drops
 * those already underway or completed, and builds one entry for each remaining report. The
 * submission is marked as an organization commit and carries the organization number and the
 * selected organization from the page cache. Only the report preparation list plugin yields
 * reports here.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;

/**
 * 报表编制界面按组织提交：提交所选组织（及下级）在当前方案下所有未提交的报表。
 * 进行中、已完成的报表不再提交；没有可提交的报表时提示并中止。
 */
public class CommitCommandBGMReportOrg extends CommitCommandBGMReport implements ICommitCommandBGMOrg {

    public CommitCommandBGMReportOrg(String key) {
        super(key);
    }

    @Override
    protected String getCommitBTNName() {
        return "orgcommit"; //组织提交
    }

    @Override
    protected ApproveBillSubMitInfo getApproveBillParams(String commitType, Collection<ApproveBillRptTemp> rptTemps) {
        ApproveBillSubMitInfo bgmBill = super.getApproveBillParams(commitType, rptTemps);
        // The organization number is looked up by id among the entity dimension members; if none
        // is found, the number stays unset.
        DynamicObject org = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(),
                "number", new QFilter("id", "=", bgmBill.getSubmitDims().getOrgId()).toArray());
        if (org != null) {
            bgmBill.getSubmitDims().setOrgNumber(org.getString("number"));
        }
        // Commit type "2" marks this submission as a commit of the whole organization.
        bgmBill.getSubmitDims().setCommitType("2");
        // The organization chosen on the page is passed on as cached under select_org.
        bgmBill.getSubmitDims().setSelectOrg(formView.getPageCache().get("select_org"));
        return bgmBill;
    }

    @Override
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(IFormView formView) {
        // Only the report preparation list can supply the organization's reports; any other plugin
        // gets null.
        if (!(formPlugin instanceof ReportPreparationListPlugin)) {
            return null;
        }
        List<ReportProcess> reportProcesses = ((ReportPreparationListPlugin) formPlugin).getCurrentEntityAllReportProcessList();
        if (reportProcesses == null || reportProcesses.isEmpty()) {
            formView.showMessage(ResManager.loadKDString("失败  当前组织及下级组织没有预算表，请检查用户的预算模板权限。",
                    "CommitCommandBGMReport_1", "epm-eb-formplugin"));
            return null;
        }
        // All entries share the task list id cached under current_taskp.
        Long taskListId = IDUtils.toLong(formView.getPageCache().get("current_taskp"));
        Collection<ApproveBillRptTemp> returns = new ArrayList<>(reportProcesses.size());
        for (ReportProcess reportProcess : reportProcesses) {
            String status = reportProcess.getStatus();
            // Reports underway or completed are left out, so a second organization commit sends
            // only the reports still open; an empty status counts as not started below.
            if (BgTaskStateEnum.UNDERWAY.getNumber().equals(status) || BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
                continue;
            }
            ApproveBillRptTemp rptTemp = new ApproveBillRptTemp();
            rptTemp.setRptId(reportProcess.getId());
            rptTemp.setTempId(reportProcess.getTemplateId());
            rptTemp.setTempName(reportProcess.getTemplateName());
            rptTemp.setTempNumber(reportProcess.getTemplateNumber());
            // One query per report reads the template type; when the template is not found, the
            // type stays unset.
            DynamicObject template = QueryServiceHelper.queryOne("eb_templateentity", "templatetype",
                    new QFilter("id", "=", reportProcess.getTemplateId()).toArray());
            if (template != null) {
                rptTemp.setRptType(template.getString("templatetype"));
            }
            rptTemp.setTaskListId(taskListId);
            rptTemp.setOrgId(reportProcess.getEntityId());
            rptTemp.setStatus(StringUtils.isEmpty(status) ? BgTaskStateEnum.UNSTARTED.getNumber() : status);
            rptTemp.setApproveBillId(reportProcess.getApproveBillId() == null ? 0L : reportProcess.getApproveBillId());
            returns.add(rptTemp);
        }
        // If every report was filtered out, the user is told nothing needs committing and null is
        // returned.
        if (returns.isEmpty()) {
            formView.showMessage(ResManager.loadKDString("该组织下的报表均为已提交或已审核状态，无需再次提交。",
                    "CommitCommandBGMReport_1", "epm-eb-formplugin"));
            return null;
        }
        return returns;
    }
}
