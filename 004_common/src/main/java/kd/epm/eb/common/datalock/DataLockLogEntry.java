package kd.epm.eb.common.datalock;

public class DataLockLogEntry {

    public Object getEntity() {
        // GAP: body to write
        return null;
    }

    public Object getPeriods() {
        // GAP: body to write
        return null;
    }

    public Object getType() {
        // GAP: body to write
        return null;
    }

    public void setEntity(Long entityId) {
        // GAP: body to write
    }

    public void setType(Object unlock) {
        // GAP: body to write
    }

    public void setPeriods(String periods) {
        // GAP: body to write
    }

    public static class Type {
        public static Object unlock;
        public static Object lock;
    }

}
