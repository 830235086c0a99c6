/*
 * Describes one lock or unlock action for the data-lock log: the year, currency and version parts,
 * the entity id, the comma-joined period names and the action type. Unlike DataLockKey, it is not
 * Serializable and defines no equality, so two entries are equal only when they are the same
 * object.
 */
package kd.epm.eb.common.datalock;

/**
 * 数据锁定日志（eb_datalocklog）的一条：基础串（年度、币种、版本）、组织、涉及的期间名称与锁定/解锁操作。
 * The base key parts are copied in from a {@link DataLockKey} by property name.
 */
public class DataLockLogEntry {

    /**
     * 执行操作
     */
    public enum Type {
        /**
         * 锁定
         */
        lock("1"),
        /**
         * 解锁
         */
        unlock("0");

        /**
         * The code carried by each constant: lock gives "1" and unlock gives "0", and getStatus
         * returns it.
         */
        private final String status;

        Type(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }
    }

    private String year;

    private String currency;

    private String version;

    private Long entity;

    /**
     * 期间名称，逗号分隔
     */
    private String periods;

    private Type type;

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Long getEntity() {
        return entity;
    }

    public void setEntity(Long entity) {
        this.entity = entity;
    }

    public String getPeriods() {
        return periods;
    }

    public void setPeriods(String periods) {
        this.periods = periods;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
