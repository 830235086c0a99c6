/*
 * Accepts a cross-model data upload as a JSON string, passes it to the shared DataUploadService,
 * and returns the outcome as a serialized MsResult.
 */
package kd.epm.eb.service.upload;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.apiservice.DataUploadService;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.service.entity.MsResult;

public class DataUploadMSServiceImpl implements DataUploadMSService {
    private static final Log log = LogFactory.getLog(DataUploadMSServiceImpl.class);

    /**
     * 接收跨模型数据上传请求
     * @param json 上传json jsonObject格式
     */
    @Override
    public String interModelDataUpload(String json) {
        try{
            DataUploadService.getInstance().interModelDataUpload(json);
        }catch (Exception e){
            log.error(e);
            return JSONUtils.toString(new MsResult(false,e.getMessage()));
        }
        return JSONUtils.toString(new MsResult());
    }
}
