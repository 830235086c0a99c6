/*
 * Serves POST "dataset/query" on the bgmd open API by handing the raw parameter map to
 * DataSetServiceImpl and wrapping what it returns.
 */
package kd.epm.eb.service.openapi.controller;

import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.eb.service.openapi.impl.DataSetServiceImpl;

@ApiController(value = "bgmd", desc = "")
@ApiMapping(value = "dataset")
public class DatasetController {
    
    @ApiPostMapping(value = "/query", desc = "query")
    public CustomApiResult<Object> query(@ApiParam(value = "queryParam") Map<String, Object> params){
        CustomApiResult<Object> rst;
        try{
            // A new service instance is built on every request, so the controller keeps no state
            // between calls.
            DataSetServiceImpl dataSetService = new DataSetServiceImpl();
            rst = CustomApiResult.success(dataSetService.query(params));
            return rst;
        }catch(Exception ex){
            rst = CustomApiResult.fail("query-error", ex.getMessage());
            return rst;
        }
    }
}
