/*
 * Web API entry that occupies budget for a batch of rows. It accepts "data" as a list of maps or a
 * JSON array string and calls BgControlCallerImpl.occupationBudget with it, the optional
 * upstreamId and the delentry flag. It then turns the control result into an ApiResult, logging
 * failures and returning them as exception-style results.
 */
package kd.epm.eb.formplugin.api;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.formplugin.control.ApiResultControl;

/**
 * 预算占用
 */
public class BudgetOccupyApi implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(BudgetOccupyApi.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = null;
        // Missing or empty params are rejected up front, outside the try block.
        if(params == null || params.isEmpty()){
            return  ApiResult.fail(ResManager.loadKDString("传入字段为空", "BudgetOccupyApi_0", "epm-eb-formplugin", new Object[0]));
        }
        try {
            List<Map<String, Object>> ValueMap = null;
            Object obj = params.get("data");
            // A List is used as is and a non-blank string is parsed as JSON. A value of any other
            // type fails the String cast and ends in the Throwable handler.
            if (obj != null && !Objects.isNull(obj)) {
                if (obj instanceof List) {
                    ValueMap = (List) obj;
                } else {
                    String param = (String) obj;
                    if (param != null && !StringUtils.isBlank(param)) {
                        ValueMap = (List) JSON.parse(param);
                    }
                }


            }
            // No rows to occupy, whether data was absent, blank or an empty array, yields the
            // empty-input failure.
            if (ValueMap == null || ValueMap.isEmpty()) {
                return ApiResult.fail(ResManager.loadKDString("传入字段为空", "BudgetOccupyApi_0", "epm-eb-formplugin", new Object[0]));
            }
            BgControlCallerImpl bc  = new BgControlCallerImpl();
            //上游单据单号
            String upstreamId = params.containsKey("upstreamId") ? (String)params.get("upstreamId") : null;

            // Parsing String.valueOf lets delentry be sent as a Boolean or as text. For example,
            // "TRUE" gives true, while "1" or a null value gives false.
            Boolean isdelEntry = params.containsKey("delentry") ? Boolean.parseBoolean(String.valueOf(params.get("delentry"))): false;
            //返回调用结果
            IControlResult iControlResult = bc.occupationBudget(ValueMap, upstreamId,isdelEntry);
            ControlResultEnum conResult = iControlResult.getResult();

            // DONTCONTROL returns success with its enum number, and a code from the control
            // result, when present, becomes the error code.
            if (conResult.getIndex() == ControlResultEnum.DONTCONTROL.getIndex()){
                result = ApiResult.success(ControlResultEnum.DONTCONTROL.getNumber());
                if(iControlResult.getCode() != null) {
                    result.setErrorCode(iControlResult.getCode());
                }

            }else if (conResult.getIndex() == ControlResultEnum.PASS.getIndex()){
                // PASS builds ApiResultControl to add a status flag and the request trace id. It
                // defaults the error code to "success" and lets a control-result code override it.
                ApiResultControl ctl = new ApiResultControl();
                ctl.setSuccess(true);
                ctl.setData(ControlResultEnum.PASS.getNumber());
                ctl.setErrorCode("success");
                ctl.setStatus(ctl.getSuccess());
                ctl.setRequestId(RequestContext.get().getTraceId());
                result  = ctl;
                if(iControlResult.getCode() != null) {
                    result.setErrorCode(iControlResult.getCode());
                }
            }else if (conResult.getIndex() == ControlResultEnum.BEYOND.getIndex()){
                // BEYOND is reported as a failure with its enum number. A result matching none of
                // the three indexes leaves result null.
                result = ApiResult.fail(ControlResultEnum.BEYOND.getNumber());

            }
        } catch (KDBizException ex){
            log.info("BudgetOccupyApi-Exception",ex);
            result = ApiResult.ex(ex);
        } catch (Throwable ex) {
            log.info("BudgetOccupyApi-Exception",ex);
            result = ApiResult.ex(ControlException.erorrOther(ex));
        }
        return result;

    }
}
