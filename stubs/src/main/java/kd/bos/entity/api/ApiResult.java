/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.api;

import java.util.Map;

public class ApiResult {

    public static ApiResult success(Map result) {
        return null;
    }

    public void setMessage(String message) {
    }
}
