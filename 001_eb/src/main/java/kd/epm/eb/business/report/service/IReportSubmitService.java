/*
 * Declares report submission as a check step, a submit step and a follow-up step. The request
 * carries the input and the response collects errors, warnings and results, and submit is the
 * single entry point that drives them.
 */
package kd.epm.eb.business.report.service;

import kd.epm.eb.business.report.dto.ReportSubmitRequest;
import kd.epm.eb.business.report.dto.ReportSubmitResponse;

/**
 * @description 报表提交服务接口
 */
public interface IReportSubmitService {

    /**
     * 提交报表
     * @param request 提交信息
     * @param response 提交结果
     */
    void submit(ReportSubmitRequest request, ReportSubmitResponse response);

    boolean beforeSubmit(ReportSubmitRequest reportSubmitRequest, ReportSubmitResponse reportSubmitResponse);
    void doSubmit(ReportSubmitRequest reportSubmitRequest, ReportSubmitResponse reportSubmitResponse);
    void afterSubmit(ReportSubmitRequest reportSubmitRequest, ReportSubmitResponse reportSubmitResponse);
}
