/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.bill;

import java.util.Map;
import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {

    default ApiResult doCustomService(Map<String, Object> params) {
        return null;
    }
}
