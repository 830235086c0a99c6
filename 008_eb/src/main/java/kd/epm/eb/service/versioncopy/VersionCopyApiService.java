package kd.epm.eb.service.versioncopy;

import java.util.Map;
import kd.bos.entity.api.ApiResult;

public interface VersionCopyApiService {

    default ApiResult getVersionExecuteProgressV1(Map<String, Object> params) {
        // GAP: body to write
        return null;
    }

    default ApiResult getVersionExecuteProgress(String modelNumber, String recordId) {
        // GAP: body to write
        return null;
    }

    default ApiResult copyExecuteV1(Map<String, Object> params) {
        // GAP: body to write
        return null;
    }

    default ApiResult copyExecute(VersionCopyExecuteRequestEntry requestEntry) {
        // GAP: body to write
        return null;
    }
}
