/*
 * Static shortcuts that pass a message or result map unchanged to ApiResult.fail or
 * ApiResult.success.
 */
package kd.epm.eb.common.openapi.entity;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * 预算开放接口的统一返回
 */
public class EBApiResult {

    public static ApiResult fail(String message) {
        return ApiResult.fail(message);
    }

    public static ApiResult success(Map resultMap) {
        return ApiResult.success(resultMap);
    }
}
