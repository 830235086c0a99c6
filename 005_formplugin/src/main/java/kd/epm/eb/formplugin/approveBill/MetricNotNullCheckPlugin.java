/*
 * Backs the modal dialog that lists must-input metric failures per organization and template. When
 * the data is created, it deserializes the reports and submit info passed by MetricNotNullCheck
 * and fills one entry row per submitted report that has a matching check report. The commit button
 * stays visible only when every listed row exceeded the check size limit. Clicking it returns
 * "needCheckMetricNotNull" to the parent and closes the dialog.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class MetricNotNullCheckPlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_commit");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    private void initData() {
        String examineCheckReportJson = (String) getView().getFormShowParameter().getCustomParam("examineCheckReport");
        List<ExamineCheckReport> examineCheckReports = SerializationUtils.fromJsonStringToList(examineCheckReportJson, ExamineCheckReport.class);
        String rptInfoJson = (String) getView().getFormShowParameter().getCustomParam("rptInfo");
        ApproveBillSubMitInfo rptInfo = SerializationUtils.fromJsonString(rptInfoJson, ApproveBillSubMitInfo.class);
        // On either early return the commit button keeps its default visibility, because hiding
        // happens only further down.
        if (CollectionUtils.isEmpty(examineCheckReports) || rptInfo == null) {
            return;
        }
        Collection<ApproveBillRptTemp> rptTemps = rptInfo.getRptTemps();
        if (CollectionUtils.isEmpty(rptTemps)) {
            return;
        }
        List<Map<String, Object>> checkList = new ArrayList<>(16);
        int overRangeCheck = 0;
        // The model id of the first report is used to resolve metric names for every row.
        Long modelId = examineCheckReports.get(0).getModelId();
        for (ApproveBillRptTemp rptTemp : rptTemps) {
            // A report is paired with a submitted template by its report process id equal to the
            // template's report id, taking the first match.
            Optional<ExamineCheckReport> first = examineCheckReports.stream().filter(x -> x.getReportProcessId().equals(rptTemp.getRptId())).findFirst();
            if (!first.isPresent()) {
                continue;
            }
            ExamineCheckReport examineCheckReport = first.get();
            Map<String, Object> temp = new HashMap<>(3);
            temp.put("entity", rptTemp.getOrgId());
            temp.put("template", rptTemp.getTempId());
            // An over-range result carries no per-metric detail, so a fixed message is shown and
            // the row is counted.
            if (examineCheckReport.getExamineCheckResultEnum() == ExamineCheckResultEnum.OverRange) {
                temp.put("checkresult", ResManager.loadKDString("度量必录校验的数据的大小超过100万，无法自动校验需自行验证", "MetricNotNullCheckPlugin_1", "epm-eb-formplugin", new Object[0]));
                overRangeCheck = overRangeCheck + 1;
            } else {
                temp.put("checkresult", MetricNotNullCheckUtils.getNullMertic(examineCheckReport.getExamineCheckResultForExamineList(), modelId));
            }
            checkList.add(temp);
        }
        //校验不通过不能强制提交
        getView().setVisible(false, "btn_commit");
        if (CollectionUtils.isNotEmpty(checkList)) {
            // Rows are created and filled between beginInit and endInit.
            getModel().beginInit();
            getModel().batchCreateNewEntryRow("entryentity", checkList.size());
            for (int i = 0; i < checkList.size(); i++) {
                Map<String, Object> map = checkList.get(i);
                getModel().setValue("entity", map.get("entity"), i);
                getModel().setValue("template", map.get("template"), i);
                getModel().setValue("checkresult", map.get("checkresult"), i);
            }
            getModel().endInit();
            // Example: with 3 rows all over range the button reappears; with 2 of 3 over range it
            // stays hidden. With no rows this block is skipped and the button stays hidden.
            if (overRangeCheck == checkList.size()) {
                //如果全部都是超过100万时打开确认按钮
                getView().setVisible(true, "btn_commit");
            }
        }


    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_commit".equals(key)) {
            // The returned value matches the close callback's action id set in
            // MetricNotNullCheck.showMetricNotNullCheck.
            this.getView().returnDataToParent("needCheckMetricNotNull");
            this.getView().close();
        }
    }
}
