package kd.epm.eb.business.examinev2.vo;

import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;

public class ReportShowExamineVo {

    public ReportShowExamineVo() {
        // GAP: body to write
    }

    public ReportShowExamineVo(ExamineDto examineDto, ExamineCheckResultEnum examineCheckResultEnum) {
        // GAP: body to write
    }

    public void setReportShowExamineRow(ReportShowExamineRow reportShowExamineRow) {
        // GAP: body to write
    }
}
