package kd.epm.eb.business.examinev2.service;

import java.util.List;

import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;

/**
 * Runs the checks bound to reports and saves their results.
 */
public interface ExamineCheckService {

    /**
     * Checks one report; null when its template has no check bound.
     */
    ExamineCheckReport singleCheck(SingleExamineCheckRequest request);

    /**
     * Checks several reports, one result per report.
     */
    List<ExamineCheckReport> multiCheck(MultiExamineCheckRequest request);
}
