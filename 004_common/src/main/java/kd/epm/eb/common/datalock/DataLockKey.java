package kd.epm.eb.common.datalock;

public class DataLockKey {

    public DataLockKey() {
        // GAP: body to write
    }

    public DataLockKey(String value, String value2, String value3) {
        // GAP: body to write
    }

    public String getYear() {
        // GAP: body to write
        return null;
    }

    public String getCurrency() {
        // GAP: body to write
        return null;
    }

    public String getVersion() {
        // GAP: body to write
        return null;
    }
}
