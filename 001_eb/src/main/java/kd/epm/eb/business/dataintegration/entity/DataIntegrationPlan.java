/*
 * Plain holder for the ids and table name produced when an integration is set up. It is filled
 * either all at once through the four-argument constructor or field by field.
 */
package kd.epm.eb.business.dataintegration.entity;

/**
 * What setting up an integration created: the source and target integration objects, the trigger and
 * the temporary table.
 */
public class DataIntegrationPlan {

    /**
     * 源集成对象
     */
    private Long srcId;

    /**
     * 目标集成对象
     */
    private Long tarId;

    /**
     * 启动方案
     */
    private Long triggerId;

    /**
     * 临时表
     */
    private String tableName;

    public Long getSrcId() {
        return srcId;
    }

    public void setSrcId(Long srcId) {
        this.srcId = srcId;
    }

    public Long getTarId() {
        return tarId;
    }

    public void setTarId(Long tarId) {
        this.tarId = tarId;
    }

    public Long getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(Long triggerId) {
        this.triggerId = triggerId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Leaves every field null until the setters are called.
     */
    public DataIntegrationPlan() {
    }

    /**
     * Stores the four values as given, without null checks, in the order source, target, trigger,
     * table.
     */
    public DataIntegrationPlan(Long srcId, Long tarId, Long triggerId, String tableName) {
        this.srcId = srcId;
        this.tarId = tarId;
        this.triggerId = triggerId;
        this.tableName = tableName;
    }
}
