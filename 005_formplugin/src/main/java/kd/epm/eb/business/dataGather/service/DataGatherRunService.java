package kd.epm.eb.business.dataGather.service;

public class DataGatherRunService {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
