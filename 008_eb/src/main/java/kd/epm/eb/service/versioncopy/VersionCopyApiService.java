/*
 * Version copy over an API: starting a copy and reading its progress, each either from a parameter
 * map (V1) or from typed arguments.
 */
package kd.epm.eb.service.versioncopy;

import java.util.Map;
import kd.bos.entity.api.ApiResult;

public interface VersionCopyApiService {

    ApiResult getVersionExecuteProgressV1(Map<String, Object> params);

    ApiResult getVersionExecuteProgress(String modelNumber, String recordId);

    ApiResult copyExecuteV1(Map<String, Object> params);

    ApiResult copyExecute(VersionCopyExecuteRequestEntry requestEntry);
}
