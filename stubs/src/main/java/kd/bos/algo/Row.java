/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo;

import java.sql.Timestamp;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;

public class Row extends DynamicObject {

    public Long getLong(String key) {
        return null;
    }

    public String getString(String key) {
        return null;
    }

    public int getInteger(String key) {
        return 0;
    }

    public Boolean getBoolean(String key) {
        return null;
    }

    public Date getDate(String key) {
        return null;
    }

    public Timestamp getTimestamp(String key) {
        return null;
    }

    public Object get(Object key) {
        return null;
    }

    public Object getBigDecimal(String key) {
        return null;
    }

    public String getString(Object i) {
        return null;
    }

    public Long getLong(Object value) {
        return null;
    }

    public Integer getInteger(Object value) {
        return null;
    }
}
