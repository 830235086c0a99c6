package kd.epm.eb.business.dataintegration.entity;

/**
 * How the source of an integration carries metric values: one field per metric (several
 * metrics), or one value field for a single metric.
 */
public enum DataIntegrationMetricType {

    MUTIPLE("1"),

    SINGLE("2");

    private final String code;

    DataIntegrationMetricType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
