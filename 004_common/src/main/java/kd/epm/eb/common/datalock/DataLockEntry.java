/*
 * Pairs an entity id with a period held as an int; the no-arg constructor leaves the id null and
 * the period 0 until the setters are called.
 */
package kd.epm.eb.common.datalock;

public class DataLockEntry {

    private Long entityId;

    private int periodInt;

    public DataLockEntry(){

    }
    public DataLockEntry(Long entityId, int periodInt) {
        this.entityId = entityId;
        this.periodInt = periodInt;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public int getPeriodInt() {
        return periodInt;
    }

    public void setPeriodInt(int periodInt) {
        this.periodInt = periodInt;
    }
}
