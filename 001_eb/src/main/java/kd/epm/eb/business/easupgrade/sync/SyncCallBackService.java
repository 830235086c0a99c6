/*
 * Receives the result map of a finished copy run.
 */
package kd.epm.eb.business.easupgrade.sync;

import java.util.Map;

public interface SyncCallBackService {

    void call(Map<String, Object> response) throws Exception;
}
