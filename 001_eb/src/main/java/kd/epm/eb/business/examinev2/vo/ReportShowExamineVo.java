/*
 * Bundles a check's definition with its check result, both given to the two-argument constructor.
 * The formula row and the show-more flag are set later through their setters, so they read as null
 * and false until then.
 */
package kd.epm.eb.business.examinev2.vo;

import java.io.Serializable;

import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;

/**
 * A check that refers to a report cell, with its result and the formula row shown for the cell.
 */
public class ReportShowExamineVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private ExamineDto examineDto;

    private ExamineCheckResultEnum examineCheckResultEnum;

    private ReportShowExamineRow reportShowExamineRow;

    /**
     * Starts false; only setShowMore changes it.
     */
    private boolean showMore;

    public ReportShowExamineVo() {
    }

    /**
     * Does not build the formula row: getReportShowExamineRow returns null until
     * setReportShowExamineRow runs.
     */
    public ReportShowExamineVo(ExamineDto examineDto, ExamineCheckResultEnum examineCheckResultEnum) {
        this.examineDto = examineDto;
        this.examineCheckResultEnum = examineCheckResultEnum;
    }

    public void setReportShowExamineRow(ReportShowExamineRow reportShowExamineRow) {
        this.reportShowExamineRow = reportShowExamineRow;
    }

    public ExamineDto getExamineDto() {
        return examineDto;
    }

    public ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }

    public ReportShowExamineRow getReportShowExamineRow() {
        return reportShowExamineRow;
    }

    public boolean isShowMore() {
        return showMore;
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }
}
