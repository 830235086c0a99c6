package kd.epm.eb.business.dataintegration.entity;

public class DataIntegrationPlan {

    public DataIntegrationPlan() {
        // GAP: body to write
    }

    public DataIntegrationPlan(Long value, Long value2, Long value3, String tableName) {
        // GAP: body to write
    }
}
