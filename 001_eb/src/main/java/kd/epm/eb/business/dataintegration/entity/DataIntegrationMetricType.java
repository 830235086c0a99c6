package kd.epm.eb.business.dataintegration.entity;

public enum DataIntegrationMetricType {
    MUTIPLE, SINGLE;

    public Object getCode() {
        // GAP: body to write
        return null;
    }
}
