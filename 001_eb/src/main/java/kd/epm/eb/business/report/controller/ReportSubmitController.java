/*
 * Singleton entry point for report submission. It passes the request to ReportSubmitAggService and
 * returns that service's response serialized as a JSON string.
 */
package kd.epm.eb.business.report.controller;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.report.dto.ReportSubmitRequest;
import kd.epm.eb.business.report.dto.ReportSubmitResponse;
import kd.epm.eb.business.report.service.ReportSubmitAggService;

public class ReportSubmitController {

    /**
     * Created eagerly when the class loads. The private constructor keeps getInstance the only way
     * to reach it.
     */
    private static final ReportSubmitController instance = new ReportSubmitController();

    private ReportSubmitController(){}

    public static ReportSubmitController getInstance(){
        return instance;
    }

    public String submit(ReportSubmitRequest reportSubmitRequest){
        ReportSubmitResponse reportSubmitResponse = ReportSubmitAggService.getInstance().submit(reportSubmitRequest);
        return SerializationUtils.toJsonString(reportSubmitResponse);
    }


}
