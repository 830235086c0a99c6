package kd.epm.eb.business.analyzeReport.service;

import kd.bos.logging.Log;

/**
 * Shared helpers of the report documents.
 */
public class AnalyzeRptWebOfficeCommon {

    /**
     * Logs a step of generating a report document.
     */
    public static void doLog(String info, Log log) {
        if (log != null && info != null) {
            log.info("analyse-report-weboffice:" + info);
        }
    }
}
