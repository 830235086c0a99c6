/*
 * Supplies the singleton service used for the "excel" submit type; it overrides nothing, so all of
 * its behaviour comes from AbstractReportSubmitService.
 */
package kd.epm.eb.business.report.service.impl;

import kd.epm.eb.business.report.service.AbstractReportSubmitService;

public class ReportSubmitExcelServiceImpl extends AbstractReportSubmitService {

    private static final ReportSubmitExcelServiceImpl instance = new ReportSubmitExcelServiceImpl();

    private ReportSubmitExcelServiceImpl() {
    }

    public static ReportSubmitExcelServiceImpl getInstance() {
        return instance;
    }

}
