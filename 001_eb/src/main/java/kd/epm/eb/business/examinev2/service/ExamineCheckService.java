package kd.epm.eb.business.examinev2.service;

import java.util.List;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;

public interface ExamineCheckService {

    default ExamineCheckReport singleCheck(SingleExamineCheckRequest request) {
        // GAP: body to write
        return null;
    }

    default List<ExamineCheckReport> multiCheck(MultiExamineCheckRequest request) {
        // GAP: body to write
        return null;
    }
}
