package kd.epm.eb.common.openapi.entity;

import java.util.Map;
import kd.bos.entity.api.ApiResult;

public class EBApiResult {

    public static ApiResult fail(String value) {
        // GAP: body to write
        return null;
    }

    public static ApiResult success(Map resultMap) {
        // GAP: body to write
        return null;
    }
}
