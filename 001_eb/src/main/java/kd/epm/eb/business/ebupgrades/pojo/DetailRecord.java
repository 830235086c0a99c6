package kd.epm.eb.business.ebupgrades.pojo;

import java.util.Date;

public class DetailRecord {

    public DetailRecord() {
        // GAP: body to write
    }

    public DetailRecord(Object id, long value, Object taskKey, Object value2, Date date, long value3) {
        // GAP: body to write
    }

    public DetailRecord(Object id, Long value, String value2, Object value3, Date date, Long value4) {
        // GAP: body to write
    }

    public Object getLogInfo() {
        // GAP: body to write
        return null;
    }

    public Object getStatus() {
        // GAP: body to write
        return null;
    }

    public Object getOpTime() {
        // GAP: body to write
        return null;
    }

    public Object getTimeCost() {
        // GAP: body to write
        return null;
    }

    public Object getId() {
        // GAP: body to write
        return null;
    }

    public Object getTaskKey() {
        // GAP: body to write
        return null;
    }
}
