package kd.epm.eb.business.examinev2.check;

import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;

public class ExamineReportRowCutHandler {

    public ExamineReportRowCutHandler() {
        // GAP: body to write
    }

    public ExamineReportRowCutHandler(Integer value, Integer value2) {
        // GAP: body to write
    }

    public void handler(ExamineCheckResultForExamine examineCheckResultForExamine) {
        // GAP: body to write
    }
}
