/*
 * Accepts a report submission as a map and converts it into a ReportSubmitRequest by serializing
 * it to JSON with fastjson and parsing it back. The request then goes to the
 * ReportSubmitController singleton, whose string result is returned. Null or empty parameters, or
 * a serialization failure, instead return a JSON-serialized ERROR response with a localized
 * message.
 */
package kd.epm.eb.service.report;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.report.controller.ReportSubmitController;
import kd.epm.eb.business.report.dto.ReportSubmitRequest;
import kd.epm.eb.business.report.dto.ReportSubmitResponse;

public class ReportSubmitServiceImpl implements ReportSubmitService {

    private static final Log log = LogFactory.getLog(ReportSubmitServiceImpl.class);


    @Override
    public String submit(Map<String, Object> params) {
        // A null map and an empty map are both treated as missing parameters.
        if(params != null && params.size() != 0){
            String paramStr;
            try {
                // This round trip through JSON lets nested maps bind to the typed request DTO's
                // fields.
                paramStr = JSONObject.toJSONString(params);
            } catch (Exception e){
                log.error(e);
                // The parameters are logged with a different serializer so their content is still
                // visible when fastjson fails.
                log.info(SerializationUtils.toJsonString(params));
                ReportSubmitResponse reportSubmitResponse = new ReportSubmitResponse();
                reportSubmitResponse.setStatus(ReportSubmitResponse.SubmitStatusEnum.ERROR);
                reportSubmitResponse.addErrorInfo(ResManager.loadKDString("参数结构不合法。", "","epm-eb-business", new Object[0]));

                return SerializationUtils.toJsonString(reportSubmitResponse);
            }
            // Failures while parsing into the request type are not caught here and propagate to
            // the caller.
            ReportSubmitRequest reportSubmitRequest = JSONObject.parseObject(paramStr,ReportSubmitRequest.class);

            return ReportSubmitController.getInstance().submit(reportSubmitRequest);
        } else {
            ReportSubmitResponse reportSubmitResponse = new ReportSubmitResponse();
            reportSubmitResponse.setStatus(ReportSubmitResponse.SubmitStatusEnum.ERROR);
            reportSubmitResponse.addErrorInfo(ResManager.loadKDString("参数为空。", "","epm-eb-business", new Object[0]));

            return SerializationUtils.toJsonString(reportSubmitResponse);
        }

    }
}
