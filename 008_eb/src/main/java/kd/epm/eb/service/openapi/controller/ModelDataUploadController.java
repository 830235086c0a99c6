/*
 * Accepts model data uploads over POST "modelDataUpload/upload" on the bgmd open API. The request
 * DTO is serialized to a JSON string with fastjson and passed to the DataUploadService singleton.
 * The response holds no upload data, only success or failure, and each request logs begin and end
 * markers the same way as the member endpoints.
 */
package kd.epm.eb.service.openapi.controller;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.eb.business.apiservice.DataUploadService;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.service.openapi.dto.ModelDataUploadRequestDto;

/**
 * @Description : 数据上传
 */
@ApiController(value = "bgmd", desc = "")
@ApiMapping(value = "modelDataUpload")
public class ModelDataUploadController implements Serializable {

    private static final Log log = LogFactory.getLog(ModelDataUploadController.class);


    @ApiPostMapping(value = "/upload",desc = "upload")
    public CustomApiResult<List<Map<String,Object>>> upload(@ApiRequestBody("数据上传参数") ModelDataUploadRequestDto requestDto){
        LogStats stats = new LogStats("budget-api-log:");
        // The raw CustomApiResult type lets a String payload from success("") be returned where a
        // list-typed result is declared.
        CustomApiResult rst;
        stats.addInfo("begin-MemberService-upload.");
        try{
            // The service receives JSON text, not the DTO object, so serialization errors and
            // upload errors alike are reported as "upload-error".
            DataUploadService.getInstance().interModelDataUpload(JSON.toJSONString(requestDto));
            // Nothing from the upload call is returned; a success carries an empty string.
            rst = CustomApiResult.success("");
            return rst;
        }catch(Exception ex){
            rst = CustomApiResult.fail("upload-error", ex.getMessage());
            return rst;
        }
        finally {
            stats.addInfo("end-MemberService-upload.");
            log.info(stats.toString());
        }
    }

}
