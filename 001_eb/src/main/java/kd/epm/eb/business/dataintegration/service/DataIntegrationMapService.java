package kd.epm.eb.business.dataintegration.service;

public class DataIntegrationMapService {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
