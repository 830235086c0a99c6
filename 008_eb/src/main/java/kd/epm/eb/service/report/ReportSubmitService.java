package kd.epm.eb.service.report;

import java.util.Map;

public interface ReportSubmitService {

    default String submit(Map<String, Object> params) {
        // GAP: body to write
        return null;
    }
}
