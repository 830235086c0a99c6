/*
 * Routes a report submit request to one of three singleton submit services, chosen by the
 * request's submit type. It then turns the errors and warnings that service recorded into one
 * overall status. The response is created here and passed into the chosen service, which fills it
 * in. Exceptions thrown by the service are caught and turned into error entries instead of being
 * propagated.
 */
package kd.epm.eb.business.report.service;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.report.dto.ReportSubmitRequest;
import kd.epm.eb.business.report.dto.ReportSubmitResponse;
import kd.epm.eb.business.report.service.impl.ReportSubmitExcelServiceImpl;
import kd.epm.eb.business.report.service.impl.ReportSubmitSchemeServiceImpl;
import kd.epm.eb.business.report.service.impl.ReportSubmitTaskServiceImpl;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportSubmitAggService {

    private static final Log log = LogFactory.getLog(ReportSubmitAggService.class);

    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static final ReportSubmitAggService instance = new ReportSubmitAggService();

    private ReportSubmitAggService() {
    }

    public static ReportSubmitAggService getInstance() {
        return instance;
    }

    /**
     * A null request gives null. Otherwise the caller gets the same response object the delegate
     * wrote into.
     */
    public ReportSubmitResponse submit(ReportSubmitRequest reportSubmitRequest) {
        log.info("begin submit.");

        if (reportSubmitRequest == null) {
            return null;
        }

        ReportSubmitResponse reportSubmitResponse = new ReportSubmitResponse();

        IReportSubmitService reportSubmitService = null;
        // Matching is exact and case-sensitive: "report" goes to the scheme service, "task" to the
        // task service and "excel" to the Excel service. Any other value leaves the service null.
        switch (reportSubmitRequest.getSubmitType()) {
            case "report":
                reportSubmitService = ReportSubmitSchemeServiceImpl.getInstance();
                break;
            case "task":
                reportSubmitService = ReportSubmitTaskServiceImpl.getInstance();
                break;
            case "excel":
                reportSubmitService = ReportSubmitExcelServiceImpl.getInstance();
                break;
            default:
                break;
        }
        // An unknown type returns with a single error and skips the status step below, so no
        // status is set on this path.
        if (reportSubmitService == null) {
            reportSubmitResponse.addErrorInfo(ResManager.loadKDString("参数 submitType 不正确。", "ReportSubmitAggService_001", "epm-eb-formplugin"));
            return reportSubmitResponse;
        }

        try {
            reportSubmitService.submit(reportSubmitRequest, reportSubmitResponse);
        } catch (Exception e) {
            log.error("submit error:");
            log.error(e);
            // Business exceptions show their own message. A blank one adds nothing, so the status
            // then depends only on entries the service added before it threw.
            if (e instanceof KDBizException) {
                if (StringUtils.isNotBlank(e.getMessage())) {
                    reportSubmitResponse.addErrorInfo(e.getMessage());
                }
            } else {
                // Any other exception gets a generic message carrying the request trace id, which
                // lets the logged stack trace be matched to this response.
                reportSubmitResponse.addErrorInfo(ResManager.loadResFormat("提交发生异常，请联系管理员查询日志【%1】。", "ReportSubmitAggService_002", "epm-eb-formplugin", RequestContext.get().getTraceId()));
            }
        }

        // Errors take precedence over warnings. For example, 1 error and 2 warnings give ERROR, 0
        // errors and 2 warnings give WARN, and none of either gives SUCCESS.
        if (CollectionUtils.isNotEmpty(reportSubmitResponse.getErrorInfoList())) {
            reportSubmitResponse.setStatus(ReportSubmitResponse.SubmitStatusEnum.ERROR);
        } else if (CollectionUtils.isNotEmpty(reportSubmitResponse.getWarningInfoList())) {
            reportSubmitResponse.setStatus(ReportSubmitResponse.SubmitStatusEnum.WARN);
        } else {
            reportSubmitResponse.setStatus(ReportSubmitResponse.SubmitStatusEnum.SUCCESS);
        }

        return reportSubmitResponse;
    }
}
