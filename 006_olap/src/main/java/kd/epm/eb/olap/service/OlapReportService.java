package kd.epm.eb.olap.service;

public class OlapReportService {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
