/*
 * Submits a report described by a parameter map and returns a string result.
 */
package kd.epm.eb.service.report;

import java.util.Map;

public interface ReportSubmitService {

    String submit(Map<String, Object> params);
}
